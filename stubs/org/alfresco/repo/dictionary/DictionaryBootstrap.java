// Stand-in for the host's model bootstrap: registers the namespaces that a model file declares.
package org.alfresco.repo.dictionary;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alfresco.service.namespace.NamespaceService;

public class DictionaryBootstrap {
    /**
     * The pattern needs uri written before prefix, so a namespace declared prefix first is skipped
     * here, unlike the real bootstrap, which parses the model XML.
     */
    private static final Pattern NAMESPACE = Pattern.compile("<namespace\\s+uri=\"([^\"]+)\"\\s+prefix=\"([^\"]+)\"");

    private NamespaceService namespaceService;
    private List<String> models;

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setModels(List<String> models) {
        this.models = models;
    }

    public void bootstrap() throws Exception {
        for (String model : models) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(model)) {
                Matcher m = NAMESPACE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    namespaceService.registerNamespace(m.group(2), m.group(1));
                }
            }
        }
    }
}
