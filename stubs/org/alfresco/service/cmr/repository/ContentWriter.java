// Stand-in for the host's content writer: keeps the bytes and mimetype on the node.
package org.alfresco.service.cmr.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class ContentWriter {
    private final NodeService.Node node;
    private String mimetype;

    public ContentWriter(NodeService.Node node) {
        this.node = node;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public void guessMimetype(String filename) {
        setMimetype(new MimetypeService().guessMimetype(filename));
    }

    public void putContent(InputStream is) {
        try {
            // Alfresco closes the given stream once its content is written; this stub reads it all
            // and leaves it open.
            node.content = is.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        node.mimetype = mimetype;
    }
}
