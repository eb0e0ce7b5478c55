// Stand-in for the host's attribute service: values keyed by a list of keys.
package org.alfresco.service.cmr.attributes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeService {
    private final Map<List<Serializable>, Serializable> attributes = new HashMap<>();

    public void setAttribute(Serializable value, Serializable... keys) {
        attributes.put(List.of(keys), value);
    }

    public Serializable getAttribute(Serializable... keys) {
        return attributes.get(List.of(keys));
    }

    public void removeAttribute(Serializable... keys) {
        attributes.remove(List.of(keys));
    }
}
