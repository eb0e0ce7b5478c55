// Stand-in for the host's child association: parent and child.
package org.alfresco.service.cmr.repository;

public class ChildAssociationRef {
    private final NodeRef parentRef;
    private final NodeRef childRef;

    public ChildAssociationRef(NodeRef parentRef, NodeRef childRef) {
        this.parentRef = parentRef;
        this.childRef = childRef;
    }

    public NodeRef getParentRef() {
        return parentRef;
    }

    public NodeRef getChildRef() {
        return childRef;
    }
}
