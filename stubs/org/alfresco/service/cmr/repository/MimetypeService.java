// Stand-in for the host's mimetype service: guesses from the file name.
package org.alfresco.service.cmr.repository;

import java.net.URLConnection;

public class MimetypeService {
    public String guessMimetype(String filename) {
        String mimetype = URLConnection.guessContentTypeFromName(filename);
        return mimetype == null ? "application/octet-stream" : mimetype;
    }
}
