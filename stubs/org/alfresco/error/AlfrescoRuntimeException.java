// Stand-in for the host's runtime exception.
package org.alfresco.error;

public class AlfrescoRuntimeException extends RuntimeException {
    public AlfrescoRuntimeException(String message) {
        // Alfresco's exception looks up the text as an I18N message id; this stub keeps it as
        // given.
        super(message);
    }

    public AlfrescoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
