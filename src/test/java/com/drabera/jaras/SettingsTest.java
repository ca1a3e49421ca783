/*
 * Tests the settings screen opened from the main screen's button. It shows the stored preferences
 * and, on apply, writes edits to the main screen and preferences. Out-of-range location update
 * values are refused, and a changed plate goes to the server before it is saved. A picked driver
 * photo is stored upright, and the alarm volume steps between fixed levels. open builds the screen
 * from the intent the main screen started, and storedPhotoSize decodes the stored photo to check
 * its size.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /** Starts the app and taps the main screen's settings button. */
    SettingActivity open() throws Exception {
        return open(launch().get());
    }

    /**
     * Opening from a given main screen lets a test return to settings without launching again.
     */
    static SettingActivity open(MainActivity main) {
        main.btnSetting.performClick();
        return RegistrationTest.next(SettingActivity.class).get();
    }

    String storedPhotoSize() {
        // DriverImage holds the photo as Base64 image bytes; decoding them gives the stored
        // bitmap's size.
        byte[] bytes = Base64.decode(prefs().getString("DriverImage", ""), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(EditText... fields) {
        StringBuilder s = new StringBuilder();
        for (EditText field : fields)
            s.append(field.getText()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void settingsShowAndApplyAcrossRestart() throws Exception {
        register();
        // A stored volume of 0.8 shows as progress 80, and the stored movement of 250 replaces its
        // default.
        prefs().edit().putFloat("AlertVolume", 0.8f).putInt("LocationUpdateMovement", 250).commit();
        SettingActivity s = open();
        assertEquals(80, s.pgbVolume.getProgress());
        assertEquals(R.drawable.volume_3_128, icon(s.imgVolume));
        assertTrue(s.chbSpeedMonitoring.isChecked());
        assertEquals(1, s.spnLicenceType.getSelectedItemPosition());
        // With nothing else stored the screen shows 8.0 and 1.0 fuel, 60 s and 30 degrees.
        assertEquals("8.0 1.0 60 250 30", text(s.edtDynamicFuelConsumption, s.edtStaticFuelConsumption,
                s.edtLocationUpdateTimeInterval, s.edtLocationUpdateMovement, s.edtLocationUpdateCourse));
        assertEquals("1 2 ب 3 4 5 6 7", text(s.edtPlaque1thNum, s.edtPlaque2thNum, s.edtPlaqueChar, s.edtPlaque4thNum,
                s.edtPlaque5thNum, s.edtPlaque6thNum, s.edtPlaque7thNum, s.edtPlaque8thNum));
        assertEquals(IMEI, s.txtDeviceIMEI.getText().toString());

        // One step down is 10, and the player starts so the new level is heard.
        s.btnVolumeDown.performClick();
        assertEquals(70, s.pgbVolume.getProgress());
        assertEquals(R.drawable.volume_2_128, icon(s.imgVolume));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mediaPlayer).getState());
        s.chbSpeedMonitoring.setChecked(false);
        s.spnLicenceType.setSelection(0);
        s.edtDynamicFuelConsumption.setText("9.5");
        s.edtStaticFuelConsumption.setText("0.5");
        // The edges of the accepted ranges.
        s.edtLocationUpdateTimeInterval.setText("300");
        s.edtLocationUpdateMovement.setText("50");
        s.edtLocationUpdateCourse.setText("45");
        // Apply updates the main screen's licence text before the main screen is resumed.
        s.btnApplySettings.performClick();
        assertEquals("Grade1", MainActivity.txtLicenceType.getText().toString());
        assertTrue(s.isFinishing());

        // Reopened, the screen reads back what apply stored.
        s = open();
        assertEquals(70, s.pgbVolume.getProgress());
        assertFalse(s.chbSpeedMonitoring.isChecked());
        assertEquals(0, s.spnLicenceType.getSelectedItemPosition());
        assertEquals("Grade1", MainActivity.txtLicenceType.getText().toString());
        assertEquals("9.5 0.5 300 50 45", text(s.edtDynamicFuelConsumption, s.edtStaticFuelConsumption,
                s.edtLocationUpdateTimeInterval, s.edtLocationUpdateMovement, s.edtLocationUpdateCourse));
    }

    @Test
    public void outOfRangeLocationUpdateKeepsOldValue() throws Exception {
        register();
        SettingActivity s = open();
        // Each value is just outside its range: 4 s, 501 m, 19 degrees; the other tests accept
        // 300, 250 and 50 m, 45 and 30 degrees.
        s.edtLocationUpdateTimeInterval.setText("4");
        s.edtLocationUpdateMovement.setText("501");
        s.edtLocationUpdateCourse.setText("19");
        s.btnApplySettings.performClick();
        assertTrue(ShadowToast.showedToast("مقدار زمان برای بروزرسانی لوکیشن نامعتبر است"));
        assertTrue(ShadowToast.showedToast("میزان جابجایی بروزرسانی لوکیشن نامعتبر است"));
        assertTrue(ShadowToast.showedToast("میزان چرخش برای بروزرسانی لوکیشن نامعتبر است"));
        // The refused values leave the main screen's statics at their defaults and write nothing
        // to preferences.
        assertEquals("60 200 30", MainActivity.minLocationUpdateTimeInterval + " " + MainActivity.minLocationUpdateMovement + " "
                + MainActivity.minLocationUpdateCourse);
        assertTrue(!prefs().contains("LocationUpdateTimeInterval") && !prefs().contains("LocationUpdateMovement")
                && !prefs().contains("LocationUpdateCourse"));
    }

    @Test
    public void changedPlateReachesServer() throws Exception {
        register();
        SettingActivity s = open();
        s.edtPlaque8thNum.setText("9");
        s.btnApplySettings.performClick();
        // The screen finishes after the server's reply, so the device record is there by then.
        waitFor(s::isFinishing);
        assertEquals("12ب34569", server.devices().get(0).getString("Plaque"));
        assertEquals("12ب34569", prefs().getString("Plaque", ""));
    }

    @Test
    public void pickedPhotoIsStoredUpright() throws Exception {
        register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The hint gives the shadow bitmap factory a 400x300 size when decoding that URI.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, 400, 300);
        MainActivity main = launch().get();
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real JPEG is written so ExifInterface can set its orientation tag.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera photo taken upright, then one taken with the camera turned.
        int[] orientations = {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90};
        // Stored at 500x375, so the 400x300 photo is scaled by 1.25; a rotate 90 tag swaps the
        // sides to 375x500.
        String[] stored = {"500x375", "375x500"};
        for (int i = 0; i < 2; i++) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientations[i]));
            exif.saveAttributes();
            byte[] jpeg = Files.readAllBytes(file.toPath());
            SettingActivity s = open(main);
            // The resolver serves this pass's bytes for the picked URI, so the screen reads the
            // orientation set above.
            shadowOf(s.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
            s.imgDriverPhoto.performClick();
            Intent pick = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The pick's result is delivered as a gallery would, with the photo's URI as data.
            shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            s.btnApplySettings.performClick();
            assertEquals(stored[i], storedPhotoSize());
        }
        // Opened again from the same main screen, settings shows the stored photo and keeps it.
        open(main).btnApplySettings.performClick();
        assertEquals("375x500", storedPhotoSize());
    }

    @Test
    public void volumeStepsThroughIconsAndStopsAtTheEnds() throws Exception {
        register();
        SettingActivity s = open();
        // From the default level one press up reaches 100.
        s.btnVolumeUp.performClick();
        assertEquals(100, s.pgbVolume.getProgress());
        StringBuilder icons = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            s.btnVolumeDown.performClick();
            icons.append(app.getResources().getResourceEntryName(icon(s.imgVolume)).replace("_128", " "));
        }
        // Levels 90 down to 0: 90 and 80 are volume_3, 70 to 50 volume_2, 40 to 20 volume_1, 10
        // volume_0, 0 volume_off; the eleventh press finds 0 and stays there.
        assertEquals("volume_3 volume_3 volume_2 volume_2 volume_2 volume_1 volume_1 volume_1 volume_0 volume_off volume_off ",
                icons.toString());
        assertEquals(0, s.pgbVolume.getProgress());
    }

    @Test
    public void plateTheServerCannotTakeIsNotSaved() throws Exception {
        register();
        SettingActivity s = open();
        // With the server stopped the plate change can't be sent, so a dialog shows, the screen
        // stays open and the registered plate stays stored.
        server.stop();
        s.edtPlaque8thNum.setText("9");
        s.btnApplySettings.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("تغییر پلاک در سرور ثبت نشد، لطفا دوباره تلاش کنید", RegistrationTest.dialogMessage());
        assertFalse(s.isFinishing());
        assertEquals("12ب34567", prefs().getString("Plaque", ""));
    }

    @Test
    public void shareSendsDeviceId() throws Exception {
        register();
        SettingActivity s = open();
        // The device id goes out as the text of a send intent.
        s.btnShareDeviceIMEI.performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(IMEI, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
