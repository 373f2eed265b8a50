package org.b.a;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the document of an unidentified binary-format parser (not served by any registry).
 * It does no work: it parses nothing and holds no entries.
 */
public class j {
    public final Entries h = new Entries();

    public j(InputStream in) {
    }

    public static class Entries {
        public List<g> a() {
            return new ArrayList<g>();
        }
    }
}
