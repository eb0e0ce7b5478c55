/*
 * Deletes a shared link by the id in the URL. It resolves the id to the shared node, checks on
 * that node that the caller may delete the link, and only then unshares it, replying with success
 * true.
 */
package com.pelrozo.idex.share;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class ShareDelete extends AbstractShareWebScript
{
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        String sharedId = getTemplateVars(req).get("id");
        // getSecond takes the node from the tenant and node pair. The check below works on the
        // node, so it has to run before unshare removes the link.
        NodeRef nodeRef = shareService.getTenantNodeRefFromSharedId(sharedId).getSecond();
        if (!shareService.canDeleteSharedLink(nodeRef))
        {
            throw new WebScriptException(403, "Not allowed to delete the shared link: " + sharedId);
        }
        shareService.unshare(sharedId);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("success", true);
        return model;
    }
}
