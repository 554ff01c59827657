package com.torrotia.data.raw;

/**
 * A names page whose names are not known: it holds none.
 */
public class Cities20 {
    /**
     * Both arrays stay empty, so this page adds no entries.
     */
    public static int[] offsets = {};
    public static String[] data = {};
}
