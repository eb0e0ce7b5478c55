// Stand-in for the host's namespace registry: prefixes and their URIs.
package org.alfresco.service.namespace;

import java.util.HashMap;
import java.util.Map;

public class NamespaceService {
    public static final String ALFRESCO_URI = "http://www.alfresco.org";
    public static final String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
    public static final String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";
    public static final String SITE_MODEL_1_0_URI = "http://www.alfresco.org/model/site/1.0";

    /**
     * Only cm, sys and st are known at start; the real registry holds every loaded model.
     */
    private final Map<String, String> uris = new HashMap<>(Map.of("cm", CONTENT_MODEL_1_0_URI, "sys", SYSTEM_MODEL_1_0_URI, "st", SITE_MODEL_1_0_URI));

    public void registerNamespace(String prefix, String uri) {
        uris.put(prefix, uri);
    }

    public String getNamespaceURI(String prefix) {
        return uris.get(prefix);
    }

    public String getPrefix(String uri) {
        return uris.entrySet().stream().filter(e -> e.getValue().equals(uri)).map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
