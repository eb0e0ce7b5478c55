// Stand-in for the host's exception for a file name already taken in a folder.
package org.alfresco.service.cmr.model;

public class FileExistsException extends RuntimeException {
    public FileExistsException(String name) {
        super("File exists: " + name);
    }
}
