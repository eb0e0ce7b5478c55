/*
 * Handles a request whose body is a JSON array of share jobs for one repository site, and returns
 * one result entry per job. A job with "nodeId" links those existing nodes into the folder
 * documentLibrary/shared/<jobId>/<folder_name>. A job with "folders" instead builds one subfolder
 * per entry, each holding its own links. Optional base64 cover pages are stored beside the links.
 * The target folder is found or created as the system user, emptied, filled and then published
 * through the share service, so missing nodes and exceptions within a job land in that job's
 * result while the remaining jobs still run.
 */
package com.pelrozo.etax;

import com.pelrozo.idex.Aes256;
import com.pelrozo.idex.share.AbstractShareWebScript;
import com.pelrozo.idex.share.ShareModel;
import com.pelrozo.idex.share.ShareService;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.safehaus.uuid.UUID;
import org.safehaus.uuid.UUIDGenerator;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class IsuzuShareWebScript extends DeclarativeWebScript {
	private static final Log logger = LogFactory.getLog(IsuzuShareWebScript.class);

	/**
	 * Keys read from each job object; FOLDER_NAME and COVER_PAGE are also read from each entry of
	 * the "folders" array.
	 */
	private static final String FOLDER_NAME = "folder_name";
	private static final String LOGO_URL = "logoUrl";
	private static final String PASSWORD = "password";
	private static final String PASSWORD_HINT = "passwordHint";
	private static final String COVER_PAGE = "coverPages";
	private static final String FOLDERS = "folders";

	/**
	 * Splits the relative folder paths that getFolder walks.
	 */
	private static final String PATH_SEPARATOR = "/";
	/**
	 * Repository services set through the setters below; none is checked for null, so all must be
	 * set before a request is handled.
	 */
	private ContentService contentService;
	private FileFolderService fileFolderService;
	private MimetypeService mimetypeService;
	private NodeService nodeService;
	private ShareService shareService;
	private SiteService siteService;

	public void setContentService(final ContentService contentService) {
		this.contentService = contentService;
	}

	public void setFileFolderService(final FileFolderService fileFolderService) {
		this.fileFolderService = fileFolderService;
	}

	public void setMimetypeService(final MimetypeService mimetypeService) {
		this.mimetypeService = mimetypeService;
	}

	public void setNodeService(final NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setShareService(final ShareService shareService) {
		this.shareService = shareService;
	}

	public void setSiteService(final SiteService siteService) {
		this.siteService = siteService;
	}

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest req, final Status status, final Cache cache) {
		final Map<String, String> params = req.getServiceMatch().getTemplateVars();
		final String siteId = params.get("siteId");

		final SiteInfo site = siteService.getSite(siteId);
		final List<Map<String, Object>> results = new ArrayList<>();
		final JSONArray array = getContent(req);
		for (final Object obj : array) {
			final JSONObject json = (JSONObject) obj;

			final Map<String, Object> result = new HashMap<>();
			// Echoes the caller's line so each result can be matched to its request entry.
			if (json.containsKey("line")) {
				result.put("line", json.get("line"));
			}
			// Catching here keeps one failing job from stopping the rest.
			try {
				if (json.containsKey("nodeId")) {
					shareDocument(siteId, site.getNodeRef(), json, result);
				} else if (json.containsKey(FOLDERS)) {
					shareFolder(siteId, site.getNodeRef(), json, result);
				}
			} catch (final Exception e) {
				// keep the plain password out of the log
				final JSONObject logged = new JSONObject(json);
				logged.remove(PASSWORD);
				logger.error(logged.toJSONString(), e);
				// A message-less exception is reported by class name, e.g.
				// "java.lang.NullPointerException".
				String error = e.getMessage();
				if (error == null) {
					error = e.getClass().getName();
				}
				result.put("error", error);
			}
			results.add(result);
		}

		final Map<String, Object> map = new HashMap<>();
		map.put("result", JSONArray.toJSONString(results));
		return map;
	}

	/**
	 * A parse error, or a top-level value that is not an array (the cast fails inside the try),
	 * becomes HTTP 400.
	 */
	private JSONArray getContent(final WebScriptRequest req) {
		try {
			final JSONParser parser = new JSONParser();
			return (JSONArray) parser.parse(req.getContent().getContent());
		} catch (final Exception e) {
			throw new WebScriptException(400, "Invalid JSON: " + e.getMessage());
		}
	}

	private List<NodeRef> getNodeRefs(final JSONObject json) {
		final JSONArray array = (JSONArray) json.get("nodeId");
		final List<NodeRef> list = new ArrayList<>();
		for (final Object obj : array) {
			list.add(new NodeRef("workspace", "SpacesStore", obj.toString()));
		}
		return list;
	}

	/**
	 * Returns the ids the node service reports as absent, in input order; an empty list means
	 * every node exists.
	 */
	private List<String> notExists(final List<NodeRef> list) {
		return list.stream().filter(nodeRef -> !nodeService.exists(nodeRef)).map(NodeRef::getId)
				.collect(Collectors.toList());
	}

	/**
	 * Existence is checked before anything is written, so a job with a missing node changes
	 * nothing and returns the comma-joined ids as "notFound".
	 */
	private void shareDocument(final String siteId, final NodeRef siteNodeRef, final JSONObject json,
			final Map<String, Object> result) {
		final List<NodeRef> nodeRefs = getNodeRefs(json);
		final List<String> notExists = notExists(nodeRefs);
		if (!notExists.isEmpty()) {
			result.put("notFound", String.join(",", notExists));
			logger.warn("Not found: " + String.join(",", notExists));
			return;
		}

		// With jobId 7 and folder_name "A" this is documentLibrary/shared/7/A, relative to the
		// site node.
		final String path = "documentLibrary/shared/" + json.get("jobId") + "/" + json.get(FOLDER_NAME);
		final NodeRef folder = getFolder(siteNodeRef, path);
		// Emptying first makes a repeated job replace the earlier links rather than add to them.
		emptyFolder(folder);
		// The site-prefixed path is used only in log messages.
		createLinks(folder, nodeRefs, siteId + "/" + path);
		if (json.containsKey(COVER_PAGE)) {
			saveCoverPages(folder, (JSONArray) json.get(COVER_PAGE));
		}
		// Re-sharing a folder that already has the share aspect keeps its existing shareId.
		final String shareId = share(folder, json);
		result.put("shareId", shareId);
	}

	/**
	 * Missing ids are collected across all subfolder entries before the top folder is touched.
	 * Emptying the top folder once removes earlier subfolders, which are then rebuilt by name, and
	 * only the top folder is shared.
	 */
	private void shareFolder(final String siteId, final NodeRef siteNodeRef, final JSONObject json,
			final Map<String, Object> result) {
		final String path = "documentLibrary/shared/" + json.get("jobId") + "/" + json.get(FOLDER_NAME);
		final JSONArray folders = (JSONArray) json.get(FOLDERS);
		final List<String> notFound = new ArrayList<>();
		for (final Object obj : folders) {
			notFound.addAll(notExists(getNodeRefs((JSONObject) obj)));
		}
		if (!notFound.isEmpty()) {
			result.put("notFound", String.join(",", notFound));
			logger.warn("Not found: " + String.join(",", notFound));
			return;
		}
		final NodeRef folder = getFolder(siteNodeRef, path);
		emptyFolder(folder);
		for (final Object obj : folders) {
			final JSONObject sub = (JSONObject) obj;
			final List<NodeRef> nodeRefs = getNodeRefs(sub);
			// The subfolder name goes through getFolder too, so a name containing "/" produces
			// nested folders.
			final NodeRef subFolder = getFolder(folder, (String) sub.get(FOLDER_NAME));
			createLinks(subFolder, nodeRefs, siteId + "/" + path + "/" + sub.get(FOLDER_NAME));
			if (sub.containsKey(COVER_PAGE)) {
				saveCoverPages(subFolder, (JSONArray) sub.get(COVER_PAGE));
			}
		}
		final String shareId = share(folder, json);
		result.put("shareId", shareId);
	}

	/**
	 * Walks the path one segment at a time, reusing a child of that name under cm:contains or
	 * creating a folder. StringTokenizer skips empty segments, so "a//b" visits a then b. The walk
	 * runs as the system user, so lookups and creation use that user's permissions rather than the
	 * caller's.
	 */
	private NodeRef getFolder(final NodeRef siteNodeRef, final String path) {
		final StringTokenizer t = new StringTokenizer(path, PATH_SEPARATOR);
		return AuthenticationUtil.runAs(() -> {
			NodeRef currentNodeRef = siteNodeRef;
			while (t.hasMoreTokens()) {
				final String name = t.nextToken();
				final NodeRef nodeRef = nodeService.getChildByName(currentNodeRef, ContentModel.ASSOC_CONTAINS, name);
				if (nodeRef == null) {
					currentNodeRef = createFolder(currentNodeRef, name);
				} else {
					currentNodeRef = nodeRef;
				}
			}
			return currentNodeRef;
		}, AuthenticationUtil.getSystemUserName());
	}

	/**
	 * If a same-named child appears between lookup and create, that child is read back and
	 * returned. Only if it is still absent is creation tried once more, and a second failure
	 * propagates.
	 */
	private NodeRef createFolder(final NodeRef parent, final String name) {
		try {
			final FileInfo info = fileFolderService.create(parent, name, ContentModel.TYPE_FOLDER);
			return info.getNodeRef();
		} catch (final FileExistsException e) {
			// should not happen but we handle it anyway just in case
			final NodeRef nodeRef = nodeService.getChildByName(parent, ContentModel.ASSOC_CONTAINS, name);
			if (nodeRef != null) {
				return nodeRef;
			}
			final FileInfo info = fileFolderService.create(parent, name, ContentModel.TYPE_FOLDER);
			return info.getNodeRef();
		}
	}

	/**
	 * A failed delete is logged by message and skipped, so some old children can remain. A link
	 * whose name matches one of them is then not recreated.
	 */
	private void emptyFolder(final NodeRef folder) {
		final List<FileInfo> files = fileFolderService.list(folder);
		for (final FileInfo file : files) {
			try {
				nodeService.deleteNode(file.getNodeRef());
			} catch (final Exception e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Each link is a cm:link named after the source's cm:name and pointing at it. When the folder
	 * already has a child of that name, nothing is created, so two sources with the same name
	 * yield one link. A null from createNode means a name clash and is only logged.
	 */
	private void createLinks(final NodeRef folder, final List<NodeRef> nodeRefs, final String path) {
		for (final NodeRef nodeRef : nodeRefs) {
			final String name = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
			NodeRef dest = nodeService.getChildByName(folder, ContentModel.ASSOC_CONTAINS, name);
			if (dest == null) {
				final Map<QName, Serializable> props = new HashMap<>();
				props.put(ContentModel.PROP_LINK_DESTINATION, nodeRef);
				dest = createNode(folder, name, ContentModel.TYPE_LINK, props);
				if (dest == null) {
					logger.error("failed to create link " + path + "/" + name + " src=" + nodeRef);
				}
			}
		}
	}

	/**
	 * Adds cm:name to the given map, changing the caller's map, and builds the association QName
	 * from a valid local-name form of nodeName in the content model namespace. Returns null rather
	 * than throwing when the parent already has a child of that name.
	 */
	private NodeRef createNode(final NodeRef parentNodeRef, final String nodeName, final QName nodeType,
			Map<QName, Serializable> props) {
		if (props == null) {
			props = new HashMap<>(1);
		}
		props.put(ContentModel.PROP_NAME, nodeName);
		final QName assocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI,
				QName.createValidLocalName(nodeName));
		try {
			return nodeService.createNode(parentNodeRef, ContentModel.ASSOC_CONTAINS, assocQName, nodeType, props)
					.getChildRef();
		} catch (final DuplicateChildNodeNameException e) {
			return null;
		}
	}

	/**
	 * Each entry needs "name" and base64 "data"; a name clash skips that page and continues with
	 * the next.
	 */
	private void saveCoverPages(final NodeRef folder, final JSONArray list) {
		for (final Object obj : list) {
			final JSONObject coverPage = (JSONObject) obj;

			final String name = (String) coverPage.get("name");
			final NodeRef nodeRef = createNode(folder, name, ContentModel.TYPE_CONTENT, null);
			if (nodeRef == null) {
				logger.error("failed to create cover-page " + name);
				continue;
			}
			final ContentWriter writer = contentService.getWriter(nodeRef, ContentModel.PROP_CONTENT, true);
			// The service guesses from the file name. When it yields nothing or the generic
			// octet-stream, the writer's own guess from the name is used instead.
			final String mimeType = mimetypeService.guessMimetype(name);
			if (mimeType == null || mimeType.equals("application/octet-stream")) {
				writer.guessMimetype(name);
			} else {
				writer.setMimetype(mimeType);
			}
			final String data = (String) coverPage.get("data");
			writer.putContent(new ByteArrayInputStream(Base64.decodeBase64(data)));
		}
	}

	/**
	 * A new ID is a random UUID's 16 bytes in unpadded URL-safe base64, which gives 22 characters.
	 */
	private String share(final NodeRef nodeRef, final JSONObject json) {
		final String shareId;
		if (nodeService.getAspects(nodeRef).contains(ShareModel.ASPECT_SHARE)) {
			shareId = (String) nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_ID);
		} else {
			// generate random ID for the link
			final UUID uuid = UUIDGenerator.getInstance().generateRandomBasedUUID();
			shareId = Base64.encodeBase64URLSafeString(uuid.toByteArray());
		}
		final Map<QName, Serializable> props = new HashMap<>();
		// Fixed settings: public, view-only, download allowed, no authority, and resharing and
		// deleting disabled.
		props.put(ShareModel.PROP_SHARE_TYPE, "Public");
		props.put(ShareModel.PROP_SHARE_ACCESS, "View");
		props.put(ShareModel.PROP_SHARE_DOWNLOAD, true);
		props.put(ShareModel.PROP_SHARE_AUTHORITY, null);
		props.put(ShareModel.PROP_SHARE_ALLOW_SHARE, false);
		props.put(ShareModel.PROP_SHARE_ALLOW_DELETE, false);
		// A missing password throws NullPointerException here, after the folder is already filled,
		// and the caller reports it as this job's error. The plain password goes to Aes256.encrypt
		// together with the shareId.
		final String password = json.get(PASSWORD).toString();
		props.put(ShareModel.PROP_SHARE_PASSWORD, Aes256.encrypt(password, shareId));
		AbstractShareWebScript.setProperty(props, ShareModel.PROP_SHARE_PASSWORD_HINT, json, PASSWORD_HINT);
		AbstractShareWebScript.setProperty(props, ShareModel.PROP_SHARE_LOGO_URL, json, LOGO_URL);
		// The ID returned by the share service is what the caller puts in "shareId".
		return shareService.share(nodeRef, shareId, null, props);
	}
}
