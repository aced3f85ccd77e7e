/*
 * Holds a process-wide weak reference to the most recently set Activity without keeping it alive.
 */
package app.flutter.views;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {

    public static WeakReference<Activity>  activity;

    public static Activity getActivity() {
        WeakReference<Activity> reference = activity;
        if (reference != null) {
            // Returns null once the Activity has been garbage collected.
            return reference.get();
        }
        return null;
    }

    public static void setActivity(Activity current) {
        activity = new WeakReference<>(current);
    }
}
