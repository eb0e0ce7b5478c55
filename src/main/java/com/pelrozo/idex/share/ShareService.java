/*
 * Keeps shared-link state for content nodes and resolves share ids back to nodes. share() puts a
 * share aspect on the node with its id, sharer and date. It stores the tenant-qualified node under
 * the id in the attribute service, in the default tenant, publishes a "share" activity event, and
 * then schedules or clears an expiry action. Lookups go from id to tenant domain and node, first
 * through that attribute mapping and then through a full-text search. unshare and the
 * before-delete policy remove the aspect, the mapping and any expiry action, while the copy and
 * restore policies stop the aspect from spreading to other nodes. All collaborators arrive through
 * setters and must be set before init() binds the policies.
 */
package com.pelrozo.idex.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.copy.CopyBehaviourCallback;
import org.alfresco.repo.copy.CopyDetails;
import org.alfresco.repo.copy.CopyServicePolicies;
import org.alfresco.repo.copy.DoNothingCopyBehaviourCallback;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.tenant.TenantService;
import org.alfresco.repo.tenant.TenantUtil;
import org.alfresco.service.cmr.action.scheduled.ScheduledPersistedAction;
import org.alfresco.service.cmr.action.scheduled.ScheduledPersistedActionService;
import org.alfresco.service.cmr.attributes.AttributeService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.quickshare.InvalidSharedIdException;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.sync.events.types.ActivityEvent;
import org.alfresco.sync.repo.Client;
import org.alfresco.sync.repo.events.EventPublisher;
import org.alfresco.util.EqualsHelper;
import org.alfresco.util.Pair;
import org.alfresco.util.ParameterCheck;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.safehaus.uuid.UUID;
import org.safehaus.uuid.UUIDGenerator;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Serves as the policy handler for content deletion and for copy and restore of nodes that carry
 * the share aspect; init() decides which of these bindings are active.
 */
