/*
 * Follows the first start from the launcher intent through PermissionActivity. First comes the
 * privacy step, with its policy page and tick box. Then comes the permission step, refused once
 * and then granted in two requests. answer() plays the system's part: it reads the last request
 * the activity made and calls onRequestPermissionsResult with one result for every permission
 * asked. Once everything is granted, the test checks the stored flag, the data folder on external
 * storage and the start of MainActivity5, which is then built to see that it opens.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.privilia.android.chinadriving.main.MainActivity5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import replacement.server.ReplacementServer;

/**
 * The start path from the launcher: the privacy step, the permission step (refused, then granted), the database
 * set-up and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static int visibility(Activity activity, int id) {
        // Throws NullPointerException if the layout has no view with that id.
        return activity.findViewById(id).getVisibility();
    }

    /** The system's answer to the permission request the activity made last. */
    private static void answer(Activity activity, int result) {
        // Returns null, and so causes a NullPointerException below, if the activity has not asked
        // for anything yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted permissions are also given to the application, so checkSelfPermission calls
            // made inside the callback agree with the results passed to it.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void privacyThenPermissionsThenMainScreen() {
        // Keeps the server's base URL to compare with the address of the policy page.
        String server = ReplacementServer.start();
        // External storage is reported as mounted, so the data folder can be created on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(PermissionActivity.class, launch).setup().get();

        // The privacy step: its page opens from the link, and OK waits for the tick.
        assertEquals(View.VISIBLE, visibility(start, R.id.llPrivacy));
        assertEquals(View.GONE, visibility(start, R.id.llPermission));
        start.findViewById(R.id.tvPrivacy).performClick();
        Intent privacy = shadowOf(start).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ShowPrivacyActivity.class, privacy).setup().get();
        // The policy page is loaded from the server's base URL followed by the path and query
        // shown.
        assertEquals(server + "/policy/index.html?t=4",
                shadowOf((WebView) page.findViewById(R.id.wvPrivacy)).getLastLoadedUrl());
        // OK stays disabled until the privacy box is ticked.
        assertFalse(start.findViewById(R.id.btnOk).isEnabled());
        start.findViewById(R.id.cbxPrivacy).performClick();
        assertTrue(start.findViewById(R.id.btnOk).isEnabled());

        // The permission step.
        start.findViewById(R.id.btnOk).performClick();
        assertEquals(View.GONE, visibility(start, R.id.llPrivacy));
        assertEquals(View.VISIBLE, visibility(start, R.id.llPermission));
        TextView ok = start.findViewById(R.id.btnOk);
        assertEquals(start.getString(R.string.button_understand), ok.getText());
        // the step's blue text is not drawn on a blue button
        assertNotEquals(ok.getCurrentTextColor(), ok.getBackgroundTintList().getColorForState(ok.getDrawableState(), 0));

        // Refused: the dialog says what the app needs them for, and the step stays.
        start.findViewById(R.id.btnOk).performClick();
        // Every requested permission is denied.
        answer(start, PackageManager.PERMISSION_DENIED);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertTrue(shadowOf(refused).getMessage().toString().startsWith(start.getString(R.string.location_permission_denied_hint)));
        // A refusal leaves the activity open, so the button can ask again.
        assertFalse(start.isFinishing());

        // Granted: fine location first, then background location on its own (Android 11 refuses
        // the two asked for together); the database is set up and the main screen opens.
        start.findViewById(R.id.btnOk).performClick();
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        // The first request leaves out background location.
        assertFalse(Arrays.asList(asked).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        answer(start, PackageManager.PERMISSION_GRANTED);
        asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        // The second request asks for background location and nothing else.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(asked));
        answer(start, PackageManager.PERMISSION_GRANTED);
        // pref_is_aol_copid_for_android10 is set once both requests are granted.
        assertTrue(ChinaDrivingUtils.getBooleanPref(app, "pref_is_aol_copid_for_android10", false));
        // The set-up creates a data folder under the app's external files directory.
        assertTrue(new File(app.getExternalFilesDir(null), "data").isDirectory());
        // PermissionActivity finishes itself after starting the main screen.
        assertTrue(start.isFinishing());
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity5.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity5.class, main).setup();
        // Runs the work the main screen posts while it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
