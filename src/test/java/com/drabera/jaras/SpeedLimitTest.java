package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import stubs.NominatimStub;

public class SpeedLimitTest extends AppTestBase {

    /**
     * Must equal the exact colour the app gives an over-limit speed; any other shade fails every
     * colour check.
     */
    static final int RED = Color.parseColor("#de0a26"), WHITE = Color.WHITE;

    static String limit() {
        return MainActivity.txtValidSpeedMeter.getText().toString();
    }

    static int colour() {
        return MainActivity.txtGPSSpeedMeter.getCurrentTextColor();
    }

    @Test
    public void overspeedTurnsSpeedRedAndSoundsAlarmOnThirdInARow() throws Exception {
        register();
        launch();
        // Hauptstraße, limit 50.
        fix(52.5010, 13.4001, 54, 0, 0);
        // The first fix already shows the limit and turns red at 54 against 50, though no alarm
        // plays yet.
        assertEquals("50", limit());
        assertEquals(RED, colour());
        fix(52.5020, 13.4001, 54, 0, 10);
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        fix(52.5030, 13.4002, 54, 0, 20);
        // This is the third fix in a row over the limit: 54 − 50 = 4, under 10, so only the first
        // player sounds.
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertFalse(MainActivity.mediaPlayer2.isPlaying());
        fix(52.5040, 13.4002, 36, 0, 30);
        assertEquals(WHITE, colour());
        // 10 km/h or more over the limit, three times in a row: the hard alarm.
        fix(52.5050, 13.4003, 72, 0, 40);
        fix(52.5060, 13.4003, 72, 0, 50);
        assertFalse(MainActivity.mediaPlayer2.isPlaying());
        fix(52.5070, 13.4002, 72, 0, 60);
        // 72 − 50 = 22, at least 10 over, on the third such fix in a row.
        assertTrue(MainActivity.mediaPlayer2.isPlaying());
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertEquals(RED, colour());
        // Once a way; a new way with a limit re-arms it.
        fix(52.5080, 13.4001, 72, 0, 70);
        assertFalse(MainActivity.mediaPlayer2.isPlaying());
        fix(52.5162, 13.3997, 72, 0, 130);
        // Am Anger has limit 7, as the next test shows. The new way re-arms the hard alarm, which
        // plays on the first fix there because the fast streak carried on.
        assertTrue(MainActivity.mediaPlayer2.isPlaying());
    }

    @Test
    public void lookupOutageShowsBadResponseAndRecoversOnNextWay() throws Exception {
        register();
        launch();
        fix(52.5027, 13.4002, 54, 0, 0);
        assertEquals("50", limit());
        // Below 8 km/h no lookup starts.
        int requests = nominatim.requests();
        fix(52.5030, 13.4002, 7, 0, 10);
        assertEquals(requests, nominatim.requests());
        int port = URI.create(nominatim.url()).getPort();
        nominatim.stop();
        fix(52.5040, 13.4002, 54, 0, 20);
        assertEquals("Bad Response!", limit());
        assertEquals(WHITE, colour());
        nominatim = NominatimStub.start(port, new File("stubs/ways.tsv"));
        fix(52.5162, 13.3997, 54, 0, 100);
        assertEquals("7 !!", limit());
        assertEquals("Am Anger", MainActivity.txtAddressName.getText().toString());
    }

    // Nominatim answers a point with no road near it without a way id.
    @Test
    public void answersWithoutWayFromTheStartCountNoOverspeed() throws Exception {
        nominatim.stop();
        File noWays = File.createTempFile("ways", ".tsv");
        noWays.deleteOnExit();
        nominatim = NominatimStub.start(0, noWays);
        prefs().edit().putString("NominatimUrl", nominatim.url()).commit();
        register();
        launch();
        for (int i = 0; i < 3; i++)
            fix(52.5010 + i * 0.001, 13.4001, 54, 0, 10 * i);
        assertEquals("Bad Data!", limit());
        assertEquals(WHITE, colour());
        assertTrue(MainActivity.violationList.isEmpty());
    }

    @Test
    public void limitDerivedFromEachFormOfWayData() throws Exception {
        // One way after another as stubs/ways.tsv lists them, from 1001 to 1018.
        int hour = new Date().getHours();
        String[] expected = {"50", "7 !!", "7", "7 !", "30 !!", "30 !", "49", "50 !!", "50 !", "50 !!", "50 !!", "100 !",
                "Bad Data!", hour >= 22 || hour < 6 ? "60" : "100", "No Limit !!!", "No Limit !", "No Limit !!", "No Limit"};
        register();
        launch();
        int i = 0;
        for (String line : Files.readAllLines(new File("stubs/ways.tsv").toPath())) {
            if (line.startsWith("#"))
                continue;
            String[] way = line.split("\t");
            // The middle point of the way.
            String[] middle = way[4].split(" ")[1].split(",");
            fix(Double.parseDouble(middle[0]), Double.parseDouble(middle[1]), 54, 0, 80 * i);
            assertEquals(way[0], expected[i], limit());
            assertEquals(way[0], way[1], MainActivity.txtAddressName.getText().toString());
            i++;
        }
        // Fewer ways would end the loop early with every assert passed, so the count pins the file
        // to the 18 expected entries.
        assertEquals(18, i);
    }
}
