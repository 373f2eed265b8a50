package hook;

import android.app.Activity;

/**
 * Stand-in for an app-protection runtime's activity hook (not served by any registry).
 * It does no work.
 */
public class ActivityHook {
    public static void attach(Activity activity, String key) {
    }

    public static void beforeCreate(Activity activity, String key) {
    }
}
