// Stand-in for the host's exception for a node that is not there or not fit.
package org.alfresco.service.cmr.repository;

public class InvalidNodeRefException extends RuntimeException {
    public InvalidNodeRefException(String message, NodeRef nodeRef) {
        super(message + ": " + nodeRef);
    }
}
