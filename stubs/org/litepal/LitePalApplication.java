package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for LitePal's application class (the LitePal ORM is not served by any registry).
 * It records the Context in onCreate; LitePal opens its database through it.
 */
public class LitePalApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        // Null before onCreate here; LitePal's version throws instead.
        return context;
    }
}
