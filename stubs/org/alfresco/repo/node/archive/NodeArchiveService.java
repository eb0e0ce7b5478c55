// Stand-in for the host's archive service: lists the nodes archived under the archive root, by archived date,
// those whose name holds the filter (ignoring case), one page.
package org.alfresco.repo.node.archive;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.NodeService.Node;

public class NodeArchiveService {
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public PagingResults<NodeRef> listArchivedNodes(ArchivedNodesCannedQueryBuilder cannedQueryBuilder) {
        ArchivedNodesCannedQueryBuilder.Builder q = cannedQueryBuilder.builder;
        String filter = q.filter == null ? "" : q.filter.toLowerCase();
        Comparator<Node> byDate = Comparator.comparing(n -> (Date) n.props.get(ContentModel.PROP_ARCHIVED_DATE));
        List<NodeRef> all = nodeService.getNode(q.archiveRootNodeRef).children.stream()
                .filter(n -> String.valueOf(n.props.get(ContentModel.PROP_NAME)).toLowerCase().contains(filter))
                .sorted(q.sortOrderAscending ? byDate : byDate.reversed()).map(n -> n.ref).toList();
        int from = Math.min(q.paging.getSkipCount(), all.size());
        int to = Math.min(all.size(), from + q.paging.getMaxItems());
        return new PagingResults<>(all.subList(from, to), to < all.size());
    }
}
