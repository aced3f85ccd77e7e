/*
 * Launches an activity whose result goes to a given listener, and exposes the host activity.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;

public interface ActivityStarter {
    void startActivityForResult(Intent intent, OnActivityResultListener resultListener);

    Activity getActivity();
}
