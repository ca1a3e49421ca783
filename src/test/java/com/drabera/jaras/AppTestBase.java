package com.drabera.jaras;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import stubs.AppServerStub;
import stubs.NominatimStub;

/** Starts the stand-ins, points the app at them and runs the app as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String IMEI = "test-device-1";
    // 2025-10-09 08:53:20 UTC: the time of the first fix of a drive.
    static final long START = 1760000000000L;

    Application app;
    NominatimStub nominatim;
    AppServerStub server;
    double driveSeconds;
    File storage;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetState();
        nominatim = NominatimStub.start(0, new File("stubs/ways.tsv"));
        server = AppServerStub.start(0, new File("stubs/appserver"));
        prefs().edit().putString("NominatimUrl", nominatim.url()).putString("AppServerUrl", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, IMEI);
        // The device's shared storage: one external volume, whose Download folder FileProvider covers.
        storage = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // A device's spinner reports its selection after layout, with the selected row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The device's sticky battery state, which the app reads with each recorded position.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        for (int sound : new int[]{R.raw.soft_alarm, R.raw.hard_alarm, R.raw.simple_beep, R.raw.beep_alarm})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopStandIns() {
        if (MainActivity.sendLastLocationTimer != null)
            MainActivity.sendLastLocationTimer.cancel();
        nominatim.stop();
        server.stop();
    }

    // As the app starts: AppTestBase is set up before any app code runs.
    static final long FIRST_ADDRESS_ID = OSMGetAddress.lastAddressID;

    // The app keeps its state in statics, which outlive one test in the same class loader.
    static void resetState() {
        MainActivity.isForeground = false;
        MainActivity.isStarted = false;
        MainActivity.mySpeed = 0;
        MainActivity.drivingType = MainActivity.DrivingType.Stopped;
        MainActivity.receivedProvider = MainActivity.LocationProviderType.None;
        MainActivity.lastLocation = null;
        MainActivity.dailyDriveTime = 0;
        MainActivity.totalDriveMeter = 0;
        MainActivity.totalDriveFuel = 0;
        MainActivity.policeDistance = 20;
        MainActivity.beginning_time = 0;
        MainActivity.beginning_latitude = 0;
        MainActivity.beginning_longitude = 0;
        MainActivity.isPlugInPlugOut = false;
        MainActivity.last_plugInPlugOut = false;
        MainActivity.sendLastLocationTimer = null;
        MainActivity.locationList.clear();
        MainActivity.violationList.clear();
        MainActivity.turnOnLocationAlertDialog = null;
        OSMGetAddress.isMaxSpeedReceived = true;
        OSMGetAddress.lastAddressID = FIRST_ADDRESS_ID;
        OSMGetAddress.lastAddressName = null;
        OSMGetAddress.osmMaxSpeed = 0;
        OSMGetAddress.maxSpeed = 0;
        OSMGetAddress.violationCount = 0;
        OSMGetAddress.hardViolationCount = 0;
        OSMGetAddress.continuousHardViolationCount = 0;
        OSMGetAddress.roadIdAlarmCount = 0;
        OSMGetAddress.roadIdHardAlarmCount = 0;
        OverlayService.overlayView = null;
        OverlayService.deleteOverlayView = null;
        OverlayService.dialogOverlayView = null;
        OverlayService.dummyOverlayView = null;
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Registers the device on the stand-in and saves the registration as RegisterDevice does. */
    void register() throws Exception {
        JSONObject device = new JSONObject().put("Imei", IMEI).put("FullName", "Sara Ahmadi").put("NationalId", "0012345678")
                .put("Phone", "09121112233").put("Plaque", "12ب34567");
        assertTrue(post(server.url() + "/api/RegisterDevice", device).isSuccessful());
        prefs().edit().putString("DeviceIMEI", IMEI).putString("DriverName", "Sara Ahmadi").putString("NationalId", "0012345678")
                .putString("Phone", "09121112233").putString("Plaque", "12ب34567").putString("AppVersion", "1.0").commit();
    }

    static Response post(String url, JSONObject body) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"))).build()).execute();
    }

    /** Starts the launcher activity of the manifest. */
    ActivityController<MainActivity> launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(activity, launcher).setup();
        idle();
        return controller;
    }

    /**
     * Hands one GPS fix to LocationManager, as the device does, and waits for the lookup it starts.
     * Speeds that are whole metres per second (multiples of 18 km/h) show exactly; others may show
     * one less, since the app truncates.
     */
    void fix(double lat, double lon, double kmh, float bearing, double seconds) {
        // The device's clock runs on with the drive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(Math.max(1, (long) (seconds - driveSeconds))));
        driveSeconds = seconds;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed((float) (kmh / 3.6));
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(START + (long) (seconds * 1000));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
        waitFor(() -> OSMGetAddress.isMaxSpeedReceived);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work finish: runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", i < 1000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
