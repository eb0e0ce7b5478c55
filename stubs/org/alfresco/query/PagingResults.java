// Stand-in for the host's page of results.
package org.alfresco.query;

import java.util.List;

public class PagingResults<R> {
    private final List<R> page;
    private final boolean hasMoreItems;

    public PagingResults(List<R> page, boolean hasMoreItems) {
        this.page = page;
        this.hasMoreItems = hasMoreItems;
    }

    public List<R> getPage() {
        return page;
    }

    public boolean hasMoreItems() {
        return hasMoreItems;
    }
}
