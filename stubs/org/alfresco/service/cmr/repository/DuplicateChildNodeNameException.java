// Stand-in for the host's exception for a second child of the same name.
package org.alfresco.service.cmr.repository;

public class DuplicateChildNodeNameException extends RuntimeException {
    public DuplicateChildNodeNameException(String name) {
        super("Duplicate child name: " + name);
    }
}
