/*
 * Drives a started ForegroundService with location fixes and checks what it does with the speed
 * limit it looks up: a toast of speed, limit and road, and an alarm that plays after overspeeds in
 * a row. Each test starts from startService, which turns speed monitoring on before the service is
 * created. drive then feeds one fix and blocks until the service has made a fresh lookup and
 * marked its limit received, so the toast it returns belongs to that fix.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ForegroundServiceTest extends AppTestBase {

    ServiceController<ForegroundService> controller;
    ForegroundService service;

    @Before
    public void startService() {
        MainActivity.speedMonitoring = true;
        // create followed by startCommand runs the service as the system would start it, so it is
        // already handling fixes before the first test step.
        controller = Robolectric.buildService(ForegroundService.class,
                new Intent(app, ForegroundService.class).putExtra("inputExtra", "Monitoring")).create().startCommand(0, 1);
        service = controller.get();
    }

    /** A fix on the road at that latitude; waits for the service's own lookup and its toast. */
    String drive(double lat, double kmh, long seconds) {
        // Counting requests first lets the wait below tell this fix's lookup from an earlier one;
        // checking the flag alone could pass on the previous fix's result.
        int requests = nominatim.requests();
        fix(lat, 13.4, kmh, 0, seconds);
        waitFor(() -> nominatim.requests() > requests && service.isMaxSpeedReceived);
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void toastsLimitAndRoadAndAlarmsOnThirdOverspeed() {
        // The toast reads speed / limit km/h, then the road name on its own line; 72 km/h over the
        // 50 limit is the first of three overspeeds here.
        assertEquals("72 / 50 km/h\nHauptstraße", drive(52.502, 72, 0));
        drive(52.504, 90, 5);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals("108 / 50 km/h\nHauptstraße", drive(52.506, 108, 10));
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void alarmNeedsOverspeedsInARowAndMonitoringOn() {
        drive(52.502, 72, 0);
        drive(52.504, 72, 5);
        // 36 km/h is under the limit and breaks the run, so the next two make only two in a row;
        // the sixth fix would be the third, but monitoring is off by then.
        drive(52.506, 36, 10);
        drive(52.508, 72, 15);
        drive(52.510, 72, 20);
        MainActivity.speedMonitoring = false;
        drive(52.504, 72, 25);
        // Never started: a started alarm would have played to its end by now.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.mediaPlayer).getState());
    }

    @Test
    public void namelessWayShowsLimitOfItsType() {
        // The ? follows the limit when the way has no name, and the 100 is the limit of the way's
        // type.
        assertTrue(drive(52.622, 126, 0).startsWith("126 / 100 km/h ?\n"));
    }

    @Test
    public void stoppedServiceLooksNothingUp() {
        controller.destroy();
        fix(52.502, 13.4, 72, 0, 0);
        // A lookup would have cleared the flag while handling the fix.
        assertTrue(service.isMaxSpeedReceived);
    }
}
