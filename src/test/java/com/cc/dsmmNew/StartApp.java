/*
 * Starts one activity through Robolectric, either the launcher activity or one named by the system
 * property "activity". It then prints the visible text of its window and of the latest dialog if
 * that dialog is still showing. The print helper walks the view tree recursively and prints every
 * TextView with non-empty text. It carries a "(hidden) " marker down into everything under a view
 * that is not visible.
 */
package com.cc.dsmmNew;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as a launcher or `am start -n` would, and prints what the screen shows.
 * Not run by default: mvn -B -q test -Dtest=StartApp [-Dactivity=.MainActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty property, which is also the default, means the launcher intent is used.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // A leading dot is relative to the app's package: ".MainActivity" becomes
            // "<package>.MainActivity". Any other value is taken as a full class name.
            intent = new Intent().setComponent(new ComponentName(context.getPackageName(),
                    name.startsWith(".") ? context.getPackageName() + name : name));
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets start-up work posted to the main thread, such as dialogs, run before the screen is
        // printed.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Activity: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        // Only the most recent dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            // The marker is passed on to all children and builds up. A hidden view inside a hidden
            // parent prints as "(hidden) (hidden) ".
            indent = indent + "(hidden) ";
        }
        // Every TextView subclass is included, so buttons and edit fields with text are printed
        // too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children get the same indent as the parent, so the output lists views in tree order
            // without showing how deep they are.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
