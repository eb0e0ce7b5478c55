// Stand-in for the host's schedule of a persisted action: its action and start time.
package org.alfresco.service.cmr.action.scheduled;

import java.util.Date;

import org.alfresco.service.cmr.action.Action;

public class ScheduledPersistedAction {
    private final Action action;
    private Date scheduleStart;

    public ScheduledPersistedAction(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public Date getScheduleStart() {
        return scheduleStart;
    }

    public void setScheduleStart(Date scheduleStart) {
        this.scheduleStart = scheduleStart;
    }
}
