// Stand-in for the host's person service: a person node is made on first use.
package org.alfresco.service.cmr.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class PersonService {
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public NodeRef getPerson(String userName) {
        // People live under the store root here, not the real people container, and a missing one
        // is always created.
        NodeRef people = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        NodeRef person = nodeService.getChildByName(people, ContentModel.ASSOC_CONTAINS, userName);
        if (person == null) {
            Map<QName, Serializable> props = new HashMap<>();
            props.put(ContentModel.PROP_NAME, userName);
            props.put(ContentModel.PROP_USERNAME, userName);
            props.put(ContentModel.PROP_FIRSTNAME, userName);
            props.put(ContentModel.PROP_LASTNAME, "");
            person = nodeService.createNode(people, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, userName), ContentModel.TYPE_PERSON, props).getChildRef();
        }
        return person;
    }
}
