// Stand-in for the host's details of a copy.
package org.alfresco.repo.copy;

public class CopyDetails {
}
