// Stand-in for the host's web script request body.
package org.springframework.extensions.webscripts;

public class Content {
    private final String content;

    public Content(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
