/*
 * Base class for the share web scripts that keeps the injected ShareService and turns request
 * parts into its inputs. Subclasses read URL template variables, parse the JSON body once, then
 * derive an expiry Date and a property map keyed by ShareModel QNames to pass to ShareService. A
 * body that will not parse as a JSON object, or an expiry in the wrong format, ends the request
 * with HTTP 400.
 */
package com.pelrozo.idex.share;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.namespace.QName;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public abstract class AbstractShareWebScript extends DeclarativeWebScript
{
    /**
     * Set by the setter below; subclasses call it directly with no null check.
     */
    protected ShareService shareService;

    public void setShareService(ShareService shareService)
    {
        this.shareService = shareService;
    }

    protected Map<String, String> getTemplateVars(WebScriptRequest req)
    {
        return req.getServiceMatch().getTemplateVars();
    }

    protected JSONObject getJSONObject(WebScriptRequest req)
    {
        JSONObject json;
        try
        {
            // Any failure is caught below and reported as 400, including unreadable content,
            // malformed JSON and a top-level JSON value that is not an object (a
            // ClassCastException).
            json = (JSONObject) new JSONParser().parse(req.getContent().getContent());
        }
        catch(Exception e)
        {
            throw new WebScriptException(400, "Invalid JSON: " + e.getMessage());
        }
        return json;
    }

    protected Date getExpiryDate(JSONObject json)
    {
        // A missing "expiry" key means the share does not expire, so null is returned.
        String expiry = (String) json.get("expiry");

        if (expiry == null)
        {
            return null;
        }
        else
        {
            try
            {
                // Uses 24-hour hours and the JVM default time zone; SimpleDateFormat is lenient by
                // default, so out-of-range fields roll over instead of failing.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expiry);
            }
            catch(ParseException e)
            {
                throw new WebScriptException(400, "Unable to parse: " + expiry);
            }
        }
    }

    protected Map<QName, Serializable> getProperties(JSONObject json)
    {
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();

        String type = (String) json.get("type");
        props.put(ShareModel.PROP_SHARE_TYPE, type);

        String access = (String) json.get("access");
        // The share type overrides the client's access value: "Public" forces View, "Private"
        // clears it, and any other type keeps what the body sent.
        if("Public".equals(type))
        {
            access = "View";
        }
        else if("Private".equals(type))
        {
            access = null;
        }
        // These string properties are always put, so absent JSON keys produce entries whose value
        // is null.
        props.put(ShareModel.PROP_SHARE_ACCESS, access);
        props.put(ShareModel.PROP_SHARE_AUTHORITY, (String) json.get("authorityShare"));
        props.put(ShareModel.PROP_SHARE_PASSWORD, (String) json.get("password"));
        props.put(ShareModel.PROP_SHARE_PASSWORD_HINT, (String) json.get("passwordHint"));
        props.put(ShareModel.PROP_SHARE_LOGO_URL, (String) json.get("logoUrl"));
        // The three flags go through setProperty, which adds them only when the key is present, so
        // omitted flags are left out of the map rather than stored as null.
        setProperty(props, ShareModel.PROP_SHARE_DOWNLOAD, json, "download");
        setProperty(props, ShareModel.PROP_SHARE_ALLOW_SHARE, json, "allowShare");
        setProperty(props, ShareModel.PROP_SHARE_ALLOW_DELETE, json, "allowDelete");

        return props;
    }

    /**
     * Copies a JSON value under the given QName only if the key exists; the value is cast to
     * Serializable as it is.
     */
    public static void setProperty(Map<QName, Serializable> props, QName qName, JSONObject json, String key)
    {
        if(json.containsKey(key))
        {
            props.put(qName, (Serializable) json.get(key));
        }
    }
}
