// Stand-in for the host's exception for an unknown shared id.
package org.alfresco.service.cmr.quickshare;

public class InvalidSharedIdException extends RuntimeException {
    public InvalidSharedIdException(String sharedId) {
        super("Unable to find: " + sharedId);
    }
}
