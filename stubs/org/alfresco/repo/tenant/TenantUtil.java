// Stand-in for the host's tenant helpers; there is one tenant, domain "".
package org.alfresco.repo.tenant;

import org.alfresco.repo.security.authentication.AuthenticationUtil;

public class TenantUtil {
    public interface TenantRunAsWork<R> {
        R doWork() throws Exception;
    }

    public static <R> R runAsDefaultTenant(TenantRunAsWork<R> work) {
        return AuthenticationUtil.runAs(work::doWork, AuthenticationUtil.getRunAsUser());
    }

    /**
     * tenantDomain is ignored here; the real helper runs the work within that tenant's domain.
     */
    public static <R> R runAsSystemTenant(TenantRunAsWork<R> work, String tenantDomain) {
        return AuthenticationUtil.runAsSystem(work::doWork);
    }
}
