/*
 * Extends TrashItem into a template view of a shared node, with every value fixed in the
 * constructor and the getters only returning them. The constructor reads the share id and
 * authority list, runs four permission checks for the current user, and builds a display path with
 * the home or site prefix trimmed. For documents it also builds a thumbnail URL. When shareWith is
 * "SWM", the permission level and download flag come from the node's authorityShare list and
 * download property for the given user and groups. Otherwise they come from repository
 * permissions, and download is always allowed.
 */
package com.pelrozo.idex.share;

import com.pelrozo.idex.TrashItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.lang3.StringUtils;

public class ShareItem extends TrashItem
{
	/**
	 * Must be set before getDisplayPath runs, because site paths are resolved to site titles
	 * through it.
	 */
	public SiteService siteService;
	
    private boolean isDocument;
    private String shareId;
    private boolean hasRead;
    private boolean hasCreate;
    private boolean hasDelete;
    private boolean hasWrite;
    private String path;
    private String thumbnail = null;
    private boolean isDownload = true;
    private String authorityShare;
    /**
     * Scale runs from 0 for View to 3 for Delete, as described in getHighPermission.
     */
    private int permissionLevel = 0;
    private boolean isSite;
    /**
     * Only getHighPermission can set this, so it stays false unless shareWith is "SWM".
     */
    private boolean allowShare = false;
    
