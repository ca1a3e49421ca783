package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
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
        fix(52.5027, 13.4002, 40, 2, 0);
        fix(52.5054, 13.4003, 54, 2, 10);
        assertEquals("54", MainActivity.txtGPSSpeedMeter.getText().toString());
        assertEquals("50", MainActivity.txtValidSpeedMeter.getText().toString());
        assertEquals("Hauptstraße", MainActivity.txtAddressName.getText().toString());
        assertTrue(MainActivity.isStarted);
    }
}
