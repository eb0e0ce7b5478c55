// Stand-in for the host's action: an id and the name of the executor bean that runs it.
package org.alfresco.service.cmr.action;

public interface Action {
    String getId();

    String getActionDefinitionName();
}
