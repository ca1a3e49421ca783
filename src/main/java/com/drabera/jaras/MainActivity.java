/*
 * Loads the saved settings and registration into static fields, sends an unregistered device to
 * RegisterActivity, and otherwise wires the views, the two alert players and the address-lookup
 * timeout. It then starts GPS and network updates whose fixes go to
 * PositionProvider.processPosition. onResume stops OverlayService and onPause starts it, so either
 * this screen or the bubble is showing. onDestroy undoes the registrations from onCreate. The
 * static fields let other classes and later activity instances share state. Static helpers check
 * whether location is on, build the heartbeat timer task and format the trip figures into the
 * views.
 */
package com.drabera.jaras;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: shows the live speed, the limit of the current road and the trip figures. It holds
 * the app's shared state, which the other classes read and write.
 */
public class MainActivity extends AppCompatActivity {

    String TAG = "MainActivity";

    /**
     * Phases of a trip. Only the initial Stopped is set here.
     */
    public enum DrivingType {
        Stopped,
        Starting,
        Drive,
        Stopping
    }

    // Paired by position with SettingActivity's item_images: truck, car, car.
    public enum LicenceType {
        Grade1,
        Grade2,
        Grade3
    }

    public enum LocationProviderType {
        None,
        GpsProvider,
        NetworkProvider,
        FusedProvider
    }

    public enum PermissionActionType {
        LocationOnAction,
        LocationAccessAction,
        LocationAllTimeAction,
        BatteryNotOptimizeAction,
        OverlayAction
    }

    /**
     * True between onResume and onPause. gpsLocationCheck uses it to choose between an in-app
     * dialog and the overlay dialog.
     */
    static boolean isForeground = false;
    /**
     * Set at the end of a complete onCreate and cleared in onDestroy. While it is false, onResume
     * and onPause skip their work, for example after an unregistered device was sent to
     * RegisterActivity.
     */
    static boolean isStarted = false;

    //---------- Settings
    static boolean speedMonitoring;
    /**
     * Gain from 0 to 1 that onResume applies to both alert players.
     */
    static float alertVolume;
    static int myLicenceType;
    static float myFuelConsumption;
    static float myStaticFuelConsumption;
    static int minLocationUpdateTimeInterval; // seconds
    static int minLocationUpdateMovement; // metres
    static int minLocationUpdateCourse; // degrees
    static String myDriverImage = "";

    //---------- Registration
    static String deviceIMEI = "";
    static String myDriverName = "";
    static String myNationalId = "";
    static String myPhone = "";
    static String myPlaque = "";
    static String myAppVersion = "";

    //---------- Drive state
    static float mySpeed = 0; // km/h
    static DrivingType drivingType = DrivingType.Stopped;
    static LocationProviderType receivedProvider = LocationProviderType.None;
    static int providerIconState = 0;
    static int compassIconState = 0;
    /**
     * The most recent fix, kept for the periodic heartbeat. The timer task sends nothing while it
     * is null.
     */
    static LocationEntity lastLocation;
    static long dailyDriveTime = 0; // seconds
    static double totalDriveMeter = 0;
    static double totalDriveFuel = 0;
    static double policeDistance = 20; // km
    static long beginning_time = 0;
    static double beginning_latitude = 0;
    static double beginning_longitude = 0;
    static boolean isPlugInPlugOut = false;
    static boolean last_plugInPlugOut = false;
    static Timer sendLastLocationTimer;
    static TimerTask sendLastLocationTimerTask;
    static ArrayList<LocationEntity> locationList = new ArrayList<>();
    static ArrayList<LocationEntity> violationList = new ArrayList<>();
    /**
     * This handler on the main looper makes apiTimeoutRunnable run on the UI thread.
     */
    static Handler apiTimeoutHandler = new Handler(Looper.getMainLooper());
    static Runnable apiTimeoutRunnable;
    static OSMGetAddress osmGetAddress;
    static MediaPlayer mediaPlayer;
    static MediaPlayer mediaPlayer2;
    static AlertDialog turnOnLocationAlertDialog;

