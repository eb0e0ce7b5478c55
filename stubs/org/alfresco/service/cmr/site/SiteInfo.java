// Stand-in for the host's site information.
package org.alfresco.service.cmr.site;

import org.alfresco.service.cmr.repository.NodeRef;

public class SiteInfo {
    private final NodeRef nodeRef;
    private final String title;

    public SiteInfo(NodeRef nodeRef, String title) {
        this.nodeRef = nodeRef;
        this.title = title;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getTitle() {
        return title;
    }
}
