/*
 * Holds one scheduled expiry of a shared link: the persisted action id, the shared id it will
 * remove, and its schedule. The executor named by getActionDefinitionName reads the shared id when
 * the action runs. The persister stores the other three fields as node properties and leaves the
 * schedule out.
 */
package com.pelrozo.idex.share;

import java.util.Date;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.scheduled.ScheduledPersistedAction;
import org.alfresco.service.namespace.QName;

public class ShareLinkExpiryAction implements Action
{
    /**
     * The bean id of the executor that runs this action
     */
    public static final String EXECUTOR_NAME = "shareLinkExpiryActionExecutor";

    private final String id;
    private final String sharedId;
    private final String description;
    private ScheduledPersistedAction schedule;

    public ShareLinkExpiryAction(String id, String sharedId, String description)
    {
        this.id = id;
        this.sharedId = sharedId;
        this.description = description;
    }

    /**
     * The shared id becomes the local name, so a link has one expiry action name, and the
     * persister reuses that local name as the node name.
     */
    public static QName createQName(String sharedId)
    {
        return QName.createQName(ShareModel.SHARE_MODEL_1_0_URI, sharedId);
    }

    public String getId()
    {
        return id;
    }

    public String getActionDefinitionName()
    {
        return EXECUTOR_NAME;
    }

    public String getSharedId()
    {
        return sharedId;
    }

    public String getDescription()
    {
        return description;
    }

    public ScheduledPersistedAction getSchedule()
    {
        return schedule;
    }

    public void setSchedule(ScheduledPersistedAction schedule)
    {
        this.schedule = schedule;
    }

    /**
     * Needs setSchedule first: with no schedule set, this throws NullPointerException.
     */
    public void setScheduleStart(Date scheduleStart)
    {
        schedule.setScheduleStart(scheduleStart);
    }
}
