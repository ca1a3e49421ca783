/*
 * Robolectric tests of the app while its main screen is in the background: the floating bubble run
 * by OverlayService, its tap and drag handling, when the service is and isn't started, its
 * teardown, and the location-off prompt as a dialog and as an overlay. Each test first registers
 * through the base class and launches the main screen, then drives it with toBackground, touch and
 * location. Robolectric only records service starts, so toBackground takes the recorded intent and
 * runs the service through a ServiceController. Assertions read OverlayService's static views
 * directly.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class BackgroundTest extends AppTestBase {

    /**
     * A fragment of the location-off prompt, checked both in the main screen's dialog and in the
     * overlay dialog view.
     */
    static final String LOCATION_OFF = "لوکیشن شما خاموش است";

    /** Sends the main screen to the background and runs the service it starts, as the system does. */
    void toBackground(ActivityController<MainActivity> main) {
        main.pause().stop();
        // getNextStartedService consumes the recorded intent, so later checks in the same test
        // only see starts that happen after this one. startCommand passes flags 0 and start id 1.
        Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    /**
     * Coordinates are in the bubble view's own space. overlayView is only set once the service has
     * been created, so call this after toBackground.
     */
    static void touch(int action, float x, float y) {
        OverlayService.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    /**
     * GPS and network are switched together so the app sees location as fully off or fully on;
     * idle delivers the resulting provider change.
     */
    void location(boolean on) {
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        idle();
    }

    @Test
    public void bubbleShowsDriveAndTapBringsMainScreenBack() throws Exception {
        register();
        ActivityController<MainActivity> main = launch();
        fix(52.5027, 13.4002, 36, 2, 0);
        toBackground(main);
        // Still on the road whose limit the main screen showed, then on the next one.
        fix(52.5054, 13.4003, 54, 2, 10);
        assertEquals(View.VISIBLE, OverlayService.overlayView.getVisibility());
        assertEquals("54", OverlayService.txtOverlaySpeed.getText().toString());
        assertEquals("50", OverlayService.txtOverlayMaxSpeed.getText().toString());
        // 18 km/h is 5 m/s; the expected limit text is the one the stub's road data gives for this
        // second road.
        fix(52.5135, 13.3998, 18, 2, 20);
        assertEquals("18", OverlayService.txtOverlaySpeed.getText().toString());
        assertEquals("7!!", OverlayService.txtOverlayMaxSpeed.getText().toString());

        // Down and up at the same point with no move in between count as a tap and open the main
        // screen.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("OverlayView", opened.getStringExtra("launcher"));
        // Resuming the main screen with the bubble's intent is expected to stop the service.
        main.newIntent(opened).start().resume();
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // Robolectric places the windows at their x/y without gravity: the delete target sits 150 px
    // below the bubble, so dragging the bubble down 150 px drops it there.
    @Test
    public void bubbleDroppedOnDeleteTargetHides() throws Exception {
        register();
        toBackground(launch());
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, OverlayService.deleteOverlayView.getVisibility());
        touch(MotionEvent.ACTION_MOVE, 15, 160);
        touch(MotionEvent.ACTION_UP, 15, 160);
        assertEquals(View.GONE, OverlayService.overlayView.getVisibility());
        assertEquals(View.GONE, OverlayService.deleteOverlayView.getVisibility());
        // A drop on the delete target must not also count as a tap.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noBubbleWithoutMonitoringNorWhenLeaving() throws Exception {
        register();
        // commit writes synchronously, so the setting is already in place when launch reads the
        // preferences.
        prefs().edit().putBoolean("SpeedMonitoring", false).commit();
        ActivityController<MainActivity> main = launch();
        toBackground(main);
        fix(52.5054, 13.4003, 54, 2, 0);
        assertEquals(View.GONE, OverlayService.overlayView.getVisibility());
        // The earlier start was consumed by toBackground, so the null check below only covers the
        // pause of a finishing screen.
        main.start().resume();
        main.get().finish();
        main.pause();
        assertNull(shadowOf(app).getNextStartedService());
    }

    // From Android 14 the location-type service of the bubble cannot start without a location grant.
    @Test
    public void noBubbleServiceWithoutLocationGrant() throws Exception {
        register();
        // Revokes the grant the base class gave, before launch.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch().pause();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bubbleServiceStartedTwiceReleasesItsLockAndWindowsWhenStopped() throws Exception {
        register();
        launch().pause().stop();
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Taken after the first start command, so the check below shows the first start's lock is
        // released even after a second start.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        // The views are kept before destroy so each can still be checked after the service lets go
        // of them.
        View[] windows = {OverlayService.overlayView, OverlayService.deleteOverlayView, OverlayService.dialogOverlayView,
                OverlayService.dummyOverlayView};
        service.destroy();
        idle();
        assertFalse(lock.isHeld());
        // A null parent means the view was removed from its window.
        for (View window : windows)
            assertNull(window.getParent());
    }

    @Test
    public void locationOffAsksToTurnItOnUntilItIsOn() throws Exception {
        register();
        ActivityController<MainActivity> main = launch();
        location(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(LOCATION_OFF));
        main.pause().resume();
        // Pause and resume keep the same dialog instead of stacking a second one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        location(true);
        assertFalse(dialog.isShowing());

        location(false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is expected to open the system location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Location is turned back on so the next switch-off, in the background, is a fresh change.
        location(true);

        toBackground(main);
        location(false);
        // In the background the prompt shows in the overlay dialog view rather than as an
        // AlertDialog.
        assertEquals(View.VISIBLE, OverlayService.dialogOverlayView.getVisibility());
        TextView text = OverlayService.dialogOverlayView.findViewById(R.id.txtDialogText);
        assertTrue(text.getText().toString().contains(LOCATION_OFF));
        location(true);
        assertEquals(View.GONE, OverlayService.dialogOverlayView.getVisibility());
    }
}
