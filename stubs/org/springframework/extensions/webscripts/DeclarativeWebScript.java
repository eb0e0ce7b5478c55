// Stand-in for the host's web script whose model the host renders through the script's template.
package org.springframework.extensions.webscripts;

import java.util.Map;

public abstract class DeclarativeWebScript {
    public Map<String, Object> execute(WebScriptRequest req) {
        return executeImpl(req, new Status(), new Cache());
    }

    protected abstract Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache);
}
