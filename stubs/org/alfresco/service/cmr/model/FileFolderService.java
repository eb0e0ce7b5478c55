// Stand-in for the host's file and folder service.
package org.alfresco.service.cmr.model;

import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class FileFolderService {
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public FileInfo create(NodeRef parentNodeRef, String name, QName typeQName) {
        if (nodeService.getChildByName(parentNodeRef, ContentModel.ASSOC_CONTAINS, name) != null) {
            throw new FileExistsException(name);
        }
        return new FileInfo(nodeService.createNode(parentNodeRef, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)), typeQName,
                Map.of(ContentModel.PROP_NAME, name)).getChildRef());
    }

    /**
     * Returns every child whatever its type; the real service lists only file and folder children.
     */
    public List<FileInfo> list(NodeRef contextNodeRef) {
        return nodeService.getNode(contextNodeRef).children.stream().map(child -> new FileInfo(child.ref)).toList();
    }
}
