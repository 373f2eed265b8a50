package org.b.a.d;

import java.io.InputStream;

/**
 * Stand-in for the source opener of an unidentified binary-format parser (not served by any registry).
 * It does no work: the stream is handed back as it is.
 */
public class e {
    public static InputStream a(InputStream in, int size) {
        return in;
    }
}
