// Stand-in for the host's paging request: how many items, from which.
package org.alfresco.util;

public class ScriptPagingDetails {
    private final int maxItems;
    private final int skipCount;

    public ScriptPagingDetails(int maxItems, int skipCount) {
        this.maxItems = maxItems;
        this.skipCount = skipCount;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public int getSkipCount() {
        return skipCount;
    }
}
