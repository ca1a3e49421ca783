package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import stubs.AppServerStub;

public class UploadTest extends AppTestBase {

    static final LocationEntity.ProcessType DONE = LocationEntity.ProcessType.ProcessFinished;

    List<JSONObject> sent(boolean heartBeat, boolean violation) {
        List<JSONObject> list = new ArrayList<>();
        // optBoolean gives false for a missing flag, so a body without IsHeartBeat or IsViolation
        // counts as a plain position.
        for (JSONObject o : server.locations())
            if (o.optBoolean("IsHeartBeat") == heartBeat && o.optBoolean("IsViolation") == violation)
                list.add(o);
        // Uploads run in parallel, so the record is put in fix order.
        list.sort(Comparator.comparingLong(o -> o.optLong("LocationTime")));
        return list;
    }

    void allSent() {
        // Holds at once for empty lists, since allMatch over no elements is true.
        waitFor(() -> MainActivity.locationList.stream().allMatch(l -> l.processState == DONE)
                && MainActivity.violationList.stream().allMatch(l -> l.processState == DONE));
    }

    /**
     * Latitude may differ by 1e-9 and speed by 1e-3, but the time must be exact: a fix at 80 s
     * must carry START + 80000.
     */
    void assertSent(JSONObject o, double lat, double kmh, long seconds) throws Exception {
        assertEquals(lat, o.getDouble("Latitude"), 1e-9);
        assertEquals(13.4002, o.getDouble("Longitude"), 1e-9);
        assertEquals(kmh, o.getDouble("Speed"), 1e-3);
        assertEquals(START + seconds * 1000, o.getLong("LocationTime"));
    }

    @Test
    public void driveUploadsRecordedPositionsOnce() throws Exception {
        register();
        launch();
        fix(52.5010, 13.4002, 36, 2, 0);
        fix(52.5020, 13.4002, 36, 2, 10);
        fix(52.5030, 13.4002, 36, 2, 20);
        fix(52.5035, 13.4002, 36, 2, 80);
        allSent();
        // One more fix after everything is sent checks that no record is uploaded a second time.
        fix(52.5040, 13.4002, 36, 2, 90);
        allSent();
        List<JSONObject> sent = sent(false, false);
        // Only the fixes at 0, 20 and 80 s became records; those at 10 and 90 s did not.
        assertEquals(3, sent.size());
        assertSent(sent.get(0), 52.5010, 36, 0);
        assertSent(sent.get(1), 52.5030, 36, 20);
        assertSent(sent.get(2), 52.5035, 36, 80);
    }

    @Test
    public void lastLocationIsSentAtTheInterval() throws Exception {
        prefs().edit().putInt("LocationUpdateTimeInterval", 1).commit();
        register();
        launch();
        fix(52.5010, 13.4002, 36, 2, 0);
        fix(52.5020, 13.4002, 36, 2, 10);
        fix(52.5030, 13.4002, 54, 2, 20);
        assertEquals(3, MainActivity.locationList.size());
        // At least two heartbeats with the last fix's latitude show it is sent again and again.
        waitFor(() -> sent(true, false).stream().filter(o -> o.optDouble("Latitude") == 52.5030).count() >= 2);
        // The latest heartbeat repeats the last fix as recorded, 54 km/h at 20 s, not a fresh
        // time.
        assertSent(sent(true, false).get(sent(true, false).size() - 1), 52.5030, 54, 20);
    }

