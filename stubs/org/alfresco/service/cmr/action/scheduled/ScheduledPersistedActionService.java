// Stand-in for the host's scheduled action service: at its start time the action runs, as the system user,
// through the executor bean that its definition name names.
package org.alfresco.service.cmr.action.scheduled;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.Action;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ScheduledPersistedActionService implements ApplicationContextAware {
    private static final Log logger = LogFactory.getLog(ScheduledPersistedActionService.class);

    private final ScheduledExecutorService executor;
    private final Map<String, ScheduledPersistedAction> schedules = new HashMap<>();
    private final Map<String, ScheduledFuture<?>> futures = new HashMap<>();
    private ApplicationContext context;

    public ScheduledPersistedActionService(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    public ScheduledPersistedAction createSchedule(Action persistedAction) {
        return new ScheduledPersistedAction(persistedAction);
    }

    /**
     * Schedules live only in memory and fire once at their start time; the real service persists
     * them in the repository and can repeat them on an interval.
     */
    public synchronized void saveSchedule(ScheduledPersistedAction schedule) {
        deleteSchedule(schedule);
        Action action = schedule.getAction();
        long delay = schedule.getScheduleStart().getTime() - System.currentTimeMillis();
        schedules.put(action.getId(), schedule);
        futures.put(action.getId(), executor.schedule(() -> run(action), Math.max(delay, 0), TimeUnit.MILLISECONDS));
    }

    public synchronized void deleteSchedule(ScheduledPersistedAction schedule) {
        String id = schedule.getAction().getId();
        schedules.remove(id);
        ScheduledFuture<?> future = futures.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }

    public synchronized ScheduledPersistedAction getSchedule(Action persistedAction) {
        return schedules.get(persistedAction.getId());
    }

    private void run(Action action) {
        try {
            ActionExecuterAbstractBase executer = context.getBean(action.getActionDefinitionName(), ActionExecuterAbstractBase.class);
            AuthenticationUtil.runAsSystem(() -> {
                executer.execute(action, null);
                return null;
            });
        } catch (RuntimeException e) {
            logger.error("Scheduled action " + action.getId() + " failed", e);
        }
    }
}
