/*
 * Presents one node as a read-only list entry whose getters ask NodeService at the moment they are
 * called, so they reflect the repository as it is then. Only the container flag is worked out
 * once, in the constructor. getId reads the ref and needs no service. The services are handed in
 * by the caller and only kept, never created here.
 */
package com.pelrozo.idex;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class TrashItem
{
    protected NodeRef nodeRef;
    protected NodeService nodeService;
    protected NamespaceService namespaceService;
    protected PermissionService permissionService;
    protected DictionaryService dictionaryService;
    protected PersonService personService;
    protected boolean isContainer;
    protected Map<String, Serializable> properties;

    public TrashItem(NodeRef nodeRef, NodeService nodeService, NamespaceService namespaceService, PermissionService permissionService,
            DictionaryService dictionaryService, PersonService personService)
    {
        this.nodeRef = nodeRef;
        this.nodeService = nodeService;
        this.namespaceService = namespaceService;
        this.permissionService = permissionService;
        this.dictionaryService = dictionaryService;
        this.personService = personService;
        // isSubClass is true for cm:folder itself and for any subtype, so a custom folder type
        // also counts as a container, while a cm:content node gives false.
        this.isContainer = dictionaryService.isSubClass(nodeService.getType(nodeRef), ContentModel.TYPE_FOLDER);
    }

    /**
     * Gets the node properties, keyed by their local names
     */
    public Map<String, Serializable> getProperties()
    {
        // A new map is built and stored on every call, so the field only holds the latest result.
        // Keys lose their namespace, so two properties with the same local name in different
        // namespaces share one key, and the later one in iteration order wins.
        properties = new HashMap<String, Serializable>();
        for (Map.Entry<QName, Serializable> prop : nodeService.getProperties(nodeRef).entrySet())
        {
            properties.put(prop.getKey().getLocalName(), prop.getValue());
        }
        return properties;
    }

    public String getId()
    {
        return nodeRef.getId();
    }

    public String getName()
    {
        return (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
    }

    public String getType()
    {
        // Gives the prefixed form, for example cm:folder, which is what the trash listing returns
        // for a folder.
        return nodeService.getType(nodeRef).toPrefixString(namespaceService);
    }

    public boolean getIsContainer()
    {
        return isContainer;
    }

    public String getArchivedBy()
    {
        return (String) nodeService.getProperty(nodeRef, ContentModel.PROP_ARCHIVED_BY);
    }

    public String getArchivedByName()
    {
        // With no archivedBy value there is no person lookup and the result is null.
        String userName = getArchivedBy();
        if (userName == null)
        {
            return null;
        }
        NodeRef person = personService.getPerson(userName);
        // Trimming drops the joining space when one part is empty: a first name Ann with an empty
        // last name gives Ann.
        return (nodeService.getProperty(person, ContentModel.PROP_FIRSTNAME) + " " + nodeService.getProperty(person, ContentModel.PROP_LASTNAME)).trim();
    }

    public Date getArchivedDate()
    {
        // Like archivedBy, this is a sys property, and it reads as null on a node that lacks it.
        return (Date) nodeService.getProperty(nodeRef, ContentModel.PROP_ARCHIVED_DATE);
    }
}
