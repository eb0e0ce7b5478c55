// Stand-in for the host's base of action executors.
package org.alfresco.repo.action.executer;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.NodeRef;

public abstract class ActionExecuterAbstractBase {
    public void execute(Action action, NodeRef actionedUponNodeRef) {
        // Alfresco's base checks the action's mandatory parameters before calling executeImpl;
        // this stub calls executeImpl straight away.
        executeImpl(action, actionedUponNodeRef);
    }

    protected abstract void executeImpl(Action action, NodeRef actionedUponNodeRef);
}
