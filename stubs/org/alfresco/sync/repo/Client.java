// Stand-in for the host's event client.
package org.alfresco.sync.repo;

public class Client {
    public enum ClientType {
        webclient
    }

    private final ClientType type;

    private Client(ClientType type) {
        this.type = type;
    }

    public static Client asType(ClientType type) {
        return new Client(type);
    }

    public String toString() {
        return type.name();
    }
}
