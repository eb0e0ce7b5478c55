// Stand-in for the host's node path, kept as its display form.
package org.alfresco.service.cmr.repository;

import org.alfresco.service.cmr.security.PermissionService;

public class Path {
    private final String displayPath;

    public Path(String displayPath) {
        this.displayPath = displayPath;
    }

    public String toDisplayPath(NodeService nodeService, PermissionService permissionService) {
        return displayPath;
    }
}