    @Test
    public void positionsWaitWhileServerIsDown() throws Exception {
        register();
        launch();
        fix(52.5010, 13.4002, 36, 2, 0);
        allSent();
        String url = server.url();
        server.stop();
        fix(52.5035, 13.4002, 36, 2, 30);
        // The 30 s fix becomes record 1, and its failed upload leaves it waiting to retry.
        waitFor(() -> MainActivity.locationList.get(1).processState == LocationEntity.ProcessType.RetryProcess);
        fix(52.5036, 13.4002, 36, 2, 40);
        waitFor(() -> MainActivity.locationList.get(1).processState == LocationEntity.ProcessType.RetryProcess);
        // Back on the same port; the stand-in keeps registrations in memory only.
        server = AppServerStub.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), new File("stubs/appserver"));
        register();
        fix(52.5037, 13.4002, 36, 2, 50);
        allSent();
        assertEquals(2, MainActivity.locationList.size());
        assertEquals(1, server.locations().size());
        assertSent(server.locations().get(0), 52.5035, 36, 30);
    }

    @Test
    public void thirdOverspeedsUploadViolations() throws Exception {
        register();
        launch();
        for (int i = 0; i < 7; i++)
            fix(52.5010 + i * 0.001, 13.4002, 72, 2, i * 5);
        allSent();
        List<JSONObject> sent = sent(false, true);
        // Seven fixes at 72 on limit 50 produce a violation on every third fix of the streak: i =
        // 2 (10 s, 52.5030) and i = 5 (25 s, 52.5060).
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            JSONObject o = sent.get(i);
            assertSent(o, 52.5030 + i * 0.003, 72, 10 + i * 15);
            assertEquals("violation", o.getString("Alarm"));
            assertEquals("Hauptstraße", o.getString("StreetName"));
            assertEquals(50, o.getDouble("StreetMaxSpeed"), 0);
            assertEquals("50", o.getString("StreetMaxSpeedSource"));
            assertEquals(OSMGetAddress.SpeedSourceType.EXPLICIT_MAXSPEED.ordinal(), o.getInt("StreetMaxSpeedSourceType"));
            assertTrue(o.getBoolean("IsHardViolation"));
        }
    }

    @Test
    public void chargerForcesOneRecord() throws Exception {
        register();
        launch();
        fix(52.5010, 13.4002, 0, 0, 0);
        fix(52.5011, 13.4002, 0, 0, 10);
        assertEquals(1, MainActivity.locationList.size());
        // A change of charger state makes the next fix a record once: the 20 s fix is recorded,
        // the 30 s fix is not, and after unplugging the 40 s fix is.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        fix(52.5012, 13.4002, 0, 0, 20);
        assertEquals(2, MainActivity.locationList.size());
        fix(52.5013, 13.4002, 0, 0, 30);
        assertEquals(2, MainActivity.locationList.size());
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        fix(52.5014, 13.4002, 0, 0, 40);
        assertEquals(3, MainActivity.locationList.size());
        assertEquals(52.5014, MainActivity.locationList.get(2).Latitude, 0);
    }

    @Test
    public void settingsCourseAndStoppingTriggerRecords() throws Exception {
        prefs().edit().putInt("LocationUpdateMovement", 100).putInt("LocationUpdateCourse", 20).commit();
        register();
        launch();
        fix(52.5010, 13.4002, 36, 2, 0);
        fix(52.5011, 13.4002, 36, 2, 10);
        fix(52.5020, 13.4002, 36, 2, 20); // 111 m
        fix(52.5021, 13.4002, 36, 27, 30); // turn of 25 degrees
        // A 63° turn, but at 9 km/h, under 15, so it is not recorded.
        fix(52.5022, 13.4002, 9, 90, 40); // turn below 15 km/h
        fix(52.5023, 13.4002, 0, 90, 50); // Stopping
        fix(52.5024, 13.4002, 0, 90, 60);
        // Double.toString drops trailing zeros, so 52.5010 prints as 52.501.
        assertEquals("[52.501, 52.502, 52.5021, 52.5023]",
                MainActivity.locationList.stream().map(l -> l.Latitude).collect(Collectors.toList()).toString());
    }

    @Test
    public void violationStreakCrossesWaysAndResets() throws Exception {
        register();
        launch();
        fix(52.5080, 13.4002, 72, 2, 0);
        fix(52.5095, 13.4002, 72, 2, 5);
        // Two fast fixes on Hauptstraße and this one on another way make three, and the violation
        // takes this fix's way.
        fix(52.5130, 13.4002, 72, 2, 10); // third on a new way
        // At 9 km/h, under 12, the streak ends, so the two fast fixes after it count only two and
        // make no violation.
        fix(52.5140, 13.4002, 9, 2, 15); // below 12 km/h: streak over
        fix(52.5150, 13.4002, 72, 2, 20);
        fix(52.5160, 13.4002, 72, 2, 25);
        assertEquals(1, MainActivity.violationList.size());
        allSent();
        List<JSONObject> sent = sent(false, true);
        assertEquals(1, sent.size());
        assertEquals(52.5130, sent.get(0).getDouble("Latitude"), 1e-9);
        assertEquals("Am Anger", sent.get(0).getString("StreetName"));
        assertEquals(7, sent.get(0).getDouble("StreetMaxSpeed"), 0);
        assertEquals("living_street", sent.get(0).getString("StreetMaxSpeedSource"));
        assertEquals(OSMGetAddress.SpeedSourceType.ROADTYPE.ordinal(), sent.get(0).getInt("StreetMaxSpeedSourceType"));
    }
}
