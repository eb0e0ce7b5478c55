// Stand-in for the host's qualified name: {namespace}localName.
package org.alfresco.service.namespace;

import java.io.Serializable;

public final class QName implements Serializable {
    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public static QName createQName(String namespaceURI, String localName) {
        return new QName(namespaceURI, localName);
    }

    public static QName createQName(String prefixedName, NamespaceService namespaceService) {
        int i = prefixedName.indexOf(':');
        // An unregistered prefix gives a null namespace here, where the real method throws
        // NamespaceException.
        return new QName(namespaceService.getNamespaceURI(prefixedName.substring(0, i)), prefixedName.substring(i + 1));
    }

    public static String createValidLocalName(String name) {
        return name.replaceAll("[^\\w.-]", "_");
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public String toPrefixString(NamespaceService namespaceService) {
        return namespaceService.getPrefix(namespaceURI) + ":" + localName;
    }

    public boolean equals(Object o) {
        return o instanceof QName && o.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return "{" + namespaceURI + "}" + localName;
    }
}
