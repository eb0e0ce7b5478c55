// Stand-in for the host's content service.
package org.alfresco.service.cmr.repository;

import org.alfresco.service.namespace.QName;

public class ContentService {
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * Both propertyQName and update are ignored here.
     */
    public ContentWriter getWriter(NodeRef nodeRef, QName propertyQName, boolean update) {
        return new ContentWriter(nodeService.getNode(nodeRef));
    }
}
