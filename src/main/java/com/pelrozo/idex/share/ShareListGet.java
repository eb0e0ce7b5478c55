/*
 * Reads paging and the shareWith filter from the request, collects the caller's groups, and asks
 * the share service for one page of node refs. Each ref is wrapped in a ShareItem, together with
 * the caller's token, user name, groups and filter, so that each item can work out the caller's
 * rights. The page model from the service is returned with its items list replaced by these
 * wrappers.
 */
package com.pelrozo.idex.share;

import com.pelrozo.idex.TrashWebScript;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.lang3.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Lists what is shared with the current user (shareWith=SWM) or what the user shared
 */
public class ShareListGet extends AbstractShareWebScript
{
    private AuthorityService authorityService;
    private DictionaryService dictionaryService;
    private NamespaceService namespaceService;
    private NodeService nodeService;
    private PermissionService permissionService;
    private PersonService personService;
    private SiteService siteService;

    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }

    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        // A missing shareWith becomes the empty string, which, like any value other than SWM,
        // selects the shares the user made.
        String shareWith = StringUtils.defaultString(req.getParameter("shareWith"));
        int skip = TrashWebScript.getIntParameter(req, "skip", 0);
        // Defaults are skip 0 and take 50. Parsing is left to TrashWebScript.getIntParameter.
        int take = TrashWebScript.getIntParameter(req, "take", 50);
        String me = AuthenticationUtil.getFullyAuthenticatedUser();

        // the user's groups, and the clause that closes the one shareWithMe leaves open
        Set<String> groups = new HashSet<String>();
        // For a user whose only group is GROUP_finance, the fragment becomes: or
        // share:authorityShare like '%GROUP_finance%'). For a user with no groups it is just the
        // closing parenthesis.
        StringBuilder whereGroup = new StringBuilder();
        for (String authority : authorityService.getAuthoritiesForUser(me))
        {
            // Only names with the GROUP_ prefix are kept, so the user's own name and any other
            // kind of authority stay out of both the set and the query.
            if (authority.startsWith("GROUP_"))
            {
                groups.add(authority);
                whereGroup.append(" or share:authorityShare like '%").append(ShareService.escapeQueryValue(authority)).append("%'");
            }
        }
        whereGroup.append(")");

        // Only the exact value SWM uses the group fragment, and the other branch ignores it. Both
        // results must hold a List of NodeRef under items, which the unchecked cast relies on.
        Map<String, Object> model = "SWM".equals(shareWith) ? shareService.shareWithMe(me, whereGroup.toString(), skip, take)
                : shareService.shareWithOther(me, skip, take);
        List<ShareItem> items = new ArrayList<ShareItem>();
        for (NodeRef nodeRef : (List<NodeRef>) model.get("items"))
        {
            // The token parameter is passed through as it is and is null when absent.
            items.add(new ShareItem(nodeRef, nodeService, namespaceService, permissionService, dictionaryService, personService, siteService,
                    req.getParameter("token"), me, groups, shareWith));
        }
        // The items key is replaced in the service's own map, so other keys it holds, such as the
        // total the tests read, pass straight through to the response.
        model.put("items", items);
        return model;
    }
}
