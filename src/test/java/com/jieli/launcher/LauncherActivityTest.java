/*
 * Drives LauncherActivity's start-up checks with Robolectric shadows. If every permission is
 * granted and GPS is on, it starts WelcomeActivity and finishes. Otherwise it requests the missing
 * permissions or shows a CommonDialog tagged request_permission or notify_gps_dialog, which either
 * opens system settings or ends the app. answer plays the system's reply to the last request, and
 * dialog idles the main looper before looking up the fragment, so work posted there has run first.
 * Restarting the controller replays a return from settings, which makes the checks run again.
 */
package com.jieli.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.jieli.bluetoothplayer.WelcomeActivity;
import com.jieli.dialog.CommonDialog;
import com.jieli.dialog.Resources;
import com.zhongxinagda.bluetoothplayer.R;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Robolectric's application for the running test; permissions are granted and GPS is set
     * through its shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void gps(boolean on) {
        // Sets the GPS provider state that the activity reads through LocationManager.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void grantedAndGpsOnOpensWelcome() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        gps(true);

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // A null last request means nothing was asked, because everything was already granted.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Answers the last permission request as the system would, granting all but {@code denied}. */
    private static void answer(LauncherActivity activity, String denied) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all 0, which is PERMISSION_GRANTED, so only the denied entry is set.
        // The granted ones are also granted on the application shadow, so later permission checks
        // agree with the reply.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (request.requestedPermissions[i].equals(denied)) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs whatever the result handler posted, such as a dialog or the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog(LauncherActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        CommonDialog dialog = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Both the fragment and its underlying Dialog must be showing.
        assertTrue(dialog.isShowing() && dialog.getDialog().isShowing());
        return dialog.getView();
    }

    private String text(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Fails if the field is hidden, so every text read also proves the field is on screen.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    @Test
    public void grantedAfterAskingOpensWelcome() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gps(true);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Only storage was granted, so the request lists the four remaining permissions in this
        // order and does not ask for storage again.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Clears started activities so that the check below sees only what the answer triggered.
        shadowOf(activity).clearNextStartedActivities();
        answer(activity, null);

        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedShowsDialogWhoseSettingsOpensAppPageAndCancelFinishes() {
        gps(true);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        // Nothing was granted beforehand; the answer grants everything except fine location.
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity).clearNextStartedActivities();

        View dialog = dialog(activity, "request_permission");
        assertEquals(app.getString(R.string.dialog_notify), text(dialog, Resources.Id.tv_title));
        // The content is a fixed Chinese sentence with the app name inserted.
        assertEquals("为了能正常的使用软件，请允许获取定位信息操作路径为：设置>应用管理>" + app.getString(R.string.app_name) + ">权限",
                text(dialog, Resources.Id.tv_content));
        assertEquals(app.getString(R.string.dialog_notify_btn_no), text(dialog, Resources.Id.tv_left));
        assertEquals(app.getString(R.string.action_settings), text(dialog, Resources.Id.tv_right));

        // The right button opens this package's app details page in settings, and the activity
        // stays alive.
        dialog.findViewById(Resources.Id.tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(activity.isFinishing());

        // Back from the settings with the permission still denied: asked again, the dialog again.
        controller.pause().stop().restart().start().resume();
        // After the restart, only the permission that is still denied is requested, because answer
        // granted the others.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // The left button finishes the activity without starting anything.
        dialog(activity, "request_permission").findViewById(Resources.Id.tv_left).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Thrown by the security manager below in place of ending the JVM. */
    private static final class ExitRequested extends SecurityException {
        /**
         * The code that was passed to System.exit.
         */
        final int status;

        ExitRequested(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void gpsOffDialogOpensLocationSettingsAndItsCancelExits() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        gps(false);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();

        // GPS is off although every permission is granted, so the GPS dialog shows instead of the
        // welcome screen.
        View dialog = dialog(activity, "notify_gps_dialog");
        assertEquals(app.getString(R.string.open_gpg_tip), text(dialog, Resources.Id.tv_content));
        dialog.findViewById(Resources.Id.tv_right).performClick();
        ShadowActivity.IntentForResult location = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.intent.getAction());
        assertEquals(8118, location.requestCode);

        // Back with GPS still off: the dialog again; its cancel finishes and asks to end the process.
        controller.pause().stop().restart().start().resume();
        View again = dialog(activity, "notify_gps_dialog");
        shadowOf(activity).clearNextStartedActivities();
        // The empty checkPermission overrides let every other check pass, so installing this
        // manager does not disturb the test run, while checkExit turns System.exit into
        // ExitRequested so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitRequested(status);
            }
        });
        try {
            again.findViewById(Resources.Id.tv_left).performClick();
            // Reached only if the click returns normally. fail throws an AssertionError, which the
            // catch below does not catch.
            fail("System.exit was not called");
        } catch (ExitRequested exit) {
            assertEquals(0, exit.status);
        } finally {
            // Runs even when the test fails, so no security manager stays installed afterwards.
            System.setSecurityManager(null);
        }
        // Checked after the exit was intercepted, so the activity was finished before exit was
        // requested.
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
