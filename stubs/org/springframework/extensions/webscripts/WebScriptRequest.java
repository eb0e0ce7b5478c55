// Stand-in for the host's web script request: parameters, URL match and body.
package org.springframework.extensions.webscripts;

import java.util.Map;

/**
 * A concrete class here; in Spring Surf WebScriptRequest is an interface.
 */
public class WebScriptRequest {
    private final Map<String, String> parameters;
    private final Match match;
    private final Content content;

    public WebScriptRequest(Map<String, String> parameters, Match match, Content content) {
        this.parameters = parameters;
        this.match = match;
        this.content = content;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Match getServiceMatch() {
        return match;
    }

    public Content getContent() {
        return content;
    }
}
