/*
 * Checks the main screen's figures as fixes arrive. Each fix sets speed, bearing text, provider
 * marker and compass hand. Pairs of fixes add up the odometer, fuel, police distance and the day's
 * drive time. assertTrip reads the seven odometer digit views as one string, so a whole trip state
 * is compared in one call.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void fixShowsSpeedBearingProviderAndCompass() throws Exception {
        register();
        launch();
        // No provider marker until the first fix arrives.
        assertEquals(View.INVISIBLE, MainActivity.imgProvider.getVisibility());
        fix(52.5027, 13.4002, 72, 135, 0);
        assertEquals("72", text(MainActivity.txtGPSSpeedMeter));
        // The bearing shows as the float's own text, so 135 reads 135.0, and the hand turns by the
        // same degrees.
        assertEquals("135.0", text(MainActivity.txtBearing));
        assertEquals(View.VISIBLE, MainActivity.imgProvider.getVisibility());
        assertEquals(R.drawable.marker_blue_128, shadowOf(MainActivity.imgProvider.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, MainActivity.imgCompass.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.imgCompassHand.getVisibility());
        assertEquals(135f, MainActivity.imgCompassHand.getRotation(), 0);
        fix(52.5030, 13.4002, 0, 290.5f, 10);
        assertEquals("0", text(MainActivity.txtGPSSpeedMeter));
        assertEquals("290.5", text(MainActivity.txtBearing));
        assertEquals(290.5f, MainActivity.imgCompassHand.getRotation(), 0);
    }

    void assertTrip(String odometer, String fuel, String police, String driveTime) {
        TextView[] digits = {MainActivity.txtMileage1thNum, MainActivity.txtMileage2thNum, MainActivity.txtMileage3thNum,
                MainActivity.txtMileage4thNum, MainActivity.txtMileage5thNum, MainActivity.txtMileage6thNum, MainActivity.txtMileage7thNum};
        // Digits are joined left to right, so 22 km reads 0000022.
        String shown = "";
        for (TextView digit : digits)
            shown += text(digit);
        assertEquals(odometer, shown);
        assertEquals(fuel, text(MainActivity.txtFuelConsumption));
        assertEquals(police, text(MainActivity.txtPoliceDistance));
        assertEquals(driveTime, text(MainActivity.txtDrivingTime));
    }

    @Test
    public void tripFiguresFromFixes() throws Exception {
        register();
        launch();
        assertTrip("0000000", "0.0", "20.0", "00:00:00");
        // 0.1 degree of latitude is 11131.9 m by haversine.
        fix(52.50, 13.40, 108, 0, 0);
        fix(52.60, 13.40, 108, 0, 400);
        // Stopped: no distance, no drive time.
        fix(52.60, 13.40, 0, 0, 1000);
        fix(52.70, 13.40, 108, 0, 1400);
        // Two moving legs of 11131.9 m make 22.26 km, shown as 22; at 8 l per 100 km that is 1.78
        // l, shown as 1.8; the two 400 s legs give 800 s, or 00:13:20.
        assertTrip("0000022", "1.8", "17.7", "00:13:20");
        // 00:00:10 UTC of the next day: the day's drive time starts again.
        fix(52.80, 13.40, 108, 0, 54410);
        // 33.4 km and 2.67 l in all; the leg across midnight adds distance but no drive time.
        assertTrip("0000033", "2.7", "6.6", "00:00:00");
        fix(53.95, 13.40, 108, 0, 58710);
        // 1.15 degrees more is 128.0 km, making 161.4 km and 12.9 l; 58710 - 54410 = 4300 s is
        // 01:11:40.
        assertTrip("0000161", "12.9", "18.6", "01:11:40");
        // A second fix within the same second adds nothing.
        fix(53.95, 13.40, 108, 0, 58710.5);
        assertTrip("0000161", "12.9", "18.6", "01:11:40");
    }
}
