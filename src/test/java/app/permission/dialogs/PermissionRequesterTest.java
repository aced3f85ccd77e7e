/*
 * Drives PermissionRequester on a real FragmentActivity with the app theme. The requester's
 * callback records only whether permission was granted. The first test shows the blocking notice,
 * clicks its button and reads the request from the shadow activity. It then grants the permissions
 * and delivers the result by hand. The second test shows the confirm dialog twice, pressing the
 * negative button and then the positive one.
 */
package app.permission.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.melvetor.bg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config6.AppContext;

/**
 * The phone-state permission step of the start (SplashActivity): the blocking notice can't be
 * dismissed with back, its button asks for the permissions and the answer reaches the start's
 * callback; the confirm dialog either closes the screen or opens the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionRequesterTest {
    private FragmentActivity activity;
    /**
     * One entry per callback call: the granted flag only.
     */
    private final List<Boolean> results = new ArrayList<>();
    private PermissionRequester requester;

    @Before
    public void setUp() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // the start's screens use the app's AppCompat theme
        controller.get().setTheme(R.style.AppTheme);
        // setup takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = controller.setup().get();
        AppContext.setApplication(activity.getApplication());
        // The callback ignores the request code and rationale flag and keeps only granted.
        requester = new PermissionRequester(activity, (requestCode, granted, showRationale) -> results.add(granted));
    }

    @Test
    public void noticeButtonAsksForPhoneStateAndAnswerReachesStart() {
        requester.showBlockingDialog(activity);
        // The dialog most recently shown, which here is the blocking notice.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Back is pressed on the dialog itself; it must stay showing.
        notice.onBackPressed();
        assertTrue(notice.isShowing());

        notice.findViewById(R.id.dialog_init_permission_confirm).performClick();
        // Runs the work the click posted to the main looper: the dismiss and the permission
        // request.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(notice.isShowing());
        // Null if no request was made, in which case reading its fields throws and the test fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        // Granted at application level, so the later hasPermission check sees it as held.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not answer a permission request by itself, so the result is passed to
        // the activity here, all granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one answer, and it is granted.
        assertEquals(Arrays.asList(true), results);
        assertTrue(requester.hasPermission(activity));
    }

    @Test
    public void confirmDialogOpensSettingsOrClosesScreen() {
        // An array so the lambda can set the flag.
        boolean[] told = {false};
        requester.showConfirmDialog(activity, () -> told[0] = true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button opens the app's details settings and runs the given callback.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(told[0]);
        // The settings path leaves the screen open.
        assertFalse(activity.isFinishing());

        // Passing null checks that the positive button works with no callback given.
        requester.showConfirmDialog(activity, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
