// Stand-in for the host's content model names.
package org.alfresco.model;

import static org.alfresco.service.namespace.NamespaceService.CONTENT_MODEL_1_0_URI;
import static org.alfresco.service.namespace.NamespaceService.SYSTEM_MODEL_1_0_URI;

import org.alfresco.service.namespace.QName;

public interface ContentModel {
    QName TYPE_CMOBJECT = QName.createQName(CONTENT_MODEL_1_0_URI, "cmobject");
    QName TYPE_CONTENT = QName.createQName(CONTENT_MODEL_1_0_URI, "content");
    QName TYPE_FOLDER = QName.createQName(CONTENT_MODEL_1_0_URI, "folder");
    QName TYPE_LINK = QName.createQName(CONTENT_MODEL_1_0_URI, "link");
    QName TYPE_PERSON = QName.createQName(CONTENT_MODEL_1_0_URI, "person");
    QName ASPECT_AUDITABLE = QName.createQName(CONTENT_MODEL_1_0_URI, "auditable");
    QName ASPECT_TEMPORARY = QName.createQName(SYSTEM_MODEL_1_0_URI, "temporary");
    QName PROP_NAME = QName.createQName(CONTENT_MODEL_1_0_URI, "name");
    QName PROP_TITLE = QName.createQName(CONTENT_MODEL_1_0_URI, "title");
    QName PROP_DESCRIPTION = QName.createQName(CONTENT_MODEL_1_0_URI, "description");
    QName PROP_CREATOR = QName.createQName(CONTENT_MODEL_1_0_URI, "creator");
    QName PROP_CONTENT = QName.createQName(CONTENT_MODEL_1_0_URI, "content");
    QName PROP_LINK_DESTINATION = QName.createQName(CONTENT_MODEL_1_0_URI, "destination");
    QName PROP_USERNAME = QName.createQName(CONTENT_MODEL_1_0_URI, "userName");
    QName PROP_FIRSTNAME = QName.createQName(CONTENT_MODEL_1_0_URI, "firstName");
    QName PROP_LASTNAME = QName.createQName(CONTENT_MODEL_1_0_URI, "lastName");
    QName ASSOC_AVATAR = QName.createQName(CONTENT_MODEL_1_0_URI, "avatar");
    QName ASSOC_CONTAINS = QName.createQName(CONTENT_MODEL_1_0_URI, "contains");
    QName PROP_ARCHIVED_BY = QName.createQName(SYSTEM_MODEL_1_0_URI, "archivedBy");
    QName PROP_ARCHIVED_DATE = QName.createQName(SYSTEM_MODEL_1_0_URI, "archivedDate");
}
