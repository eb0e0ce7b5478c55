/*
 * Creates a share for the node whose id is given in the URL. It builds a SpacesStore NodeRef,
 * parses the body, and passes the body's optional shareId, expiry and properties to share. It then
 * applies permissions from the same JSON and returns the model from get.
 */
package com.pelrozo.idex.share;

import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.json.simple.JSONObject;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class SharePost extends AbstractShareWebScript
{
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        Map<String, String> params = getTemplateVars(req);
        // Only the node id comes from the URL; the store is always workspace SpacesStore.
        NodeRef nodeRef = new NodeRef("workspace", "SpacesStore", params.get("id"));
        JSONObject json = getJSONObject(req);
        // The id returned by share, not the body's shareId, keys the final lookup; permissions are
        // applied after the share exists.
        String sharedId = shareService.share(nodeRef, (String)json.get("shareId"), getExpiryDate(json), getProperties(json));
        shareService.setPermissions(nodeRef, json);
        return shareService.get(sharedId);
    }
}
