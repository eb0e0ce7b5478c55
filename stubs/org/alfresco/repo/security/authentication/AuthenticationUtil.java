// Stand-in for the host's authentication context: who is signed in, and as whom work runs.
package org.alfresco.repo.security.authentication;

public class AuthenticationUtil {
    public interface RunAsWork<R> {
        R doWork() throws Exception;
    }

    private static final ThreadLocal<String> FULL_USER = new ThreadLocal<>();
    private static final ThreadLocal<String> RUN_AS_USER = new ThreadLocal<>();

    public static String getSystemUserName() {
        return "System";
    }

    public static void setFullyAuthenticatedUser(String userName) {
        FULL_USER.set(userName);
        RUN_AS_USER.set(userName);
    }

    public static String getFullyAuthenticatedUser() {
        return FULL_USER.get();
    }

    public static String getRunAsUser() {
        return RUN_AS_USER.get();
    }

    public static <R> R runAs(RunAsWork<R> work, String userName) {
        String previous = RUN_AS_USER.get();
        RUN_AS_USER.set(userName);
        try {
            return work.doWork();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            RUN_AS_USER.set(previous);
        }
    }

    public static <R> R runAsSystem(RunAsWork<R> work) {
        return runAs(work, getSystemUserName());
    }
}
