// Stand-in for the host's site service: sites are the st:site folders under Company Home/Sites; roles come from the host's context file.
package org.alfresco.service.cmr.site;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class SiteService {
    private NodeService nodeService;
    private Map<String, Map<String, String>> members = new HashMap<>();

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setMembers(Map<String, Map<String, String>> members) {
        this.members = members;
    }

    public SiteInfo getSite(String shortName) {
        NodeRef site = nodeService.resolve("Company Home/Sites/" + shortName);
        if (site == null) {
            return null;
        }
        Serializable title = nodeService.getProperty(site, ContentModel.PROP_TITLE);
        return new SiteInfo(site, title != null ? title.toString() : shortName);
    }

    public String getMembersRole(String shortName, String authorityName) {
        // Only a role given directly to this authority name is found; Alfresco's SiteService also
        // counts roles the user holds through a group.
        return members.getOrDefault(shortName, Map.of()).get(authorityName);
    }
}
