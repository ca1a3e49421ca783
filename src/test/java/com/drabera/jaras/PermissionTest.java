/*
 * Checks the permission buttons on the registration and settings screens. Each button's icon
 * colour follows the grants the shadows report once the screen comes back to the front. Each tap,
 * with its dialog confirmed, leads to either a runtime permission request or a system settings
 * screen. battery, storageManager and direct shadow calls set the grants, while icons and tap read
 * the outcome. Location access is asked for in steps, so the permission a tap asks for depends on
 * what is already granted.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

public class PermissionTest extends AppTestBase {

    /**
     * Permission names as plain strings, so they can be joined by spaces to match what tap
     * returns.
     */
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION", COARSE = "android.permission.ACCESS_COARSE_LOCATION",
            BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION", IMAGES = "android.permission.READ_MEDIA_IMAGES";

    void battery(boolean ignoring, boolean restricted) {
        // ignoring is the battery optimisation exemption and restricted is the background
        // restriction; the battery icon depends on both.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), ignoring);
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(restricted);
    }

    void storageManager(boolean allowed) {
        // MODE_ERRORED makes all-files access refused for this app and MODE_ALLOWED makes it
        // granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The screen's icons after it comes back to the front. */
    String icons(ActivityController<?> screen, ImageView... buttons) {
        // Pause then resume is what makes the screen look again at grants changed since the last
        // call.
        screen.pause().resume();
        StringBuilder names = new StringBuilder();
        for (ImageView button : buttons)
            names.append(app.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId())).append(' ');
        return names.toString().trim();
    }

    /** Taps a permission button and the button of the dialog it opens; returns the request or settings screen asked for. */
    static String tap(Activity screen, View button) {
        // The last request is kept so a new one can be told apart by identity: if the tap asked
        // for permissions, the shadow holds a different request object.
        ShadowActivity.PermissionsRequest before = shadowOf(screen).getLastRequestedPermission();
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Without a new request the tap must have started an activity, and its action names the
        // settings screen.
        return request != before ? String.join(" ", request.requestedPermissions) : started.getAction();
    }

    ActivityController<RegisterActivity> registration() throws Exception {
        // Launching unregistered makes the app open registration; settings, below, registers first
        // and goes through the main screen's settings button.
        launch();
        return RegistrationTest.next(RegisterActivity.class);
    }

    ActivityController<SettingActivity> settings() throws Exception {
        register();
        launch().get().btnSetting.performClick();
        return RegistrationTest.next(SettingActivity.class);
    }

    @Test
    public void registrationIconsFollowGrants() throws Exception {
        ActivityController<RegisterActivity> c = registration();
        RegisterActivity a = c.get();
        ImageView[] buttons = {a.btnLocationPermissionR, a.btnBatteryPermissionR, a.btnOverlayPermissionR};
        // With everything granted all three icons are blue.
        assertEquals("location_blue_256 battery_blue_256 layer_blue_256", icons(c, buttons));
        shadowOf(app).denyPermissions(BACKGROUND);
        ShadowSettings.setCanDrawOverlays(false);
        battery(true, true);
        // Without background location, location turns orange; an exemption under background
        // restriction makes battery orange; no overlay permission is red.
        assertEquals("location_orange_256 battery_orange_256 layer_red_256", icons(c, buttons));
        shadowOf(app).denyPermissions(FINE);
        battery(false, false);
        // Only coarse location left gives yellow, and no exemption gives a red battery.
        assertEquals("location_yellow_256 battery_red_256 layer_red_256", icons(c, buttons));
        shadowOf(app).denyPermissions(COARSE);
        assertEquals("location_red_256 battery_red_256 layer_red_256", icons(c, buttons));
    }

    @Test
    public void settingsIconsFollowGrants() throws Exception {
        ActivityController<SettingActivity> c = settings();
        SettingActivity s = c.get();
        ImageView[] buttons = {s.btnLocationPermission, s.btnBatteryPermission, s.btnOverlayPermission, s.btnMemoryAccess,
                s.btnInstallFromUnknownSource};
        storageManager(false);
        // All-files access refused shows sd red, and the unknown-sources icon is stop_red while
        // installs can't be requested.
        assertEquals("location_blue_256 battery_blue_256 layer_blue_256 sd_red_256 stop_red_256", icons(c, buttons));
        shadowOf(app).denyPermissions(BACKGROUND);
        ShadowSettings.setCanDrawOverlays(false);
        battery(true, true);
        storageManager(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Allowing all-files access turns sd green, and allowing package installs swaps the stop
        // icon for thumbs_blue.
        assertEquals("location_orange_256 battery_orange_256 layer_red_256 sd_green_256 thumbs_blue_256", icons(c, buttons));
        shadowOf(app).denyPermissions(FINE);
        battery(false, false);
        shadowOf(app).grantPermissions(IMAGES);
        // Granting image access as well turns sd blue.
        assertEquals("location_yellow_256 battery_red_256 layer_red_256 sd_blue_256 thumbs_blue_256", icons(c, buttons));
        shadowOf(app).denyPermissions(COARSE);
        assertEquals("location_red_256", icons(c, s.btnLocationPermission));
    }

    @Test
    public void registrationPromptsLeadToRequests() throws Exception {
        shadowOf(app).denyPermissions(BACKGROUND);
        ShadowSettings.setCanDrawOverlays(false);
        battery(false, false);
        RegisterActivity a = registration().get();
        // Fine and coarse are granted, so the location tap asks only for background location.
        assertEquals(BACKGROUND, tap(a, a.btnLocationPermissionR));
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", tap(a, a.btnBatteryPermissionR));
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", tap(a, a.btnOverlayPermissionR));
        shadowOf(app).denyPermissions(FINE, COARSE);
        // With fine and coarse gone, the same button asks for both of them together first.
        assertEquals(FINE + " " + COARSE, tap(a, a.btnLocationPermissionR));
    }

    @Test
    public void settingsPromptsLeadToRequests() throws Exception {
        ActivityController<SettingActivity> c = settings();
        SettingActivity s = c.get();
        shadowOf(app).denyPermissions(FINE, COARSE, BACKGROUND);
        ShadowSettings.setCanDrawOverlays(false);
        battery(false, false);
        storageManager(false);
        assertEquals(FINE + " " + COARSE, tap(s, s.btnLocationPermission));
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", tap(s, s.btnBatteryPermission));
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", tap(s, s.btnOverlayPermission));
        // While all-files access is refused the memory button opens its settings screen; once
        // allowed, it asks for image access instead.
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", tap(s, s.btnMemoryAccess));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", tap(s, s.btnInstallFromUnknownSource));
        storageManager(true);
        assertEquals(IMAGES, tap(s, s.btnMemoryAccess));
        shadowOf(app).grantPermissions(FINE);
        // With fine granted, the next location step is background location.
        assertEquals(BACKGROUND, tap(s, s.btnLocationPermission));
    }

    // With the battery exemption granted, the battery button opens MIUI's own power keeper there.
    @Test
    public void batteryButtonOpensMiuiPowerKeeper() throws Exception {
        RegisterActivity a = registration().get();
        a.btnBatteryPermissionR.performClick();
        // With the default manufacturer this tap starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ShadowBuild.setManufacturer("Xiaomi");
        a.btnBatteryPermissionR.performClick();
        // Only after the manufacturer is changed does the same tap open that power keeper screen.
        assertEquals("com.miui.powerkeeper.ui.HiddenAppsConfigActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // The bubble's dialogs reopen the main screen with a "launcher" extra that asks for that location access.
    @Test
    public void mainScreenOpenedFromBubbleDialogAsksForLocation() throws Exception {
        register();
        ActivityController<MainActivity> main = launch();
        shadowOf(app).denyPermissions(BACKGROUND);
        // newIntent delivers the launcher extra to the running screen as a reopen would, and
        // resume lets the screen act on it and show PermissionChecker.locationAlertDialog.
        main.pause().newIntent(new Intent(app, MainActivity.class).putExtra("launcher", "LocationAllTimeDialog")).resume();
        PermissionChecker.locationAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Background was the only location permission denied, so confirming asks for it alone.
        assertEquals(BACKGROUND, String.join(" ", shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));
    }
}
