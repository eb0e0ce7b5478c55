// Stand-in for the host's copy behaviour callback.
package org.alfresco.repo.copy;

public interface CopyBehaviourCallback {
}
