/*
 * Updates an existing share named by the "id" URL variable. It resolves the shared id to its node,
 * calls share again with that id and the body's expiry and properties, reapplies permissions from
 * the same JSON, and returns the model from get.
 */
package com.pelrozo.idex.share;

import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.json.simple.JSONObject;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class SharePut extends AbstractShareWebScript
{
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        Map<String, String> params = getTemplateVars(req);
        String sharedId = params.get("id");
        // A missing id is rejected with 400 before the body is read.
        if(sharedId == null)
        {
            throw new WebScriptException(400, "A valid sharedId must be specified !");
        }
        JSONObject json = getJSONObject(req);
        // The lookup returns a pair whose second element is the shared node.
        NodeRef nodeRef = shareService.getTenantNodeRefFromSharedId(sharedId).getSecond();
        // sharedId is reassigned to what share returns, and that value is used for the final get.
        sharedId = shareService.share(nodeRef, sharedId, getExpiryDate(json), getProperties(json));
        shareService.setPermissions(nodeRef, json);
        return shareService.get(sharedId);
    }
}