    public ShareItem(NodeRef nodeRef, NodeService nodeService, NamespaceService namespaceService, PermissionService permissionService,
            DictionaryService dictionaryService, PersonService personService, SiteService siteService, String sessionId, String me, Set<String> group, String shareWith)
    {
        super(nodeRef, nodeService, namespaceService, permissionService, dictionaryService, personService);
        // Assigned before getDisplayPath is called below, which depends on it.
        this.siteService = siteService;
        this.shareId = (String) nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_ID);
        this.authorityShare = (String) nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_AUTHORITY);
        // Documents are exactly the nodes the inherited isContainer flag marks as not containers.
        this.isDocument = !isContainer;
        this.hasRead = permissionService.hasPermission(nodeRef, PermissionService.READ) == AccessStatus.ALLOWED;
        this.hasCreate = permissionService.hasPermission(nodeRef, PermissionService.CREATE_CHILDREN) == AccessStatus.ALLOWED;
        this.hasDelete = permissionService.hasPermission(nodeRef, PermissionService.DELETE) == AccessStatus.ALLOWED;
        this.hasWrite = permissionService.hasPermission(nodeRef, PermissionService.WRITE) == AccessStatus.ALLOWED;
        // Besides returning the trimmed path, this sets isSite as a side effect.
        this.path = getDisplayPath(nodeRef);
        if (isDocument)
        {
        	// Runs before the thumbnail lookup, which reads the inherited properties map.
        	getProperties();
			String lastThumbnailModification = getLastThumbnailModification("avatar:");
        	thumbnail = getThumbnailUrl(nodeRef.getId(), lastThumbnailModification, sessionId);
        }
        if(shareWith.equals("SWM"))
        {
        	// In SWM mode the stored download flag is unboxed directly from the node property.
        	this.isDownload = (Boolean) nodeService.getProperty(nodeRef, ShareModel.PROP_SHARE_DOWNLOAD);
        	this.permissionLevel = getHighPermission(me, group);
        }
        else
        {
        	this.isDownload = true;
        	// Repository rights map to the same scale: delete gives 3, else write 2, else
        	// create-children 1, else 0; for example write and create without delete gives 2.
        	this.permissionLevel = hasDelete ? 3 : (hasWrite ? 2 : (hasCreate? 1 : 0));
        }
    }
    
    private int getHighPermission(String me, Set<String> group)
    {
    	// authorityShare is a comma-separated list of colon-separated entries: field 0 is the
    	// authority, field 2 the share flag and field 3 the permission name.
    	String[] authorityList = this.authorityShare.split(",");
    	/*
    	View = 0
    	Comment = 1
    	Edit = 2
    	Delete = 3
    	 */
    	int permHigh = 0; 
    	for(String authority : authorityList)
    	{
    		String perm[] = authority.split(":");
    		String userGroup = perm[0];
    		// Entries with fewer than four fields count as View.
    		String permission = perm.length > 3 ? perm[3] : "View";
    		int permPerson = 0;
    		// Entries starting with "GROUP" match by membership in group, all others by exact
    		// equality with me; && binds tighter than ||, so each side is tested separately.
    		if(!userGroup.startsWith("GROUP") && userGroup.equals(me)
    			|| userGroup.startsWith("GROUP") && group.contains(userGroup))
    		{
    			// An unrecognised permission name leaves permPerson at 0; for
    			// "u1:a:true:Edit,GROUP_G:a:false:Delete" with me "u1" and GROUP_G not in group,
    			// the result is 2.
    			switch (permission) 
        		{
	    		   case "View":
	    			   permPerson = 0;
	    		      break;
	    		   case "Comment":
	    			   permPerson = 1;
		    		  break;
	    		   case "Edit":
	    			   permPerson = 2;
		    		  break;
	    		   case "Delete":
	    			   permPerson = 3;
		    		  break;
        		}
    			if(permPerson > permHigh)
    				permHigh = permPerson;
    			
    			// Once any matching entry's third field is "true" (case-insensitive), allowShare
    			// stays true, and later entries cannot reset it.
    			if(!allowShare)
    				allowShare =  Boolean.valueOf(perm[2]);
    		}
    		
    	}
    	return permHigh;
    }

    
    /**
     * Returns the first element of the lastThumbnailModification list that starts with prefix, or
     * null when the property is missing, is not an ArrayList, or has no such element.
     */
    public String getLastThumbnailModification(String prefix)
	{
		Serializable obj = properties.get("lastThumbnailModification");

		if (obj instanceof ArrayList)
		{
			ArrayList list = (ArrayList) obj;
			if (list != null)
			{
				for (Object o : list)
				{
					String s = String.valueOf(o);
					if (s.startsWith(prefix))
					{
						return s;
					}
				}
			}
		}
		return null;
	}
    
    /**
     * Builds a relative URL in which the token and lastModified are added only when not blank; id
     * "abc", session "s1" and lastModified "avatar:5" give
     * "/thumbnail?id=abc&token=s1&lastModified=avatar:5".
     */
    public String getThumbnailUrl(String id, String lastModified, String sessionId)
    {
        StringBuilder s = new StringBuilder();
        s.append("/thumbnail").append("?id=").append(id);
        if(StringUtils.isNotBlank(sessionId))
        {
        	s.append("&token").append("=").append(sessionId);
        }
		if (StringUtils.isNotBlank(lastModified))
		{
			s.append("&lastModified=").append(lastModified);
		}
        return s.toString();
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public boolean getIsDocument()
    {
        return isDocument;
    }

    public boolean getHasRead()
    {
        return hasRead;
    }

    public boolean getHasCreate()
    {
        return hasCreate;
    }

    public boolean getHasDelete()
    {
        return hasDelete;
    }

    public boolean getHasWrite()
    {
        return hasWrite;
    }

    public boolean getIsDownload()
    {
        return isDownload;
    }
    
    public int getPermissionLevel()
    {
    	return permissionLevel;
    }

    public String getShareId()
    {
        return shareId;
    }
    
    public String getAuthorityShare()
    {
        return authorityShare;
    }

    public String getPath()
    {
        return path;
    }
    
    public boolean getIsSite()
    {
    	return isSite;
    }
    
    public boolean getAllowShare()
    {
    	return allowShare;
    }

    private String getDisplayPath(NodeRef nodeRef)
    {
        Path nodePath = nodeService.getPath(nodeRef);
        String path = nodePath.toDisplayPath(nodeService, permissionService);
        // A blank path is returned unchanged and leaves isSite at its default of false.
        if(StringUtils.isBlank(path))
        {
        	return path;
        }
        // Removal of prefix
        if(path.startsWith("/Company Home/User Homes/"))
        {
        	isSite = false;
        	// 25 is the length of "/Company Home/User Homes/", so the search finds the slash after
        	// the home folder name; "/Company Home/User Homes/u1/docs" becomes "/docs", and a path
        	// that ends at the home folder becomes "/".
        	int i = path.indexOf("/", 25);
            return i == -1 ? "/" : path.substring(i);
        }
        else if(path.startsWith("/Company Home/Sites/"))
        { 
        	isSite = true;
	        // Index of the library folder, which is used to keep only the part of the path below
	        // it.
	        int i = path.indexOf("/documentLibrary/");
	        // 20 is the length of "/Company Home/Sites/", so this takes the segment naming the
	        // site.
	        String siteId = StringUtils.substringBefore(path.substring(20), "/");
	        SiteInfo site = siteService.getSite(siteId);
	        if(site != null)
	        {
	        	String siteName = site.getTitle();
	        	// i + 16 lands on the slash that closes "/documentLibrary/"; with title "Site
	        	// One", ".../Sites/s1/documentLibrary/f" becomes "Site One/f". A path with no
	        	// library folder gives just the title, and an unknown site falls through to the
	        	// full path with isSite still true.
	        	return i == -1 ? siteName : siteName + path.substring(i + 16);
	        }
        }
        return path;
    }

}
