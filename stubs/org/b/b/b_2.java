package org.b.b;

/**
 * Stand-in for the text writer of an unidentified binary-format parser (not served by any registry).
 * It does no work: it writes nothing.
 */
public class b_2 {
    public b_2(StringBuilder out) {
    }
}