    //---------- Views
    static TextView txtGPSSpeedMeter, txtValidSpeedMeter, txtAddressName, txtBearing, txtLicenceType,
            txtMileage1thNum, txtMileage2thNum, txtMileage3thNum, txtMileage4thNum, txtMileage5thNum,
            txtMileage6thNum, txtMileage7thNum, txtFuelConsumption, txtPoliceDistance, txtDrivingTime;
    static ImageView imgProvider, imgCompass, imgCompassHand;
    ImageButton btnSetting;

    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Guards against registering the listener twice, since requestLocationUpdates runs from both
     * onCreate and onResume.
     */
    boolean isLocationRequested = false;
    LocationProviderChangeReceiver locationProviderChangeReceiver;
    PowerConnectionReceiver powerConnectionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtGPSSpeedMeter = findViewById(R.id.txtGPSSpeedMeter);
        txtValidSpeedMeter = findViewById(R.id.txtValidSpeedMeter);
        txtAddressName = findViewById(R.id.txtAddressName);
        txtBearing = findViewById(R.id.txtBearing);
        txtLicenceType = findViewById(R.id.txtLicenceType);
        txtMileage1thNum = findViewById(R.id.txtMileage1thNum);
        txtMileage2thNum = findViewById(R.id.txtMileage2thNum);
        txtMileage3thNum = findViewById(R.id.txtMileage3thNum);
        txtMileage4thNum = findViewById(R.id.txtMileage4thNum);
        txtMileage5thNum = findViewById(R.id.txtMileage5thNum);
        txtMileage6thNum = findViewById(R.id.txtMileage6thNum);
        txtMileage7thNum = findViewById(R.id.txtMileage7thNum);
        txtFuelConsumption = findViewById(R.id.txtFuelConsumption);
        txtPoliceDistance = findViewById(R.id.txtPoliceDistance);
        txtDrivingTime = findViewById(R.id.txtDrivingTime);
        imgProvider = findViewById(R.id.imgProvider);
        imgCompass = findViewById(R.id.imgCompass);
        imgCompassHand = findViewById(R.id.imgCompassHand);
        btnSetting = findViewById(R.id.btnSetting);

        // The keys are the ones SettingActivity and RegisterDevice write.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults on first run: volume 1.0, monitoring on, licence index 1 (Grade2), fuel 8.0 and
        // 1.0, an interval of 60 s, 200 m and 30 degrees.
        alertVolume = sharedPref.getFloat("AlertVolume", 1.0f);
        speedMonitoring = sharedPref.getBoolean("SpeedMonitoring", true);
        myLicenceType = sharedPref.getInt("LicenceType", 1);
        myFuelConsumption = sharedPref.getFloat("FuelConsumption", 8.0f);
        myStaticFuelConsumption = sharedPref.getFloat("StaticFuelConsumption", 1.0f);
        minLocationUpdateTimeInterval = sharedPref.getInt("LocationUpdateTimeInterval", 60);
        minLocationUpdateMovement = sharedPref.getInt("LocationUpdateMovement", 200);
        minLocationUpdateCourse = sharedPref.getInt("LocationUpdateCourse", 30);
        myDriverImage = sharedPref.getString("DriverImage", "");
        deviceIMEI = sharedPref.getString("DeviceIMEI", "");
        myDriverName = sharedPref.getString("DriverName", "");
        myNationalId = sharedPref.getString("NationalId", "");
        myPhone = sharedPref.getString("Phone", "");
        myPlaque = sharedPref.getString("Plaque", "");
        myAppVersion = sharedPref.getString("AppVersion", "");

        // An empty IMEI means registration never finished. finish and return skip the rest of
        // onCreate, so isStarted stays false and the players and receivers stay unset.
        if (deviceIMEI.equals("")) {
            Log.i(TAG, "Not registered");
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }

        // myLicenceType indexes LicenceType, so a stored value outside 0 to 2 throws here.
        txtLicenceType.setText(LicenceType.values()[myLicenceType].toString());
        // The totals are static, so a recreated activity redraws the figures already gathered
        // instead of zero.
        displayOdometer((long) totalDriveMeter);
        displaySpentFuel(totalDriveFuel);
        displayPoliceDistance(policeDistance);
        displayDriveTime(dailyDriveTime);

        mediaPlayer = MediaPlayer.create(this, R.raw.soft_alarm);
        mediaPlayer2 = MediaPlayer.create(this, R.raw.hard_alarm);

