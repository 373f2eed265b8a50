package bootstrap;

import android.content.Context;

/**
 * Stand-in for an app-protection runtime's start-up (not served by any registry).
 * It does no work.
 */
public class DataMap {
    public static void setup(Context context, String key) {
    }
}
