// Stand-in for the host's permission set on a node for an authority.
package org.alfresco.service.cmr.security;

public class AccessPermission {
    private final String authority;
    private final String permission;

    public AccessPermission(String authority, String permission) {
        this.authority = authority;
        this.permission = permission;
    }

    public String getAuthority() {
        return authority;
    }

    public AuthorityType getAuthorityType() {
        return AuthorityType.getAuthorityType(authority);
    }

    public String getPermission() {
        return permission;
    }

    public boolean isInherited() {
        // Always false, even for permissions set on an ancestor.
        return false;
    }
}
