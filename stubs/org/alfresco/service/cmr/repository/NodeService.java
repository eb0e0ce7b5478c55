// Stand-in for the host's node service: the in-memory store workspace://SpacesStore and its archive.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.namespace.QName;

public class NodeService {
    public static class Node {
        public NodeRef ref;
        public QName type;
        public Node parent;
        public Node archivedFrom;
        public final Map<QName, Serializable> props = new HashMap<>();
        public final Set<QName> aspects = new HashSet<>();
        public final List<Node> children = new ArrayList<>();
        public final Map<String, String> permissions = new HashMap<>();
        public byte[] content;
        public String mimetype;
    }

    private final Map<NodeRef, Node> nodes = new HashMap<>();
    private final Node root = add(null, StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_FOLDER, null);
    private final Node archiveRoot = add(null, StoreRef.STORE_REF_ARCHIVE_SPACESSTORE, ContentModel.TYPE_FOLDER, null);
    private PolicyComponent policyComponent;

    public NodeService() {
        Node companyHome = add(root, null, ContentModel.TYPE_FOLDER, "Company Home");
        add(companyHome, null, ContentModel.TYPE_FOLDER, "Sites");
        add(companyHome, null, ContentModel.TYPE_FOLDER, "User Homes");
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

    private Node add(Node parent, StoreRef store, QName type, String name) {
        Node node = new Node();
        node.ref = new NodeRef(parent == null ? store : parent.ref.getStoreRef(), UUID.randomUUID().toString());
        node.type = type;
        node.props.put(ContentModel.PROP_NAME, name);
        node.props.put(ContentModel.PROP_CREATOR, AuthenticationUtil.getRunAsUser());
        if (parent != null) {
            node.parent = parent;
            parent.children.add(node);
        }
        nodes.put(node.ref, node);
        return node;
    }

    public Node getNode(NodeRef nodeRef) {
        Node node = nodes.get(nodeRef);
        if (node == null) {
            throw new InvalidNodeRefException("Node does not exist", nodeRef);
        }
        return node;
    }

    public Collection<Node> getNodes() {
        return new ArrayList<>(nodes.values());
    }

    public NodeRef getRootNode(StoreRef storeRef) {
        // The store argument is ignored: this always gives the workspace root, while the real
        // service gives the root of the store asked for.
        return root.ref;
    }

    public NodeRef getStoreArchiveNode(StoreRef storeRef) {
        // The store argument is ignored here as well, so every deleted node goes to one shared
        // archive root.
        return archiveRoot.ref;
    }

    /** The node at a path of names below the store root, such as "Company Home/Sites"; null if there is none. */
    public NodeRef resolve(String path) {
        NodeRef nodeRef = root.ref;
        for (String name : path.split("/")) {
            nodeRef = nodeRef == null ? null : getChildByName(nodeRef, ContentModel.ASSOC_CONTAINS, name);
        }
        return nodeRef;
    }

    public boolean exists(NodeRef nodeRef) {
        return nodes.containsKey(nodeRef);
    }

    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName,
            Map<QName, Serializable> properties) {
        String name = properties != null && properties.containsKey(ContentModel.PROP_NAME)
                ? (String) properties.get(ContentModel.PROP_NAME) : assocQName.getLocalName();
        if (getChildByName(parentRef, assocTypeQName, name) != null) {
            throw new DuplicateChildNodeNameException(name);
        }
        Node node = add(getNode(parentRef), null, nodeTypeQName, name);
        if (properties != null) {
            properties.forEach(node.props::putIfAbsent);
        }
        return new ChildAssociationRef(parentRef, node.ref);
    }

