// Stand-in for the host's equality helper.
package org.alfresco.util;

import java.util.Objects;

public class EqualsHelper {
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
