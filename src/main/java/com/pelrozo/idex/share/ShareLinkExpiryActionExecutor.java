/*
 * A Spring-wired action executor: setShareService has to be called before any run, and the actions
 * it is given must be ShareLinkExpiryAction instances.
 */
package com.pelrozo.idex.share;

import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Removes a share when its expiry action runs
 */
public class ShareLinkExpiryActionExecutor extends ActionExecuterAbstractBase
{
    private ShareService shareService;

    public void setShareService(ShareService shareService)
    {
        this.shareService = shareService;
    }

    @Override
    protected void executeImpl(Action action, NodeRef actionedUponNodeRef)
    {
        // Any other Action type fails the cast with ClassCastException. The actioned-upon node is
        // not used.
        shareService.unshare(((ShareLinkExpiryAction) action).getSharedId());
    }
}
