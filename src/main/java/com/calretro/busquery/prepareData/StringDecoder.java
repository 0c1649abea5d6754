package com.calretro.busquery.prepareData;

/**
 * Hidden literals stay as written: decode hands back its argument unchanged.
 */
public class StringDecoder {

    public static String decode(String text) {
        return text;
    }
}
