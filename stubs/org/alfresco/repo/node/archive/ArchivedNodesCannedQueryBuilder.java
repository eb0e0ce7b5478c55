// Stand-in for the host's query for archived nodes: under which archive node, paging, name filter and order.
package org.alfresco.repo.node.archive;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.util.ScriptPagingDetails;

public class ArchivedNodesCannedQueryBuilder {
    final Builder builder;

    private ArchivedNodesCannedQueryBuilder(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        final NodeRef archiveRootNodeRef;
        final ScriptPagingDetails paging;
        String filter;
        boolean sortOrderAscending;

        public Builder(NodeRef archiveRootNodeRef, ScriptPagingDetails paging) {
            this.archiveRootNodeRef = archiveRootNodeRef;
            this.paging = paging;
        }

        public Builder filter(String filter) {
            this.filter = filter;
            return this;
        }

        public Builder sortOrderAscending(boolean sortOrderAscending) {
            this.sortOrderAscending = sortOrderAscending;
            return this;
        }

        public ArchivedNodesCannedQueryBuilder build() {
            return new ArchivedNodesCannedQueryBuilder(this);
        }
    }
}
