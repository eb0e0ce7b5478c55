// Stand-in for the host's event publisher: calls the preparator and logs the event.
package org.alfresco.sync.repo.events;

import java.util.UUID;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Preparator gets an empty network id and a random UUID transaction id.
 */
public class EventPublisher {
    private static final Log logger = LogFactory.getLog(EventPublisher.class);

    public interface EventPreparator {
        Object prepareEvent(String user, String networkId, String transactionId);
    }

    public void publishEvent(EventPreparator preparator) {
        logger.info("Event: " + preparator.prepareEvent(AuthenticationUtil.getFullyAuthenticatedUser(), "", UUID.randomUUID().toString()));
    }
}
