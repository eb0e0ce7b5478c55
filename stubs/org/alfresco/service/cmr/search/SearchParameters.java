// Stand-in for the host's search parameters.
package org.alfresco.service.cmr.search;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;

public class SearchParameters {
    String language;
    String query;
    final List<StoreRef> stores = new ArrayList<>();
    int maxItems = -1;
    int skipCount;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void addStore(StoreRef store) {
        stores.add(store);
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }
}
