package b.a;

import org.b.b.b_2;

/**
 * Stand-in for the decoder of an unidentified binary-format parser (not served by any registry).
 * It does no work: it decodes nothing and writes nothing.
 */
public class a_2 {
    public a_2(byte[] data) {
    }

    public void a(b_2 writer) {
    }
}
