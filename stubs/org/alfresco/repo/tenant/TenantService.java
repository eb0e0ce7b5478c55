// Stand-in for the host's tenant service; there is one tenant, domain "".
package org.alfresco.repo.tenant;

import org.alfresco.service.cmr.repository.NodeRef;

public class TenantService {
    public NodeRef getName(NodeRef nodeRef) {
        return nodeRef;
    }

    public NodeRef getBaseName(NodeRef nodeRef) {
        return nodeRef;
    }

    public String getDomain(String name) {
        return "";
    }
}
