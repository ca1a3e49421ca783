/*
 * Starts the app the way a launcher does and checks where it lands. With nothing registered it
 * opens the registration screen. Otherwise the main screen stays in front, shows speed, limit and
 * road from fixes, and applies settings saved in preferences before a restart.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void unregisteredStartOpensRegistration() throws Exception {
        launch();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registeredStartShowsDrive() throws Exception {
        register();
        launch();
        // Null means no other screen was started, so the main screen kept the front instead of
        // handing over to registration.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Two fixes 10 s apart; the second's 54 km/h is what the speedometer shows, and the limit
        // and road come from the road lookup for that position.
        fix(52.5027, 13.4002, 40, 2, 0);
        fix(52.5054, 13.4003, 54, 2, 10);
        assertEquals("54", MainActivity.txtGPSSpeedMeter.getText().toString());
        assertEquals("50", MainActivity.txtValidSpeedMeter.getText().toString());
        assertEquals("Hauptstraße", MainActivity.txtAddressName.getText().toString());
        assertTrue(MainActivity.isStarted);
    }

    @Test
    public void savedSettingsInForceAfterRestart() throws Exception {
        register();
        launch().pause().stop().destroy();
        // As SettingActivity saves them.
        prefs().edit().putFloat("AlertVolume", 0.4f).putInt("LicenceType", 0).putFloat("FuelConsumption", 12.5f)
                .putInt("LocationUpdateTimeInterval", 50).putInt("LocationUpdateMovement", 2000).putInt("LocationUpdateCourse", 90).commit();
        launch();
        // Licence type 0 shows as Grade1, and the saved volume reaches the alarm player.
        assertEquals("Grade1", MainActivity.txtLicenceType.getText().toString());
        assertEquals(0.4f, shadowOf(MainActivity.mediaPlayer).getLeftVolume(), 0);
        fix(52.500, 13.40, 108, 0, 0);
        // With the default thresholds (200 m, 30 degrees, 60 s) these would be recorded in turn; with these only the last.
        fix(52.510, 13.40, 108, 0, 37);
        fix(52.512, 13.40, 108, 60, 44);
        fix(52.514, 13.40, 108, 60, 52);
        assertEquals(2, MainActivity.locationList.size());
        assertEquals(52.514, MainActivity.locationList.get(1).Latitude, 0);
        // 1557 m at 12.5 l per 100 km.
        assertEquals("0.2", MainActivity.txtFuelConsumption.getText().toString());
    }
}