public class ShareService
        implements
        NodeServicePolicies.BeforeDeleteNodePolicy,
        CopyServicePolicies.OnCopyNodePolicy,
        NodeServicePolicies.OnRestoreNodePolicy {
    private final static Log logger = LogFactory.getLog(ShareService.class);

    /**
     * First key of the two-part attribute key (root, sharedId) whose value is the tenant-qualified
     * node; share writes it, getTenantNodeRefFromSharedId reads it and removeSharedId deletes it,
     * all under the default tenant.
     */
    static final String ATTR_KEY_SHAREIDS_ROOT = ".shareIds";

    private AttributeService attributeService;
    private BehaviourFilter behaviourFilter;

    private DictionaryService dictionaryService;

    private EventPublisher eventPublisher;


    private NodeService nodeService;

    private PermissionService permissionService;
    private PersonService personService;
    private PolicyComponent policyComponent;
    private ScheduledPersistedActionService scheduledPersistedActionService;
    private SearchService searchService;
    private TenantService tenantService;
    /**
     * Finds, loads, saves and deletes the persisted expiry action nodes; every call to it here
     * runs in the default tenant.
     */
    private ShareLinkExpiryActionPersister shareLinkExpiryActionPersister;
    private SiteService siteService;
    private AuthorityService authorityService;

    public ShareService() {
    }

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }


    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }



    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

    public void setScheduledPersistedActionService(ScheduledPersistedActionService scheduledPersistedActionService) {
        this.scheduledPersistedActionService = scheduledPersistedActionService;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setShareLinkExpiryActionPersister(ShareLinkExpiryActionPersister shareLinkExpiryActionPersister) {
        this.shareLinkExpiryActionPersister = shareLinkExpiryActionPersister;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    /**
     * Initialise service
     */
    public void init() {
        // Register interest in before node delete policy
        this.policyComponent.bindClassBehaviour(QName.createQName(NamespaceService.ALFRESCO_URI, "beforeDeleteNode"),
                ContentModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode"));

        // Copies of any node with the share aspect consult getCopyCallback, which keeps the aspect
        // off the copy.
        this.policyComponent.bindClassBehaviour(CopyServicePolicies.OnCopyNodePolicy.QNAME, ShareModel.ASPECT_SHARE,
                new JavaBehaviour(this, "getCopyCallback"));

        // Restoring a node with the share aspect from the archive triggers onRestoreNode, which
        // strips the aspect.
        this.policyComponent.bindClassBehaviour(NodeServicePolicies.OnRestoreNodePolicy.QNAME, ShareModel.ASPECT_SHARE,
                new JavaBehaviour(this, "onRestoreNode"));
    }

    /**
     * Returns the share id, either newly made or already on the node. Callers must pass a
     * non-null, mutable props map, because the first-share branch writes the id, sharer and date
     * into it before using it as the aspect properties. A non-empty shareId is used only when the
     * node is not yet shared; on an already-shared node it is ignored and the stored id is kept.
     * The expiry step runs on both branches.
     */
    public String share(final NodeRef nodeRef, String shareId,
                       final Date expiryDate,
                       final Map<QName, Serializable> props) {
        // Read up front because the type goes into the activity event published later.
        final QName typeQName = this.nodeService.getType(nodeRef);
        final String sharedId;

        if (!this.nodeService.getAspects(nodeRef).contains(ShareModel.ASPECT_SHARE)) {
            if (StringUtils.isEmpty(shareId)) {
                // The 16 random UUID bytes become 22 URL-safe Base64 characters with no padding,
                // so the id fits in a link without further encoding.
                UUID uuid = UUIDGenerator.getInstance().generateRandomBasedUUID();
                sharedId = Base64.encodeBase64URLSafeString(uuid.toByteArray());
            } else {
                sharedId = shareId;
            }

            props.put(ShareModel.PROP_SHARE_ID, sharedId);
            props.put(ShareModel.PROP_SHARE_BY, AuthenticationUtil.getRunAsUser());
            props.put(ShareModel.PROP_SHARE_DATE, new Date());

            // Turning off the auditable behaviour keeps the node's modifier and modified date
            // unchanged by adding the share aspect; the finally block turns it back on even if
            // adding fails.
            this.behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
            try {
                // Runs as system so the caller does not need write permission on the node to add
                // the aspect.
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
                    public Object doWork() {
                        nodeService.addAspect(nodeRef, ShareModel.ASPECT_SHARE, props);
                        return null;
                    }
                });
            } finally {
                this.behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
            }

            // add the link ...
            final NodeRef tenantNodeRef = this.tenantService.getName(nodeRef);
            // The mapping goes into the default tenant with the tenant-qualified node as its
            // value, so a lookup from any tenant finds it and can read the owning domain from the
            // node's store.
            TenantUtil.runAsDefaultTenant(new TenantUtil.TenantRunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    ShareService.this.attributeService.setAttribute(tenantNodeRef,
                            ATTR_KEY_SHAREIDS_ROOT, sharedId);
                    return null;
                }
            });

            // The event payload holds only the share id, as a one-field JSON object.
            final StringBuffer sb = new StringBuffer();
            sb.append("{")
                    .append("\"sharedId\":\"").append(sharedId).append("\"")
                    .append("}");

            // The publisher calls this lambda later and supplies the user, network and transaction
            // ids that the event needs.
            this.eventPublisher.publishEvent((user, networkId, transactionId) -> new ActivityEvent("share",
                    transactionId,
                    networkId,
                    user, nodeRef.getId(), null, typeQName.toString(),
                    Client.asType(Client.ClientType.webclient),
                    sb.toString(), null, null, 0L, null));

            if (logger.isInfoEnabled()) {
                logger.info("Share - shared content: " + sharedId + " [" + nodeRef + "]");
            }
        } else {
            // Already shared: the existing id stays, the sharer becomes the current run-as user,
            // and each entry in props is written one by one; the share date is not changed.
            sharedId = (String) this.nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_ID);

            if (logger.isDebugEnabled()) {
                logger.debug("Share - content already shared: " + sharedId + " [" + nodeRef + "]");
            }

            // Captured before runAsSystem, because inside it the run-as user would be the system
            // user.
            final String userName = AuthenticationUtil.getRunAsUser();

            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
                public Object doWork() {
                    ShareService.this.behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                    try {
                        // The node already has the share aspect
                        ShareService.this.nodeService.setProperty(nodeRef, ShareModel.PROP_SHARE_BY, userName);

                        // Only the keys present in props are written; properties not in the map
                        // keep their current values.
                        for (Map.Entry<QName, Serializable> prop : props.entrySet()) {
                            ShareService.this.nodeService.setProperty(nodeRef, prop.getKey(), prop.getValue());
                        }
                    } finally {
                        ShareService.this.behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                    }

                    return null;
                }
            });
        }

        // Set/reset the expiry date
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() {
                // A null expiry removes both the scheduled action and the expiry property. A
                // non-null one first saves a new action, and that step throws for a past date
                // before the property is touched.
                if (expiryDate == null) {
                    // Called on both branches because an expiry may exist from an earlier share of
                    // the same node.
                    removeShareLinkExpiryAction(sharedId);

                    ShareService.this.behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                    try {
                        ShareService.this.nodeService.removeProperty(nodeRef, ShareModel.PROP_SHARE_EXPIRY);
                    } finally {
                        ShareService.this.behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                    }
                } else {
                    saveSharedLinkExpiryAction(sharedId, expiryDate);

                    ShareService.this.behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                    try {
                        ShareService.this.nodeService.setProperty(nodeRef, ShareModel.PROP_SHARE_EXPIRY, expiryDate);
                    } finally {
                        ShareService.this.behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                    }
                }

                return null;
            }
        });

        return sharedId;
    }

    /**
     * Has an effect only for type "Private": each entry {"id": authority, "access": permission} is
     * granted as an allowed permission on the node. Permissions already set are left in place, and
     * other types or a missing "permissions" key do nothing.
     */
    @SuppressWarnings("unchecked")
    public void setPermissions(NodeRef nodeRef, JSONObject json) {
        Object type = json.get("type");

        if ("Private".equals(type)) {
            if (!json.containsKey("permissions")) {
                return;
            }

            JSONArray permissions = (JSONArray) json.get("permissions");

            for (Object obj : permissions) {
                JSONObject o = (JSONObject) obj;
                String authority = (String) o.get("id");
                String role = (String) o.get("access");

                // A permission given twice for the same authority is simply set again, so
                // duplicates in the array are harmless.
                this.permissionService
                        .setPermission(nodeRef, authority, role, true);
            }
        }
    }



    /**
     * Returns the tenant domain and the node reference with the tenant stripped. If the attribute
     * mapping has no entry, it searches for content with the share aspect whose share:id equals
     * the id exactly. A search failure, no hit or more than one hit all end in a 404
     * WebScriptException.
     */
    Pair<String, NodeRef> getTenantNodeRefFromSharedId(final String sharedId) {

        // Read in the default tenant, because that is where share() wrote the mapping.
        NodeRef nodeRef = TenantUtil.runAsDefaultTenant(new TenantUtil.TenantRunAsWork<NodeRef>() {
            public NodeRef doWork() {
                return (NodeRef) ShareService.this.attributeService.getAttribute(ATTR_KEY_SHAREIDS_ROOT, sharedId);
            }
        });
        if (nodeRef == null) {
            // fall back to use search
            String query = "+TYPE:\"cm:content\" AND +ASPECT:\"share:shared\" AND =share:id:\"" + escapeFtsPhrase(sharedId) + "\"";
            // The search covers only the workspace SpacesStore, so shared nodes in other stores
            // are not found this way.
            SearchParameters sp = new SearchParameters();
            sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
            sp.setQuery(query);
            sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

            ResultSet results = null;
            List<NodeRef> nodeRefs;
            // The result set is closed in finally on both success and failure; when the search
            // throws, nodeRefs is never used because the method leaves with a 404.
            try {
                results = this.searchService.query(sp);
                nodeRefs = results.getNodeRefs();
            }
            catch (Exception ex) {
                throw new WebScriptException(404, "Unable to find: " + sharedId);
            }
            finally {
                if (results != null) {
                    results.close();
                }
            }

            // Two nodes with the same share id count as not found, just like none, so the id never
            // resolves ambiguously.
            if (nodeRefs.size() != 1) {
                throw new WebScriptException(404, "Unable to find: " + sharedId);
            }

            // Converted to the tenant-qualified form so that both lookup paths give a reference
            // whose store identifier carries the domain.
            nodeRef = this.tenantService.getName(nodeRefs.get(0));
        }

        // For example, a store identifier holding a tenant prefix yields that tenant's domain, and
        // a plain identifier yields the default domain.
        String tenantDomain = this.tenantService.getDomain(nodeRef.getStoreRef().getIdentifier());

        return new Pair<String, NodeRef>(tenantDomain, this.tenantService.getBaseName(nodeRef));
    }

    /**
     * Resolves the id, then reads the node as system inside its own tenant. If the id still maps
     * to a node that no longer has the share aspect, it throws InvalidNodeRefException.
     */
    public Map<String, Object> get(String shareId) {


        Pair<String, NodeRef> pair = getTenantNodeRefFromSharedId(shareId);

        String tenantDomain = pair.getFirst();
        final NodeRef nodeRef = pair.getSecond();

        // runAsSystemTenant switches to the tenant recovered from the mapping, so nodeRef, which
        // has had its tenant prefix stripped, is resolved in the right domain.
        Map<String, Object> model = TenantUtil.runAsSystemTenant(new TenantUtil.TenantRunAsWork<Map<String, Object>>() {
            public Map<String, Object> doWork() throws Exception {
                Set<QName> aspects = ShareService.this.nodeService.getAspects(nodeRef);
                if (!aspects.contains(ShareModel.ASPECT_SHARE)) {
                    throw new InvalidNodeRefException("Node not contain share aspect", nodeRef);
                }

                return getInfo(nodeRef);
            }
        }, tenantDomain);

        if (logger.isDebugEnabled()) {
            logger.debug("Share - retrieved metadata: " + shareId + " [" + nodeRef + "][" + model + "]");
        }

        return model;
    }

    /**
     * Returns {"shared": {...}} with share properties copied as stored, so an unset property
     * appears with a null value. For the "Private" type it adds a "permissions" list that
     * describes each authority the node sets directly.
     */
    public Map<String, Object> getInfo(NodeRef nodeRef) {
        Map<QName, Serializable> nodeProps = this.nodeService.getProperties(nodeRef);

        Map<String, Object> shared = new HashMap<String, Object>(14);
        shared.put("docId", nodeRef.getId());

        shared.put("id", nodeProps.get(ShareModel.PROP_SHARE_ID));
        shared.put("sharer", nodeProps.get(ShareModel.PROP_SHARE_BY));
        shared.put("type", nodeProps.get(ShareModel.PROP_SHARE_TYPE));
        shared.put("access", nodeProps.get(ShareModel.PROP_SHARE_ACCESS));
        shared.put("download", nodeProps.get(ShareModel.PROP_SHARE_DOWNLOAD));
        shared.put("expiry", nodeProps.get(ShareModel.PROP_SHARE_EXPIRY));
        shared.put("password", nodeProps.get(ShareModel.PROP_SHARE_PASSWORD));
        shared.put("passwordHint", nodeProps.get(ShareModel.PROP_SHARE_PASSWORD_HINT));
        shared.put("authorityShare", nodeProps.get(ShareModel.PROP_SHARE_AUTHORITY));

        shared.put("allowShare", nodeProps.get(ShareModel.PROP_SHARE_ALLOW_SHARE));
        shared.put("allowDelete", nodeProps.get(ShareModel.PROP_SHARE_ALLOW_DELETE));
        shared.put("logoUrl", nodeProps.get(ShareModel.PROP_SHARE_LOGO_URL));

        // Only permissions set on the node count; inherited entries and the EVERYONE authority are
        // skipped, so a node relying only on inherited access gets an empty list.
        if ("Private".equals(nodeProps.get(ShareModel.PROP_SHARE_TYPE))) {
            List<Map<String, Object>> permissions = new ArrayList<>();
            Set<AccessPermission> all = permissionService.getAllSetPermissions(nodeRef);
            for (AccessPermission permission : all) {
                if (permission.isInherited()) {
                    continue;
                }

                Map<String, Object> o = new HashMap<String, Object>();

                String id = permission.getAuthority();

                AuthorityType authorityType = permission.getAuthorityType();
                String type = "USER";
                // The check comes before any map entry is made, so skipped authorities leave
                // nothing in the list.
                if (authorityType.equals(AuthorityType.EVERYONE)) {
                    continue;
                }

                // Groups get their display name and an empty avatar; any other authority type is
                // treated as a user and looked up through the person service.
                if (authorityType.equals(AuthorityType.GROUP)) {
                    type = "GROUP";

                    String groupName = this.authorityService.getAuthorityDisplayName(id);
                    o.put("id", id);
                    o.put("name", groupName);
                    o.put("avatar", "");

                } else {
                    o.put("id", id);
                    NodeRef personNodeRef = this.personService.getPerson(id);
                    Map<QName, Serializable> person = this.nodeService.getProperties(personNodeRef);
                    // The first and last names are joined with a space and trimmed, so a user
                    // without a last name shows as just the first name.
                    o.put("name",
                            ((person.get(ContentModel.PROP_FIRSTNAME) + " " + person
                                    .get(ContentModel.PROP_LASTNAME)).trim()));
                    List<AssociationRef> assocs = this.nodeService
                            .getTargetAssocs(personNodeRef, ContentModel.ASSOC_AVATAR);
                    // A user gets an "avatar" key only when an avatar association exists, and the
                    // value is the id of the first target.
                    if (assocs.size() > 0) {
                        o.put("avatar", assocs.get(0).getTargetRef().getId());
                    }
                }

                o.put("type", type);

                o.put("access", permission.getPermission());

                permissions.add(o);
            }
            shared.put("permissions", permissions);
        }

        Map<String, Object> model = new HashMap<String, Object>(1);
        model.put("shared", shared);

        return model;
    }

    /**
     * Bound to cm:content, so it runs for each content node before deletion. The mapping is
     * removed only when it still points at this node; a stale id that now maps elsewhere leaves
     * the other node's share untouched. A failed lookup is logged and the delete goes ahead.
     */
    public void beforeDeleteNode(final NodeRef nodeRef) {
        // remove the link ...
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() {
                // Nodes without a share id, and so never shared, skip all cleanup.
                final String sharedId = (String) nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_ID);
                if (sharedId != null) {
                    try {
                        // Goes through the full lookup, including the search fallback, which can
                        // throw a 404 WebScriptException when nothing or more than one node
                        // matches.
                        final NodeRef tenantNodeRef = getTenantNodeRefFromSharedId(sharedId).getSecond();

                        // The aspect is removed before the mapping, and removing the mapping also
                        // deletes the expiry action.
                        if (tenantNodeRef.equals(nodeRef)) {
                            //Insure remove Share Aspect in tenant domain
                                ShareService.this.behaviourFilter.disableBehaviour(tenantNodeRef, ContentModel.ASPECT_AUDITABLE);
                                try {
                                    ShareService.this.nodeService.removeAspect(tenantNodeRef, ShareModel.ASPECT_SHARE);
                                } finally {
                                    ShareService.this.behaviourFilter.enableBehaviour(tenantNodeRef, ContentModel.ASPECT_AUDITABLE);
                                }
                            removeSharedId(sharedId);
                        }
                    } catch (InvalidSharedIdException | WebScriptException ex) {
                        // Swallowing these exceptions keeps a missing mapping from blocking
                        // deletion of the node.
                        logger.warn("Couldn't find shareId, " + sharedId + ", attributes for node " + nodeRef);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Remove the Share aspect from a restored node
     */
    public void onRestoreNode(final ChildAssociationRef childAssocRef) {
        // Runs as system with auditable behaviour off, so the restoring user needs no extra rights
        // and the node's modified fields stay as they were.
        final NodeRef childNodeRef = childAssocRef.getChildRef();

        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() {
                // The check avoids touching nodes whose aspect was already removed before
                // deletion.
                if (ShareService.this.nodeService.hasAspect(childNodeRef, ShareModel.ASPECT_SHARE)) {
                    ShareService.this.behaviourFilter.disableBehaviour(childNodeRef, ContentModel.ASPECT_AUDITABLE);
                    try {
                        ShareService.this.nodeService.removeAspect(childNodeRef, ShareModel.ASPECT_SHARE);
                    } finally {
                        ShareService.this.behaviourFilter.enableBehaviour(childNodeRef, ContentModel.ASPECT_AUDITABLE);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Deletes the default-tenant mapping first and then the expiry action. A failure in the second
     * step becomes an AlfrescoRuntimeException, which reaches the caller after the mapping has
     * already been removed.
     */
    private void removeSharedId(final String sharedId) {
        TenantUtil.runAsDefaultTenant(new TenantUtil.TenantRunAsWork<Object>() {
            public Object doWork() {
                ShareService.this.attributeService.removeAttribute(ATTR_KEY_SHAREIDS_ROOT, sharedId);
                return null;
            }
        });

        // Any exception from the expiry cleanup is replaced by an AlfrescoRuntimeException naming
        // the share id.
        try {
            removeShareLinkExpiryAction(sharedId);
        } catch (Exception ex) {
            throw new AlfrescoRuntimeException("Couldn't delete the share link expiry action for the sharedId:" + sharedId);
        }
    }

    /**
     * Does nothing when no expiry action exists for the id; otherwise it loads the action and
     * deletes its schedule and then the action itself.
     */
    private void removeShareLinkExpiryAction(final String shareId) {
        // The action node is found by a name derived from the share id, so each id has one
        // predictable action name.
        QName expiryActionQName = ShareLinkExpiryAction.createQName(shareId);
        final NodeRef expiryActionNodeRef = TenantUtil.runAsDefaultTenant(new TenantUtil.TenantRunAsWork<NodeRef>() {
            @Override
            public NodeRef doWork() throws Exception {
                return ShareService.this.shareLinkExpiryActionPersister.getShareLinkExpiryActionNode(expiryActionQName);
            }
        });

        // The lookup and the delete run as two separate default-tenant blocks, and the second runs
        // only when the first found a node.
        if (expiryActionNodeRef != null) {
            TenantUtil.runAsDefaultTenant(new TenantUtil.TenantRunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    ShareLinkExpiryAction linkExpiryAction = ShareService.this.shareLinkExpiryActionPersister.loadShareLinkExpiryAction(expiryActionNodeRef);
                    deleteShareLinkExpiryActionImpl(linkExpiryAction);
                    return null;
                }
            });
        }
    }

    /**
     * Resolves the id, removes the aspect as system in the node's tenant, then deletes the mapping
     * and expiry action. A 404 from the lookup stops the whole operation before anything changes.
     */
    public void unshare(final String sharedId) {
        Pair<String, NodeRef> pair = getTenantNodeRefFromSharedId(sharedId);

        final String tenantDomain = pair.getFirst();
        final NodeRef nodeRef = pair.getSecond();

        TenantUtil.runAsSystemTenant(new TenantUtil.TenantRunAsWork<Object>() {
            public Object doWork() throws Exception {
                // The result is discarded; the call checks that the node exists before its
                // properties are read.
                ShareService.this.nodeService.getType(nodeRef);

                String nodeSharedId = (String) ShareService.this.nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_ID);
                // A different id on the node is only logged; the aspect is still removed and the
                // mapping under the given id is still deleted.
                if (!EqualsHelper.nullSafeEquals(nodeSharedId, sharedId)) {
                    logger.warn("SharedId mismatch: expected=" + sharedId + ",actual=" + nodeSharedId);
                }

                ShareService.this.behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                try {
                    ShareService.this.nodeService.removeAspect(nodeRef, ShareModel.ASPECT_SHARE);
                } finally {
                    ShareService.this.behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                }
                return null;
            }
        }, tenantDomain);

        // Runs outside the tenant block because removeSharedId switches to the default tenant
        // itself.
        removeSharedId(sharedId);

        if (logger.isInfoEnabled()) {
            logger.info("Share - unshared content: " + sharedId + " [" + nodeRef + "]");
        }
    }

    private boolean isSharable(QName type) {
        return (type.equals(ContentModel.TYPE_CONTENT) ||
                this.dictionaryService.isSubClass(type, ContentModel.TYPE_CONTENT));
    }

    /*
     * Policy callback to return appropriate copy behaviour for the share aspect
     */
    public CopyBehaviourCallback getCopyCallback(QName classRef, CopyDetails copyDetails) {
        // This callback copies none of the share aspect's properties, so a copy never carries the
        // original's share id or mapping.
        return DoNothingCopyBehaviourCallback.getInstance();
    }


    /**
     * Returns true for the user who shared the node. Otherwise, for a node inside a site it
     * requires the SiteManager or SiteCollaborator role, and outside a site it requires an admin
     * authority. For example, a site member with the SiteContributor role who did not share the
     * node gets false.
     */
    public boolean canDeleteSharedLink(NodeRef nodeRef) {
        boolean canDeleteSharedLink = false;
        // Check whether the user has enough privilege to delete shared link.

        String sharedByUserId = (String) this.nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_BY);
        String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
        String siteName = getSiteName(nodeRef);
        // Uses the fully authenticated user, not the run-as user, so a runAsSystem wrapper around
        // the call does not grant rights.
        boolean isSharedByCurrentUser = currentUser.equals(sharedByUserId);
        // A site match replaces the admin check, so an admin who holds none of the site roles and
        // is not the sharer gets false for site content.
        if (siteName != null) {
            String role = this.siteService.getMembersRole(siteName, currentUser);
            if (isSharedByCurrentUser || (role != null && (role.equals("SiteManager") || role.equals("SiteCollaborator")))) {
                canDeleteSharedLink = true;
            }
        } else {
            if (isSharedByCurrentUser || this.authorityService.isAdminAuthority(currentUser)) {
                canDeleteSharedLink = true;
            }
        }
        return canDeleteSharedLink;
    }

    /**
     * Returns the cm:name of the nearest site ancestor along primary parents, or null when the
     * walk reaches the root without finding one.
     */
    private String getSiteName(NodeRef nodeRef) {
        // Starts from the parent, so a site node passed in directly is not counted as its own
        // site.
        NodeRef parent = this.nodeService.getPrimaryParent(nodeRef).getParentRef();

        // The walk ends either at a node of site type or when a primary parent has no parent
        // reference, which happens at the store root.
        while (parent != null && !this.nodeService.getType(parent).equals(SiteModel.TYPE_SITE)) {
            if (this.nodeService.getPrimaryParent(nodeRef) != null) {
                parent = this.nodeService.getPrimaryParent(parent).getParentRef();
            }
        }

        if (parent == null) {
            return null;
        }

        return this.nodeService.getProperty(parent, ContentModel.PROP_NAME).toString();
    }


    /**
     * Checks that the date is present and not in the past, removes any earlier action for the id,
     * and then creates and persists a new action whose schedule starts at the expiry date.
     */
    private void saveSharedLinkExpiryAction(String sharedId, Date expiryDate) {

        // Both checks run before anything is removed, so a bad date leaves an existing expiry
        // action in place.
        ParameterCheck.mandatory("expiryDate", expiryDate);
        checkExpiryDate(expiryDate);

        if (logger.isDebugEnabled()) {
            logger.debug("Creating shared link expiry action for the sharedId:" + sharedId);
        }

        // Removing first keeps at most one expiry action per share id when a share is renewed with
        // a new date.
        removeShareLinkExpiryAction(sharedId);

        // The action id is a fresh random UUID each time, while the lookup name comes from the
        // share id.
        ShareLinkExpiryAction expiryAction = new ShareLinkExpiryAction(java.util.UUID.randomUUID().toString(), sharedId, "Share link expiry action");
        ScheduledPersistedAction schedule = this.scheduledPersistedActionService.createSchedule(expiryAction);
        expiryAction.setSchedule(schedule);
        // The schedule starts at the expiry date itself, so the action fires once that moment
        // passes.
        expiryAction.setScheduleStart(expiryDate);

        try {
            // The action is saved before its schedule, both in the default tenant where
            // removeShareLinkExpiryAction looks for them; any failure becomes an
            // AlfrescoRuntimeException with the cause attached.
            TenantUtil.runAsDefaultTenant(new TenantUtil.TenantRunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    ShareService.this.shareLinkExpiryActionPersister.saveShareLinkExpiryAction(expiryAction);
                    ShareService.this.scheduledPersistedActionService.saveSchedule(schedule);
                    return null;
                }
            });
        } catch (Exception ex) {
            throw new AlfrescoRuntimeException("Couldn't create share link expiry action.", ex);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Share link expiry action is created for sharedId[" + sharedId + "] and it's scheduled to be executed on: "
                    + expiryDate);
        }
    }

    /**
     * Deletes the schedule first, when one exists, and then the persisted action; the order leaves
     * no schedule pointing at an action that is gone.
     */
    private void deleteShareLinkExpiryActionImpl(ShareLinkExpiryAction linkExpiryAction) {
        // A freshly loaded action may carry no schedule object, so it is fetched from the schedule
        // service before deletion.
        attachSchedule(linkExpiryAction);
        if (linkExpiryAction.getSchedule() != null) {
            this.scheduledPersistedActionService.deleteSchedule(linkExpiryAction.getSchedule());
        }

        this.shareLinkExpiryActionPersister.deleteShareLinkExpiryAction(linkExpiryAction);
    }

    /**
     * Fills in the schedule only when missing and leaves an action that already has one unchanged;
     * it returns the same object it was given.
     */
    private ShareLinkExpiryAction attachSchedule(ShareLinkExpiryAction shareLinkExpiryAction) {
        if (shareLinkExpiryAction.getSchedule() == null) {
            ScheduledPersistedAction schedule = this.scheduledPersistedActionService
                    .getSchedule(shareLinkExpiryAction);
            shareLinkExpiryAction.setSchedule(schedule);
        }
        return shareLinkExpiryAction;

    }

    /**
     * Accepts any time at or after now and throws for earlier ones. For example, an expiry one
     * second ago makes now.isAfter true and throws, while an expiry equal to the current
     * millisecond passes.
     */
    private void checkExpiryDate(Date expiryDate) {
        DateTime now = DateTime.now();
        if (!now.isAfter(expiryDate.getTime())) {
            return;
        }
        throw new AlfrescoRuntimeException("Invalid expiry date. Expiry date can't be in the past.");
    }

    /**
     * Lists "Private" shares whose authority list contains the authority as a substring, newest
     * first. whereGroup is appended unescaped and must close the parenthesis opened before
     * share:authorityShare, for example " or share:authorityShare like '%GROUP_x%')".
     */
    Map<String, Object> shareWithMe(String authority, String whereGroup, long startIndex, long pageSize) {
        // Build the query string
        String query = "select * from share:shared where (share:authorityShare like '%"+escapeQueryValue(authority)+"%'" +whereGroup+" and share:type = 'Private' order by share:date desc";

        // The long paging values are cast to int for the search parameters.
        return searchShare(authority, (int)startIndex, (int)pageSize, query);
    }

    /**
     * Lists every share made by the given user, of any type, newest first, using an exact match on
     * share:sharer.
     */
    Map<String, Object> shareWithOther(String sharer, long startIndex, long pageSize) {
        // Build the query string
        String query = "select * from share:shared where share:sharer = '"+escapeQueryValue(sharer)+"' order by share:date desc";

        return searchShare(sharer, (int)startIndex, (int)pageSize, query);
    }

    // Escapes a value for use inside a double-quoted FTS phrase
    private static String escapeFtsPhrase(String value) {
        // A null value stays null and is placed into the query as the text "null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again; for example a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Escapes a value for use inside a single-quoted CMIS string literal
    static String escapeQueryValue(String value) {
        // A null value stays null and is placed into the query as the text "null".
        if (value == null) {
            return null;
        }
        // For example O'Neil becomes O\'Neil; doubling the backslashes first keeps a trailing
        // backslash from escaping the closing quote.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Runs the CMIS query over SpacesStore and returns "hasMore", "total" and "items", the list of
     * node refs for the page. Any search failure becomes a 404 naming the given user.
     */
    private Map<String, Object> searchShare(String username, int startIndex, int pageSize, String query) {
        SearchParameters sp = new SearchParameters();
        sp.setLanguage(SearchService.LANGUAGE_CMIS_ALFRESCO);
        sp.setQuery(query);
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        // For example, startIndex 20 and pageSize 10 skip the first 20 matches and return at most
        // the next 10.
        sp.setMaxItems(pageSize);
        sp.setSkipCount(startIndex);

        ResultSet results = null;
        Map<String, Object> o = new HashMap<>();
        try {
            results = this.searchService.query(sp);
            List<NodeRef> nodeRefs = results.getNodeRefs();

            // "total" is the number of matches the search reports, not the size of this page.
            o.put("hasMore", results.hasMore());
            o.put("total", results.getNumberFound());
            o.put("items", nodeRefs);
        }
        catch (Exception ex) {
            throw new WebScriptException(404, "Unable to find: " + username);
        }
        finally {
            if (results != null) {
                results.close();
            }
        }

        return o;
    }
}
