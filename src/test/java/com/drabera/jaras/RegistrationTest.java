/*
 * Runs the registration screen end to end. form fills the unregistered app's form with values that
 * pass, and each test changes one field or condition, taps register and checks the result. A
 * refused entry shows a dialog, leaves the button enabled and sends nothing. An accepted one
 * disables the button, posts the device to the test server and opens the main screen, after which
 * a new start skips registration.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

public class RegistrationTest extends AppTestBase {

    /** Builds the activity the app started last, as the system would. */
    static <T extends Activity> ActivityController<T> next(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with the app's own intent, so any extras it set are
        // seen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Starts the unregistered app and types the form. */
    RegisterActivity form(String name, String nationalId) throws Exception {
        launch();
        RegisterActivity a = next(RegisterActivity.class).get();
        a.edtFullName.setText(name);
        a.edtNationalId.setText(nationalId);
        // Phone and plate get values that pass, so only the fields a test changes can cause a
        // refusal.
        a.edtPhone.setText("09121234567");
        EditText[] plate = {RegisterActivity.edtPlaque1thNumR, RegisterActivity.edtPlaque2thNumR, RegisterActivity.edtPlaqueCharR,
                RegisterActivity.edtPlaque4thNumR, RegisterActivity.edtPlaque5thNumR, RegisterActivity.edtPlaque6thNumR,
                RegisterActivity.edtPlaque7thNumR, RegisterActivity.edtPlaque8thNumR};
        for (int i = 0; i < 8; i++)
            plate[i].setText("12ب34567".substring(i, i + 1));
        return a;
    }

    @Test
    public void validFormRegistersAndOpensMain() throws Exception {
        RegisterActivity a = form("Ali Rezaei", "1234567891");
        RegisterActivity.btnRegister.performClick();
        assertFalse(RegisterActivity.btnRegister.isEnabled());
        // Waits until a screen is started; the server's stored device is checked only after that.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        JSONObject device = server.devices().get(0);
        assertEquals(IMEI, device.getString("Imei"));
        assertEquals("Ali Rezaei", device.getString("FullName"));
        assertEquals("1234567891", device.getString("NationalId"));
        assertEquals("09121234567", device.getString("Phone"));
        // The server gets the plate as one string, the eight fields joined in order.
        assertEquals("12ب34567", device.getString("Plaque"));
        next(MainActivity.class);
        assertTrue(a.isFinishing());

        // The next start opens the main screen at once.
        resetState();
        launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(MainActivity.isStarted);
    }

    /**
     * Each refusal must show its message, leave the button usable, start no screen and leave the
     * server's device list empty; idle lets the dialog appear first.
     */
    void assertRefused(String message) {
        RegisterActivity.btnRegister.performClick();
        idle();
        assertEquals(message, dialogMessage());
        assertTrue(RegisterActivity.btnRegister.isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.devices().isEmpty());
    }

    @Test
    public void invalidEntryOrMissingPermissionSendsNothing() throws Exception {
        RegisterActivity a = form("", "1234567891");
        assertRefused("لطفا نام و نام خانوادگی خود را وارد کنید");
        a.edtFullName.setText("Ali Rezaei");
        a.edtNationalId.setText("123456789");
        // A nine-digit national id is refused.
        assertRefused("کد ملی وارد شده نامعتبر است");
        a.edtNationalId.setText("1234567891");
        ShadowSettings.setCanDrawOverlays(false);
        // Every field is valid but the overlay permission is missing, so the form checks
        // permissions before sending.
        assertRefused("لطفا دسترسی های مورد نیاز برنامه را فعال کنید");
    }

    @Test
    public void formRulesHoldAtTheirEdges() throws Exception {
        RegisterActivity a = form("Alir", "");
        // Four characters of name are refused and five, below, pass; with the name fixed, the
        // empty national id is the next refusal.
        assertRefused("نام و نام خانوادگی وارد شده نامعتبر است");
        a.edtFullName.setText("Alire");
        assertRefused("لطفا کد ملی را وارد کنید");
        a.edtNationalId.setText("1234567891");
        a.edtPhone.setText("091212345");
        // Nine digits of phone and, next, fourteen are refused; thirteen passes, so the plate
        // check is reached.
        assertRefused("شماره همراه نامعتبر است");
        a.edtPhone.setText("09121234567890");
        assertRefused("شماره همراه نامعتبر است");
        a.edtPhone.setText("0912123456789");
        RegisterActivity.edtPlaque1thNumR.setText("0");
        // A plate with 0 as its first digit is refused, and so is one with no letter.
        assertRefused("پلاک نامعتبر است");
        RegisterActivity.edtPlaque1thNumR.setText("9");
        RegisterActivity.edtPlaqueCharR.setText("");
        assertRefused("پلاک نامعتبر است");
        RegisterActivity.edtPlaqueCharR.setText("ب");
        // A ten-digit phone also passes, so this registration goes through with the zeros.
        a.edtPhone.setText("0912123456");
        // Zero is a digit of a plate, except first in each of its numbers.
        for (EditText digit : new EditText[]{RegisterActivity.edtPlaque2thNumR, RegisterActivity.edtPlaque5thNumR,
                RegisterActivity.edtPlaque6thNumR, RegisterActivity.edtPlaque8thNumR})
            digit.setText("0");
        RegisterActivity.btnRegister.performClick();
        waitFor(() -> !server.devices().isEmpty());
        // The fields read 9, 0, ب, 3, 0, 0, 6, 0, so the plate sent is 90ب30060.
        assertEquals("90ب30060", server.devices().get(0).getString("Plaque"));
    }

    @Test
    public void refusedOrUnreachableServerKeepsTheForm() throws Exception {
        // Another device already holds this national id, so the server refuses the form's
        // registration.
        assertTrue(post(server.url() + "/api/RegisterDevice", new JSONObject().put("Imei", "other").put("NationalId", "1234567891"))
                .isSuccessful());
        RegisterActivity a = form("Ali Rezaei", "1234567891");
        String[] messages = {"اطلاعات ثبت نام توسط سرور پذیرفته نشد", "ارتباط با سرور برقرار نشد، لطفا دوباره تلاش کنید"};
        for (String message : messages) {
            RegisterActivity.btnRegister.performClick();
            assertFalse(RegisterActivity.btnRegister.isEnabled());
            waitFor(() -> RegisterActivity.btnRegister.isEnabled());
            assertEquals(message, dialogMessage());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(a.isFinishing());
            // The second pass runs with the server stopped, which gives the unreachable message.
            server.stop();
        }
        // Only the device posted at the start is on the server.
        assertEquals(1, server.devices().size());
    }
}
