package org.b.a;

/**
 * Stand-in for an entry of an unidentified binary-format parser (not served by any registry).
 * It does no work: the parser makes no entries, and an entry holds nothing.
 */
public class g {
    public Name c() {
        return null;
    }

    public f d() {
        return null;
    }

    public static class Name {
        public String c() {
            return null;
        }
    }
}
