package com.calretro.busquery.apiai;

public class DBBusInfoToApiAi {

    /**
     * Keeps only letters and digits, so stop names compare without punctuation and spaces.
     */
    public static String removeSpecialChar(String str) {
        return str.replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
