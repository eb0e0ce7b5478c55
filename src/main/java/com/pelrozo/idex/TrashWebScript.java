/*
 * Lists one page of archived nodes from the workspace SpacesStore archive and wraps each as a
 * TrashItem for the web script template. executeImpl calls getArchivedNodes, which reads paging
 * from the "take" and "skip" parameters through getIntParameter and a name filter from "q", then
 * asks the archive service for the page in descending sort order. The six services are injected
 * through setters and must all be set before a request runs. nodeArchiveService is used only for
 * the query; the other five are handed to every TrashItem.
 */
package com.pelrozo.idex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.query.PagingResults;
import org.alfresco.repo.node.archive.ArchivedNodesCannedQueryBuilder;
import org.alfresco.repo.node.archive.NodeArchiveService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.util.ScriptPagingDetails;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class TrashWebScript extends DeclarativeWebScript
{
    /**
     * Injected services with no defaults; nodeService serves both the archive lookup and each
     * TrashItem.
     */
    private DictionaryService dictionaryService;
    private NamespaceService namespaceService;
    private NodeArchiveService nodeArchiveService;
    private NodeService nodeService;
    private PermissionService permissionService;
    private PersonService personService;

    /**
     * Sets the dictionary service
     */
    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    /**
     * Sets the namespace service
     */
    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    /**
     * Sets the node archive service
     */
    public void setNodeArchiveService(NodeArchiveService nodeArchiveService)
    {
        this.nodeArchiveService = nodeArchiveService;
    }

    /**
     * Sets the node service
     */
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    /**
     * Sets the permission service
     */
    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }

    /**
     * Sets the person service
     */
    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }

    /**
     * Builds a model with exactly two keys: "hasMore" for whether a further page exists, and
     * "items" for this page's TrashItems in query order.
     */
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        // populate the template model
        PagingResults<NodeRef> result = getArchivedNodes(req);
        List<NodeRef> list = result.getPage();
        // Sized to the page, so an empty page gives an empty list rather than null.
        List<TrashItem> items = new ArrayList<TrashItem>(list.size());
        for(NodeRef nodeRef : list)
        {
            items.add(new TrashItem(nodeRef, nodeService, namespaceService, permissionService, dictionaryService, personService));
        }
        Map<String, Object> model = new HashMap<String, Object>();
        // Lets the template decide whether to offer a next page with skip increased by take.
        model.put("hasMore", result.hasMoreItems());
        model.put("items", items);
        return model;
    }

    /**
     * Gets the archived nodes
     */
    private PagingResults<NodeRef> getArchivedNodes(WebScriptRequest req)
    {
        // initialize the paging
        ScriptPagingDetails paging = new ScriptPagingDetails(getIntParameter(req, "take", 50), getIntParameter(req, "skip", 0));
        // get the deleted nodes
        StoreRef storeRef = new StoreRef(StoreRef.PROTOCOL_WORKSPACE, "SpacesStore");
        // Root under which nodes deleted from the SpacesStore store are kept; the query searches
        // below it.
        NodeRef archive = nodeService.getStoreArchiveNode(storeRef);
        // A missing "q" parameter passes null as the filter; sortOrderAscending(false) returns the
        // page in descending order.
        ArchivedNodesCannedQueryBuilder queryBuilder = new ArchivedNodesCannedQueryBuilder.Builder(archive, paging)
                .filter(req.getParameter("q"))
                .sortOrderAscending(false)
                .build();
        // Only the requested page is fetched; the total is not needed because the model exposes
        // only hasMoreItems.
        return nodeArchiveService.listArchivedNodes(queryBuilder);
    }

    /**
     * Gets a non-negative int parameter from the web script request
     */
    public static int getIntParameter(WebScriptRequest req, String paramName, int defaultValue)
    {
        // Absent parameters fall back to the default, so no "take" means 50 items and no "skip"
        // means starting at 0.
        String paramString = req.getParameter(paramName);
        if (paramString != null)
        {
            try
            {
                // Non-numeric or out-of-int-range text such as "abc" or "12.5" throws
                // NumberFormatException, which is turned into a 400 response below.
                int param = Integer.parseInt(paramString);
                // Negative values are replaced by the default instead of rejected: take=-5 yields
                // 50, while take=0 is kept as 0.
                if (param < 0)
                {
                    return defaultValue;
                }
                return param;
            }
            catch (NumberFormatException e)
            {
                throw new WebScriptException(400, e.getMessage());
            }
        }
        else
        {
            return defaultValue;
        }
    }
}
