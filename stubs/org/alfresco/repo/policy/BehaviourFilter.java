// Stand-in for the host's behaviour filter. The stand-in keeps no cm:auditable values up to date, so there is nothing to switch off.
package org.alfresco.repo.policy;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class BehaviourFilter {
    public void disableBehaviour(NodeRef nodeRef, QName className) {
    }

    public void enableBehaviour(NodeRef nodeRef, QName className) {
    }
}
