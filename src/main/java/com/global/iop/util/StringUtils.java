package com.global.iop.util;

public class StringUtils {

    /**
     * null and "" are empty.
     */
    public static boolean isEmpty(final String value) {
        return value == null || value.length() == 0;
    }
}
