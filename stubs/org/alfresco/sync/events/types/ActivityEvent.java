// Stand-in for the host's activity event.
package org.alfresco.sync.events.types;

import org.alfresco.sync.repo.Client;

public class ActivityEvent {
    private final String description;

    public ActivityEvent(String type, String txnId, String networkId, String username, String nodeId, String siteId,
            String nodeType, Client client, String activityData, String parentNodeId, String mimeType, long size,
            String encoding) {
        // Only this summary is kept; other arguments are dropped.
        this.description = type + " by " + username + " of " + nodeType + " " + nodeId + " from " + client + ": " + activityData;
    }

    public String toString() {
        return description;
    }
}
