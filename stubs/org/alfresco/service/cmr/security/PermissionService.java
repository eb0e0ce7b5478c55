// Stand-in for the host's permission service: permissions set per node, roles granting by rank.
package org.alfresco.service.cmr.security;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class PermissionService {
    public static final String READ = "Read";
    public static final String CREATE_CHILDREN = "CreateChildren";
    public static final String WRITE = "Write";
    public static final String DELETE = "Delete";

    /** A role grants the permission of its own rank and those below it. */
    private static final List<String> ROLES = List.of("Consumer", "Contributor", "Collaborator", "Coordinator");
    private static final List<String> PERMISSIONS = List.of(READ, CREATE_CHILDREN, WRITE, DELETE);

    private NodeService nodeService;
    private AuthorityService authorityService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow) {
        // The allow flag is ignored and each authority keeps only its latest role on a node, while
        // the real service keeps several entries and supports denials.
        nodeService.getNode(nodeRef).permissions.put(authority, permission);
    }

    public Set<AccessPermission> getAllSetPermissions(NodeRef nodeRef) {
        Set<AccessPermission> all = new HashSet<>();
        nodeService.getNode(nodeRef).permissions.forEach((authority, role) -> all.add(new AccessPermission(authority, role)));
        return all;
    }

    public AccessStatus hasPermission(NodeRef nodeRef, String permission) {
        String user = AuthenticationUtil.getRunAsUser();
        NodeService.Node node = nodeService.getNode(nodeRef);
        boolean allowed = authorityService.isAdminAuthority(user) || AuthenticationUtil.getSystemUserName().equals(user)
                || user.equals(node.props.get(ContentModel.PROP_CREATOR));
        Set<String> authorities = authorityService.getAuthoritiesForUser(user);
        for (NodeService.Node n = node; n != null && !allowed; n = n.parent) {
            for (Map.Entry<String, String> set : n.permissions.entrySet()) {
                allowed |= authorities.contains(set.getKey()) && ROLES.indexOf(set.getValue()) >= PERMISSIONS.indexOf(permission);
            }
        }
        return allowed ? AccessStatus.ALLOWED : AccessStatus.DENIED;
    }
}
