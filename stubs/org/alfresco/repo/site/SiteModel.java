// Stand-in for the host's site model names.
package org.alfresco.repo.site;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public interface SiteModel {
    QName TYPE_SITE = QName.createQName(NamespaceService.SITE_MODEL_1_0_URI, "site");
}
