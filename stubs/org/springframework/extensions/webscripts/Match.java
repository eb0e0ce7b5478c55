// Stand-in for the host's web script URL match: the values of the URL template's variables.
package org.springframework.extensions.webscripts;

import java.util.Map;

public class Match {
    private final Map<String, String> templateVars;

    public Match(Map<String, String> templateVars) {
        this.templateVars = templateVars;
    }

    public Map<String, String> getTemplateVars() {
        return templateVars;
    }
}
