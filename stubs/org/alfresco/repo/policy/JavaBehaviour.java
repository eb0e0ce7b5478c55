// Stand-in for the host's Java behaviour: calls the named method of an object by reflection.
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaBehaviour {
    private final Object instance;
    private final String method;

    public JavaBehaviour(Object instance, String method) {
        this.instance = instance;
        this.method = method;
    }

    /**
     * Matches by method name and argument count only, unlike the real class, which binds through
     * the policy interface.
     */
    public Object invoke(Object... args) throws Exception {
        for (Method m : instance.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(instance, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
