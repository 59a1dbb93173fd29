package com.jalvozo.xunyu.utils;

public class ArrayUtils {

    /**
     * Parses each entry, trimmed, as an int: "1, 2" gives {1, 2}.
     */
    public static int[] toIntArray(String[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Integer.parseInt(values[i].trim());
        }
        return result;
    }
}
