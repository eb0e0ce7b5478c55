// Stand-in for the host's authority type, told by the authority's name.
package org.alfresco.service.cmr.security;

public enum AuthorityType {
    EVERYONE, GROUP, USER;

    public static AuthorityType getAuthorityType(String authority) {
        return authority.equals("GROUP_EVERYONE") ? EVERYONE : authority.startsWith("GROUP_") ? GROUP : USER;
    }
}
