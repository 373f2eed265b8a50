package org.b.a;

/**
 * Stand-in for an entry's value of an unidentified binary-format parser (not served by any registry).
 * It does no work: it holds no parts.
 */
public class f {
    public b_2[] c() {
        return new b_2[0];
    }

    public static class b_2 {
        public Attribute a;
        public byte[] c;
    }

    public static class Attribute {
        public g.Name g() {
            return null;
        }
    }
}