    public NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName) {
        for (Node child : getNode(nodeRef).children) {
            // The association type is ignored and names must match exactly, while the real service
            // filters by association type and compares cm:name without regard to case.
            if (childName.equals(child.props.get(ContentModel.PROP_NAME))) {
                return child.ref;
            }
        }
        return null;
    }

    public ChildAssociationRef getPrimaryParent(NodeRef nodeRef) {
        Node parent = getNode(nodeRef).parent;
        return new ChildAssociationRef(parent == null ? null : parent.ref, nodeRef);
    }

    public Path getPath(NodeRef nodeRef) {
        StringBuilder path = new StringBuilder();
        for (Node n = getNode(nodeRef).parent; n != null && n.parent != null; n = n.parent) {
            path.insert(0, "/" + n.props.get(ContentModel.PROP_NAME));
        }
        return new Path(path.toString());
    }

    public QName getType(NodeRef nodeRef) {
        return getNode(nodeRef).type;
    }

    public Set<QName> getAspects(NodeRef nodeRef) {
        return new HashSet<>(getNode(nodeRef).aspects);
    }

    public boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName) {
        return getNode(nodeRef).aspects.contains(aspectTypeQName);
    }

    public void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties) {
        Node node = getNode(nodeRef);
        node.aspects.add(aspectTypeQName);
        if (aspectProperties != null) {
            node.props.putAll(aspectProperties);
        }
    }

    /** Removes the aspect and the properties of its model's namespace. */
    public void removeAspect(NodeRef nodeRef, QName aspectTypeQName) {
        Node node = getNode(nodeRef);
        node.aspects.remove(aspectTypeQName);
        // Unlike the real service, which drops only the properties the aspect defines, this drops
        // every property in the aspect's namespace, so removing a cm aspect also clears cm:name.
        node.props.keySet().removeIf(p -> p.getNamespaceURI().equals(aspectTypeQName.getNamespaceURI()));
    }

    public Serializable getProperty(NodeRef nodeRef, QName qname) {
        return getNode(nodeRef).props.get(qname);
    }

    public Map<QName, Serializable> getProperties(NodeRef nodeRef) {
        return new HashMap<>(getNode(nodeRef).props);
    }

    public void setProperty(NodeRef nodeRef, QName qname, Serializable value) {
        getNode(nodeRef).props.put(qname, value);
    }

    public void removeProperty(NodeRef nodeRef, QName qname) {
        getNode(nodeRef).props.remove(qname);
    }

    /** Peer associations, such as avatars, are not kept by the stand-in. */
    public List<AssociationRef> getTargetAssocs(NodeRef sourceRef, QName qnamePattern) {
        return List.of();
    }

    /** Fires beforeDeleteNode, then moves the node with its subtree to the archive; a sys:temporary node is dropped. */
    public void deleteNode(NodeRef nodeRef) {
        Node node = getNode(nodeRef);
        policyComponent.invoke(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, node.type, node.aspects, nodeRef);
        node.parent.children.remove(node);
        if (node.aspects.contains(ContentModel.ASPECT_TEMPORARY)) {
            drop(node);
            return;
        }
        // The node gets the archive properties but not the sys:archived aspect that the real
        // service adds.
        node.archivedFrom = node.parent;
        node.props.put(ContentModel.PROP_ARCHIVED_BY, AuthenticationUtil.getFullyAuthenticatedUser());
        node.props.put(ContentModel.PROP_ARCHIVED_DATE, new Date());
        move(node, archiveRoot);
    }

    /** Moves an archived node back to its parent and fires onRestoreNode. */
    public NodeRef restoreNode(NodeRef archivedNodeRef) {
        Node node = getNode(archivedNodeRef);
        archiveRoot.children.remove(node);
        node.props.remove(ContentModel.PROP_ARCHIVED_BY);
        node.props.remove(ContentModel.PROP_ARCHIVED_DATE);
        move(node, node.archivedFrom);
        ChildAssociationRef assoc = new ChildAssociationRef(node.parent.ref, node.ref);
        policyComponent.invoke(NodeServicePolicies.OnRestoreNodePolicy.QNAME, node.type, node.aspects, assoc);
        return node.ref;
    }

    private void move(Node node, Node parent) {
        node.parent = parent;
        parent.children.add(node);
        rekey(node, parent.ref.getStoreRef());
    }

    private void rekey(Node node, StoreRef storeRef) {
        nodes.remove(node.ref);
        node.ref = new NodeRef(storeRef, node.ref.getId());
        nodes.put(node.ref, node);
        node.children.forEach(child -> rekey(child, storeRef));
    }

    private void drop(Node node) {
        nodes.remove(node.ref);
        node.children.forEach(this::drop);
    }
}
