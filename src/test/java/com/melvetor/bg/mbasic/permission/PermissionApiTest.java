/*
 * Drives the PermissionApi from ModuleApi against a Robolectric FragmentActivity. The request goes
 * out through the activity, and the test plays the user's answer back through
 * onRequestPermissionsResult. The callback must then get the caller's own request code, not the
 * code the activity saw. Each callback appends "code:granted:rationale" to answers, so the
 * assertions read the callbacks in the order they came.
 */
package com.melvetor.bg.mbasic.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission service asks the system through the activity and hands the user's answer, with
 * the caller's request code, to the callback; granted permissions are answered at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionApiTest {

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    private PermissionResultCallback record() {
        return (requestCode, isGranted, shouldShowRationale) ->
                answers.add(requestCode + ":" + isGranted + ":" + shouldShowRationale);
    }

    @Test
    public void requestDeliversTheUsersAnswer() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionApi api = ModuleApi.get(PermissionApi.class);
        assertFalse(api.checkPermission(activity, PermissionNames.LOCATION));

        api.requestPermission(activity, 50001, record(), PermissionNames.LOCATION);
        // The request code held here is the one the service used with the activity, and it is
        // passed back unchanged in the simulated result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PermissionNames.LOCATION, request.requestedPermissions);
        assertTrue(answers.isEmpty());

        // the user allows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionNames.LOCATION);
        // The results pair with the permissions array by index, one entry for each requested
        // permission.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, PermissionNames.LOCATION, granted);
        // Read as request code 50001, granted true, rationale false.
        assertEquals("50001:true:false", answers.get(0));
        assertTrue(api.checkPermission(activity, PermissionNames.LOCATION));

        // already granted: answered without asking again
        api.requestPermission(activity, 50002, record(), PermissionNames.LOCATION);
        // No new system request is made: because checkPermission now answers true, the callback
        // fires during the requestPermission call.
        assertEquals("50002:true:false", answers.get(1));
    }

    @Test
    public void denialIsReported() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionApi api = ModuleApi.get(PermissionApi.class);
        api.requestPermission(activity, 50003, record(), PermissionNames.DEFAULT_EXTRA_GROUP);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, PermissionNames.DEFAULT_EXTRA_GROUP, denied);
        // A denial gives exactly one callback.
        assertEquals(1, answers.size());
        // Only the code and the granted flag are checked. The rationale value after a denial is
        // left open.
        assertTrue(answers.get(0).startsWith("50003:false:"));
    }
}
