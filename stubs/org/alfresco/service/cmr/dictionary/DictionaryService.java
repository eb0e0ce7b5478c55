// Stand-in for the host's dictionary: the class hierarchy of the types the module meets.
package org.alfresco.service.cmr.dictionary;

import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.namespace.QName;

public class DictionaryService {
    /**
     * A fixed table; any type outside it matches only itself, unlike the real dictionary, which
     * reads the loaded models.
     */
    private static final Map<QName, QName> PARENTS = Map.of(ContentModel.TYPE_CONTENT, ContentModel.TYPE_CMOBJECT,
            ContentModel.TYPE_FOLDER, ContentModel.TYPE_CMOBJECT, ContentModel.TYPE_LINK, ContentModel.TYPE_CMOBJECT,
            SiteModel.TYPE_SITE, ContentModel.TYPE_FOLDER);

    public boolean isSubClass(QName className, QName ofClassName) {
        for (QName c = className; c != null; c = PARENTS.get(c)) {
            if (c.equals(ofClassName)) {
                return true;
            }
        }
        return false;
    }
}
