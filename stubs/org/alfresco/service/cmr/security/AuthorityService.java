// Stand-in for the host's authority service: groups from the host's context file; admin is the admin authority.
package org.alfresco.service.cmr.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AuthorityService {
    private Map<String, Set<String>> groups = new HashMap<>();

    public void setGroups(Map<String, Set<String>> groups) {
        this.groups = groups;
    }

    /** The user and the user's groups. */
    public Set<String> getAuthoritiesForUser(String userName) {
        Set<String> authorities = new HashSet<>(groups.getOrDefault(userName, Set.of()));
        authorities.add(userName);
        return authorities;
    }

    public boolean isAdminAuthority(String authorityName) {
        return "admin".equals(authorityName);
    }

    public String getShortName(String name) {
        return name.startsWith("GROUP_") ? name.substring(6) : name;
    }

    public String getAuthorityDisplayName(String name) {
        return getShortName(name);
    }
}
