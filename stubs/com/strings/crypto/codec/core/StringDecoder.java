package com.strings.crypto.codec.core;

/**
 * Stand-in for the string-hiding runtime that the app's hidden literals go through.
 * It decodes nothing: each hidden string is handed back unchanged.
 */
public class StringDecoder {
    public static String decode(String s) {
        return s;
    }
}
