// Stand-in for the host's search results: one page and the number found.
package org.alfresco.service.cmr.search;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public class ResultSet {
    private final List<NodeRef> nodeRefs;
    private final long numberFound;
    private final boolean hasMore;

    public ResultSet(List<NodeRef> nodeRefs, long numberFound, boolean hasMore) {
        this.nodeRefs = nodeRefs;
        this.numberFound = numberFound;
        this.hasMore = hasMore;
    }

    public List<NodeRef> getNodeRefs() {
        return nodeRefs;
    }

    public long getNumberFound() {
        return numberFound;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Does nothing; the real result set releases search resources.
     */
    public void close() {
    }
}
