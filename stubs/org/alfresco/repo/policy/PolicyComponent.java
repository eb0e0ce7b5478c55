// Stand-in for the host's policy component: keeps behaviours bound to classes and fires them.
package org.alfresco.repo.policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.QName;

public class PolicyComponent {
    private record Binding(QName policy, QName className, JavaBehaviour behaviour) {
    }

    private final List<Binding> bindings = new ArrayList<>();
    private DictionaryService dictionaryService;

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void bindClassBehaviour(QName policy, QName className, JavaBehaviour behaviour) {
        bindings.add(new Binding(policy, className, behaviour));
    }

    /**
     * The real component hands out policy delegates instead; this stub fires every matching
     * binding itself and consults no behaviour filter.
     */
    public void invoke(QName policy, QName type, Set<QName> aspects, Object... args) {
        for (Binding b : bindings) {
            if (b.policy.equals(policy) && (dictionaryService.isSubClass(type, b.className) || aspects.contains(b.className))) {
                AuthenticationUtil.runAs(() -> b.behaviour.invoke(args), AuthenticationUtil.getRunAsUser());
            }
        }
    }
}
