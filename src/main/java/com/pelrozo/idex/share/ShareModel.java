/*
 * Holds the namespace URI and QNames for the shared aspect and its properties. The share web
 * scripts use them as property-map keys and ShareItem uses them for node lookups, so every share
 * property the code reads or writes is named here.
 */
package com.pelrozo.idex.share;

import org.alfresco.service.namespace.QName;

/**
 * Final with a private constructor, so the class only carries constants.
 */
public final class ShareModel
{
    /**
     * Every QName below is built in this namespace, so changing the URI renames the aspect and all
     * its properties at once.
     */
    public static final String SHARE_MODEL_1_0_URI = "http://www.pelrozo.co.th/model/share/1.0";

    /**
     * The shared aspect
     */
    public static final QName ASPECT_SHARE = QName.createQName(SHARE_MODEL_1_0_URI, "shared");

    /**
     * The share id
     */
    public static final QName PROP_SHARE_ID = QName.createQName(SHARE_MODEL_1_0_URI, "id");

    /**
     * The sharer
     */
    public static final QName PROP_SHARE_BY = QName.createQName(SHARE_MODEL_1_0_URI, "sharer");

    /**
     * The share date
     */
    public static final QName PROP_SHARE_DATE = QName.createQName(SHARE_MODEL_1_0_URI, "date");

    /**
     * The share type
     */
    public static final QName PROP_SHARE_TYPE = QName.createQName(SHARE_MODEL_1_0_URI, "type");

    /**
     * The share access
     */
    public static final QName PROP_SHARE_ACCESS = QName.createQName(SHARE_MODEL_1_0_URI, "access");

    /**
     * The download flag
     */
    public static final QName PROP_SHARE_DOWNLOAD = QName.createQName(SHARE_MODEL_1_0_URI, "download");

    /**
     * The share expiry date
     */
    public static final QName PROP_SHARE_EXPIRY = QName.createQName(SHARE_MODEL_1_0_URI, "expiry");

    /**
     * The password
     */
    public static final QName PROP_SHARE_PASSWORD = QName.createQName(SHARE_MODEL_1_0_URI, "password");

    /**
     * The password hint
     */
    public static final QName PROP_SHARE_PASSWORD_HINT = QName.createQName(SHARE_MODEL_1_0_URI, "passwordHint");
    
    /**
     * The authority
     */
    public static final QName PROP_SHARE_AUTHORITY = QName.createQName(SHARE_MODEL_1_0_URI, "authorityShare");
    
    /**
     * The allow share
     */
    public static final QName PROP_SHARE_ALLOW_SHARE = QName.createQName(SHARE_MODEL_1_0_URI, "allowShare");
    
    /**
     * The allow delete
     */
    public static final QName PROP_SHARE_ALLOW_DELETE = QName.createQName(SHARE_MODEL_1_0_URI, "allowDelete");
    
    /**
     * The logoUrl
     */
    public static final QName PROP_SHARE_LOGO_URL = QName.createQName(SHARE_MODEL_1_0_URI, "logoUrl");

    /**
     * Private so the class cannot be instantiated.
     */
    private ShareModel()
    {
    }
}
