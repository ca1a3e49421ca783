// Stand-in for the device that hosts the app: runs it in Robolectric from the manifest's launcher activity, with the server stand-ins on this machine, and feeds it a route's GPS fixes.
package com.drabera.jaras;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import stubs.AppServerStub;
import stubs.NominatimStub;

/** Not a test: the start command of the README runs it with -Dtest=AppRun -Droute=FILE. */
@RunWith(AppRun.Host.class)
public class AppRun {

    public static class Host extends RobolectricTestRunner {
        static {
            // Robolectric draws a screen only where its native graphics library exists.
            if (System.getProperty("os.arch").matches("amd64|x86_64"))
                System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NominatimStub nominatim = NominatimStub.start(0, new File("stubs/ways.tsv"));
        AppServerStub server = AppServerStub.start(0, new File("stubs/appserver"));
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NominatimUrl", nominatim.url())
                    .putString("AppServerUrl", server.url()).commit();
            setUpDevice();

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(RegisterActivity.class.getName()))
                main = register(next);

            long start = Instant.now().toEpochMilli();
            long lastSeconds = 0;
            for (String line : Files.readAllLines(new File(System.getProperty("route", "stubs/route.csv")).toPath())) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split(",");
                long seconds = Long.parseLong(f[4].trim());
                // The clock moves at least one second per fix, even when the route repeats or goes
                // back in time. Fix times and the clock can then drift apart, unlike on a device
                // whose clock runs in real time.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(Math.max(1, seconds - lastSeconds)));
                lastSeconds = seconds;
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(f[0]));
                location.setLongitude(Double.parseDouble(f[1]));
                location.setSpeed(Float.parseFloat(f[2]) / 3.6f);
                location.setBearing(Float.parseFloat(f[3]));
                // Every fix reports an accuracy of 5 m, where a real receiver's accuracy varies
                // from fix to fix.
                location.setAccuracy(5);
                location.setTime(start + seconds * 1000);
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
                settle();
                boolean red = ((TextView) main.findViewById(R.id.txtGPSSpeedMeter)).getCurrentTextColor() == Color.parseColor("#de0a26");
                System.out.println("fix " + line.trim() + " -> speed " + text(main, R.id.txtGPSSpeedMeter) + (red ? " (red: over the limit)" : "")
                        + " | limit " + text(main, R.id.txtValidSpeedMeter) + " | road " + text(main, R.id.txtAddressName)
                        + " | odometer " + text(main, R.id.txtMileage1thNum, R.id.txtMileage2thNum, R.id.txtMileage3thNum,
                        R.id.txtMileage4thNum, R.id.txtMileage5thNum, R.id.txtMileage6thNum, R.id.txtMileage7thNum)
                        + " km | fuel " + text(main, R.id.txtFuelConsumption) + " l | police " + text(main, R.id.txtPoliceDistance)
                        + " km | drive time " + text(main, R.id.txtDrivingTime));
            }
            if (System.getProperty("robolectric.graphicsMode", "").equals("NATIVE"))
                savePicture(main, new File("target/main-screen.png"));
            else
                System.out.println("no picture: Robolectric cannot draw on " + System.getProperty("os.arch"));
        } finally {
            if (MainActivity.sendLastLocationTimer != null)
                MainActivity.sendLastLocationTimer.cancel();
            nominatim.stop();
            server.stop();
        }
    }

    /** What the device gives the app: the user's permission grants, its id, storage, battery state and sounds. */
    void setUpDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        File storage = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a01d2e4b678");
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The battery stays at 90% and discharging for the whole run, unlike a real device's.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 90);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Each sound gets a length of 300 ms and no preparation delay instead of the length of its
        // file.
        for (int sound : new int[]{R.raw.soft_alarm, R.raw.hard_alarm, R.raw.simple_beep, R.raw.beep_alarm})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Types stubs/registration.properties into the registration screen and returns the main screen it opens. */
    Activity register(Intent intent) throws Exception {
        Properties values = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream("stubs/registration.properties"), StandardCharsets.UTF_8)) {
            values.load(reader);
        }
        Activity form = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        String[][] fields = {{"FullName", "edtFullName"}, {"NationalId", "edtNationalId"}, {"Phone", "edtPhone"},
                {"Plaque1", "edtPlaque1thNumR"}, {"Plaque2", "edtPlaque2thNumR"}, {"PlaqueChar", "edtPlaqueCharR"},
                {"Plaque4", "edtPlaque4thNumR"}, {"Plaque5", "edtPlaque5thNumR"}, {"Plaque6", "edtPlaque6thNumR"},
                {"Plaque7", "edtPlaque7thNumR"}, {"Plaque8", "edtPlaque8thNumR"}};
        for (String[] field : fields)
            ((EditText) form.findViewById(R.id.class.getField(field[1]).getInt(null))).setText(values.getProperty(field[0]));
        form.findViewById(R.id.btnRegister).performClick();
        for (int i = 0; i < 1000 && !form.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent main = shadowOf(app).getNextStartedActivity();
        if (main == null || !form.isFinishing())
            throw new IllegalStateException("registration did not go through");
        System.out.println("registered as " + MainActivity.deviceIMEI);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Lets the lookup and uploads that a fix started finish, as the device's threads would. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (OSMGetAddress.isMaxSpeedReceived)
                break;
            Thread.sleep(10);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids)
            text.append(((TextView) activity.findViewById(id)).getText());
        return text.toString();
    }

    static void savePicture(Activity activity, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen saved as " + file);
    }
}
