/*
 * Static helpers; equals treats two nulls as equal and one null as unequal.
 */
package co.midalor.sdk.ui.util;

public class RaveUtils {
    /** Null-safe equals. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
