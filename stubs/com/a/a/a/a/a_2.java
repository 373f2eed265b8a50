package com.a.a.a.a;

/**
 * Stand-in for a second string-hiding runtime that the app's hidden literals go through.
 * It decodes nothing: each hidden string is handed back unchanged.
 */
public class a_2 {
    public static String a(String s) {
        return s;
    }
}