        // A lookup that has not answered in time is dropped, so that the next fix starts another.
        apiTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // cancel(true) also interrupts the lookup's worker thread if it is blocked.
                if (osmGetAddress != null)
                    osmGetAddress.cancel(true);
                OSMGetAddress.isMaxSpeedReceived = true;
            }
        };

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix from either provider is handed to PositionProvider, with this activity
                // as both context and activity.
                PositionProvider.processPosition(MainActivity.this, MainActivity.this, location);
            }
        };
        // Does nothing without fine location. onResume calls it again, so updates begin once the
        // grant arrives.
        requestLocationUpdates();

        locationProviderChangeReceiver = new LocationProviderChangeReceiver(this);
        registerReceiver(locationProviderChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Power broadcasts reach only receivers registered at run time.
        powerConnectionReceiver = new PowerConnectionReceiver();
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, powerFilter);

        isStarted = true;

        // Runs on the thread pool so the version check does not queue behind other AsyncTasks on
        // the default serial executor.
        new GetVersion(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest intent, so onResume reads the launcher extra sent with it, not the one
        // that created the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // The bubble is stopped whenever this screen comes to the front. onPause starts it again.
        stopService(new Intent(this, OverlayService.class));

        // Stops here for an instance that did not finish onCreate, whose players would otherwise
        // be null below.
        if (!isStarted)
            return;

        mediaPlayer.setVolume(alertVolume, alertVolume);
        mediaPlayer2.setVolume(alertVolume, alertVolume);

        // Set by OverlayService when its dialog asks for a location permission.
        String launcher = getIntent().getStringExtra("launcher");
        // Removed at once so that a later resume does not raise the same permission request again.
        getIntent().removeExtra("launcher");
        if ("LocationAccessDialog".equals(launcher))
            PermissionChecker.checkFineLocationPermission(this, this, false);
        else if ("LocationAllTimeDialog".equals(launcher))
            PermissionChecker.checkBackgroundLocationPermission(this, this, false);

        requestLocationUpdates();
        // Asks the user to turn location on at each resume while both providers are off.
        gpsLocationCheck(this, this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;

        // The floating bubble takes over while the main screen is not in front. From Android 14
        // its location-type foreground service may only start with a location grant.
        if (isStarted && !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Intent overlayIntent = new Intent(this, OverlayService.class);
            // From O, a service started this way must be a foreground service and must call
            // startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(overlayIntent);
            else
                startService(overlayIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationProviderChangeReceiver != null) {
            // The receiver is set only when onCreate got past the registration check, so an
            // instance that finished early skips the unregister calls, which would throw.
            isStarted = false;
            unregisterReceiver(locationProviderChangeReceiver);
            unregisterReceiver(powerConnectionReceiver);
            // Stops fixes from reaching the listener of a destroyed activity.
            locationManager.removeUpdates(locationListener);
        }
    }

    void requestLocationUpdates() {
        // Without fine location nothing is requested and the flag stays false, so a later call can
        // try again.
        if (isLocationRequested || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // Each provider on the device is asked for fixes at most every 1000 ms with no minimum
        // distance. A provider the device lacks is skipped, because requesting it would throw.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider))
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
        }
        isLocationRequested = true;
    }

    /**
     * Returns whether GPS or network location is on. When both are off and showAlert is set, it
     * asks to turn location on: in a dialog on the main screen, or over other apps when the main
     * screen is not in front.
     */
    static boolean gpsLocationCheck(final Context context, final Activity activity, boolean showAlert) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough to report true.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return true;
        if (!showAlert)
            return false;

        String text = "لوکیشن شما خاموش است، لطفا آن را روشن کنید.";
        if (isForeground && activity != null) {
            // An open dialog is left alone, so repeated checks do not stack dialogs.
            if (turnOnLocationAlertDialog != null && turnOnLocationAlertDialog.isShowing())
                return false;
            turnOnLocationAlertDialog = new AlertDialog.Builder(activity)
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton("روشن کردن لوکیشن", new DialogInterface.OnClickListener() {
                        // setCancelable(false) means the back key cannot close this dialog. Only
                        // this button closes it, and it opens the system location settings.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).create();
            turnOnLocationAlertDialog.show();
        } else if (OverlayService.dialogOverlayView != null) {
            OverlayService.showDialogOverlay(context, text, PermissionActionType.LocationOnAction);
        }
        return false;
    }

    /**
     * Each call builds a new task, because a TimerTask cannot be scheduled again after it has been
     * cancelled or scheduled once.
     */
    static TimerTask newSendLastLocationTimerTask(final Context context) {
        return new TimerTask() {
            @Override
            public void run() {
                // lastLocation is read when the timer fires, not when the task is built, so the
                // newest fix goes out. The activity is null because no view is touched.
                if (lastLocation != null)
                    new AddLocation(context, null, lastLocation, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    // Whole kilometres on the seven odometer digits, most significant first.
    static void displayOdometer(long meter) {
        // For example, 1,234,567 m gives 1234 km, formatted as "0001234". The modulo wraps
        // anything past 9,999,999 km, so the string always has seven digits.
        String digits = String.format(Locale.US, "%07d", (meter / 1000) % 10000000);
        TextView[] digitViews = {txtMileage1thNum, txtMileage2thNum, txtMileage3thNum, txtMileage4thNum,
                txtMileage5thNum, txtMileage6thNum, txtMileage7thNum};
        for (int i = 0; i < digitViews.length; i++)
            digitViews[i].setText(String.valueOf(digits.charAt(i)));
    }

    static void displaySpentFuel(double litre) {
        // Locale.US keeps a dot as the decimal mark and Latin digits in any device language. For
        // example, 12.34 shows as "12.3".
        txtFuelConsumption.setText(String.format(Locale.US, "%.1f", litre));
    }

    static void displayPoliceDistance(double kilometre) {
        txtPoliceDistance.setText(String.format(Locale.US, "%.1f", kilometre));
    }

    static void displayDriveTime(long seconds) {
        // For example, 3725 s shows as "01:02:05". Hours are not wrapped, so 360000 s shows as
        // "100:00:00".
        txtDrivingTime.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }
}
