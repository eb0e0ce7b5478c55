// Stand-in for the host's access status.
package org.alfresco.service.cmr.security;

public enum AccessStatus {
    ALLOWED, DENIED
}
