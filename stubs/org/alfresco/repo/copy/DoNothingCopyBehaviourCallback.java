// Stand-in for the host's callback that copies nothing of a class.
package org.alfresco.repo.copy;

public class DoNothingCopyBehaviourCallback implements CopyBehaviourCallback {
    private static final DoNothingCopyBehaviourCallback INSTANCE = new DoNothingCopyBehaviourCallback();

    public static CopyBehaviourCallback getInstance() {
        return INSTANCE;
    }
}
