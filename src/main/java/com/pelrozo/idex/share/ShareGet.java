/*
 * Returns as the template model whatever ShareService.get builds for the "id" URL variable,
 * passing null through when that variable is missing.
 */
package com.pelrozo.idex.share;

import java.util.Map;

import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class ShareGet extends AbstractShareWebScript
{
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        Map<String, String> params = getTemplateVars(req);
        String shareId = params.get("id");
        return shareService.get(shareId);
    }
}
