/*
 * Stores each expiry action as a cm:cmobject node named after its shared id, inside one folder
 * under the workspace store root that the first save creates. Loading reads the title, share id
 * and description back into a new action that has no schedule. Lookup and delete find the node by
 * that name, and when the folder or node is absent, lookup returns null and delete does nothing.
 */
package com.pelrozo.idex.share;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

/**
 * Keeps the share link expiry actions as nodes under one container node
 */
public class ShareLinkExpiryActionPersister
{
    static final String CONTAINER_NAME = "shareLinkExpiryActions";

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public NodeRef getShareLinkExpiryActionNode(QName linkExpiryActionName)
    {
        // Passing false means a lookup never creates the container folder.
        NodeRef container = getContainer(false);
        if (container == null)
        {
            return null;
        }
        // getChildByName matches cm:name, which the save sets to this same local name, so looking
        // up by shared id finds the saved node.
        return nodeService.getChildByName(container, ContentModel.ASSOC_CONTAINS, linkExpiryActionName.getLocalName());
    }

    public ShareLinkExpiryAction loadShareLinkExpiryAction(NodeRef nodeRef)
    {
        Map<QName, Serializable> props = nodeService.getProperties(nodeRef);
        // The action id comes from cm:title. The result has no schedule, so setScheduleStart on it
        // would throw until setSchedule is called.
        return new ShareLinkExpiryAction((String) props.get(ContentModel.PROP_TITLE), (String) props.get(ShareModel.PROP_SHARE_ID),
                (String) props.get(ContentModel.PROP_DESCRIPTION));
    }

    public void saveShareLinkExpiryAction(ShareLinkExpiryAction linkExpiryAction)
    {
        QName name = ShareLinkExpiryAction.createQName(linkExpiryAction.getSharedId());
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name.getLocalName());
        props.put(ContentModel.PROP_TITLE, linkExpiryAction.getId());
        props.put(ContentModel.PROP_DESCRIPTION, linkExpiryAction.getDescription());
        props.put(ShareModel.PROP_SHARE_ID, linkExpiryAction.getSharedId());
        // A second save for the same shared id adds a child whose cm:name is already used under
        // the container, which the repository refuses.
        nodeService.createNode(getContainer(true), ContentModel.ASSOC_CONTAINS, name, ContentModel.TYPE_CMOBJECT, props);
    }

    public void deleteShareLinkExpiryAction(ShareLinkExpiryAction linkExpiryAction)
    {
        NodeRef nodeRef = getShareLinkExpiryActionNode(ShareLinkExpiryAction.createQName(linkExpiryAction.getSharedId()));
        if (nodeRef != null)
        {
            // not kept in the trash
            nodeService.addAspect(nodeRef, ContentModel.ASPECT_TEMPORARY, null);
            nodeService.deleteNode(nodeRef);
        }
    }

    private NodeRef getContainer(boolean create)
    {
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        NodeRef container = nodeService.getChildByName(root, ContentModel.ASSOC_CONTAINS, CONTAINER_NAME);
        if (container == null && create)
        {
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_NAME, CONTAINER_NAME);
            // cm:name equals the association's local name, so the getChildByName lookup above
            // finds this folder on later calls.
            container = nodeService.createNode(root, ContentModel.ASSOC_CONTAINS, QName.createQName(ShareModel.SHARE_MODEL_1_0_URI, CONTAINER_NAME),
                    ContentModel.TYPE_FOLDER, props).getChildRef();
        }
        return container;
    }
}
