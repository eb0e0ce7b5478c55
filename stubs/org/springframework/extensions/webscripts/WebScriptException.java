// Stand-in for the host's web script exception: an HTTP status and a message.
package org.springframework.extensions.webscripts;

public class WebScriptException extends RuntimeException {
    private final int status;

    public WebScriptException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
