// Stand-in for the host's peer association; only its target is read.
package org.alfresco.service.cmr.repository;

public class AssociationRef {
    private final NodeRef targetRef;

    public AssociationRef(NodeRef targetRef) {
        this.targetRef = targetRef;
    }

    public NodeRef getTargetRef() {
        return targetRef;
    }
}
