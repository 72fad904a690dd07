// Stand-in for the Zendesk SDK's StringUtils (not served by a registry).
package com.zendesk.util;

public final class StringUtils {
    public static boolean hasLength(String value) {
        return value != null && value.trim().length() > 0;
    }
}
