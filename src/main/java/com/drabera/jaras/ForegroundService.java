/*
 * Runs as a foreground service that receives GPS fixes and converts their speed to whole km/h.
 * While the vehicle is moving and no lookup is already running, it reverse-geocodes the position
 * on a background thread through a Nominatim server. It turns the returned tags into a speed limit
 * through a fallback chain: conditional limit, plain maxspeed, maxspeed:type code, road type, then
 * road name. It shows that limit in a toast and counts how often the speed sampled at lookup time
 * exceeds it. The isMaxSpeedReceived flag, shared by the listener and the task, keeps lookups to
 * one at a time, and onCreate, onStartCommand and onDestroy register location updates, promote the
 * service and unregister it.
 */
package com.drabera.jaras;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ForegroundService extends Service {
    /**
     * Log tag used for every Log.i call in the service and the lookup task.
     */
    String TAG = "Service";

    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    //----------------------------------------------------------------------------------------------
    Toast mainToast;
    /**
     * Latest fix, written by the location listener; mySpeed is in whole km/h and is zeroed below
     * 8, and the toast runnables read it when they run.
     */
    double myLatitude;
    double myLongitude;
    int mySpeed;

    //----------------------------------------------------------------------------------------------
    LocationManager locationManager2;
    LocationListener locationListener2;

    //----------------------------------------------------------------------------------------------
    boolean isMaxSpeedReceived = true;

    /**
     * Reset to "" and 2000 before each lookup; osmMaxSpeed then holds the limit chosen by
     * onPostExecute for a new way.
     */
    String osmAddressName;
    int osmMaxSpeed;

    //----------------------------------------------------------------------------------------------
    int maxSpeed = 999;
    /**
     * Number of over-limit results in a row, capped at 3; reaching 3 plays the beep, and a result
     * that is not over the limit resets it to 0.
     */
    int violationCount = 0;

    //----------------------------------------------------------------------------------------------
    int newAddressCount = 0;
    /**
     * Road name of the previous new-way result, compared to count repeated names in
     * newAddressCount.
     */
    String lastAddressName = "";
    /**
     * Way id of the previous new-way result; a result with the same id skips tag parsing and
     * reuses maxSpeed and toastText.
     */
    long lastAddressID = 0;

    //----------------------------------------------------------------------------------------------
    int test = 0;

    /**
     * Prepared once in onCreate and started from onPostExecute when violationCount reaches 3.
     */
    MediaPlayer mediaPlayer;

    //----------------------------------------------------------------------------------------------
    public Context context = this;
    public Handler handler = null;

    public static Runnable runnable = null;

    /**
     * Limit label plus road name from the last new-way result, kept so that same-way results can
     * show it again with a fresh speed.
     */
    String toastText = "";

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        // The task reads default shared preferences through this context, so it is set before any
        // fix can start a lookup.
        context = getApplicationContext();

        locationManager2 = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener2 = new _LocationListener();
        // Updates are requested only when fine location is granted; without it no fixes arrive and
        // no lookups ever start.
        if (ActivityCompat.checkSelfPermission(ForegroundService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS provider with at most one update per 1000 ms or per 1 m moved; since onCreate
            // runs on the main thread, callbacks arrive on the main looper.
            locationManager2.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener2);
        }

        // Loads the alarm sound once and keeps it for the life of the service.
        mediaPlayer = MediaPlayer.create(this, R.raw.beep_alarm);
        mediaPlayer.setVolume(0.9f, 0.9f);

        Toast toast = Toast.makeText(getApplicationContext(), "Service started ...", Toast.LENGTH_SHORT);
        showMyToast(toast, 900);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "inputExtra" string becomes the notification body text.
        String input = intent.getStringExtra("inputExtra");
        // On Android O and later the channel must exist before a notification that names
        // CHANNEL_ID is posted.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent;

        // From Android S on, a PendingIntent must state its mutability, so this branch passes
        // FLAG_MUTABLE; older versions get a one-shot immutable intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Client Monitor")
                .setContentText(input)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        // Promotes the service to the foreground with notification id 1, so it keeps receiving
        // fixes while the app is in the background.
        startForeground(1, notification);

        //----------------------------------------------------------------------------------
        return START_NOT_STICKY;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Resets the in-flight flag so that a later instance of the service would start lookups
        // again.
        isMaxSpeedReceived = true;
        // Stops location callbacks; without this the listener would keep starting lookups after
        // the service is destroyed.
        locationManager2.removeUpdates(locationListener2);
        super.onDestroy();

        Toast toast = Toast.makeText(getApplicationContext(), "Service stopped !!!", Toast.LENGTH_SHORT);
        showMyToast(toast, 900);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //----------------------------------------------------------------------------------------------
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void showMyToast(final Toast toast, int duration) {
        // The first timer shows the toast at once and then every 1000 ms; the second cancels the
        // toast and both timers after duration ms. With the 900 ms used here, the toast is shown
        // once before the cancel runs.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 1000);
        final Timer cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
                cancelTimer.cancel();
            }
        }, duration);
    }

    //----------------------------------------------------------------------------------------------
    class _LocationListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location location) {
            // A null fix is ignored, so no state changes and no lookup starts.
            if (location != null) {
                try {
                    myLatitude = location.getLatitude();
                    myLongitude = location.getLongitude();

                    float gpsSpeed = location.getSpeed();
                    // m/s to km/h
                    mySpeed = (int) Math.floor(3.6f * gpsSpeed);

                    // Speeds under 8 km/h count as standing still, so no lookup is made while
                    // parked or crawling.
                    if (mySpeed < 8) {
                        mySpeed = 0;
                    }

                    // The flag is cleared here and set again only in onPostExecute, so at most one
                    // lookup runs at any time and fixes in between are only stored.
                    if ((mySpeed != 0) && isMaxSpeedReceived) {
                        isMaxSpeedReceived = false;

                        osmAddressName = "";
                        // Placeholder values until the lookup finishes and onPostExecute sets
                        // osmMaxSpeed.
                        osmMaxSpeed = 2000;

                        // Runs on the thread-pool executor rather than the serial one; the speed
                        // passed here, not the speed at completion, is later compared with the
                        // limit.
                        new ForegroundService.OSMGetAddress2(myLatitude, myLongitude, mySpeed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (Exception ex) {
                    // Any failure while handling a fix is shown to the user as a short toast of
                    // the exception message.
                    Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
                    showMyToast(toast, 900);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    //----------------------------------------------------------------------------------------------
    class OSMGetAddress2 extends AsyncTask<Void, Void, MaxSpeedEntity> {
        /**
         * Position used for the query and speed at the moment the lookup started.
         */
        Double _latitude;
        Double _longitude;
        int _speed;

        public OSMGetAddress2(double latitude, double longitude, int speed) {
            this._latitude = latitude;
            this._longitude = longitude;
            this._speed = speed;
        }

        @Override
        protected MaxSpeedEntity doInBackground(final Void... params) {
            MaxSpeedEntity maxSpeedEntity = null;

            try {
                // A new client is built for each lookup.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                MediaType mediaType = MediaType.parse("text/plain");
                // The base URL comes from the "NominatimUrl" preference, with the public Nominatim
                // server as default; extratags=1 makes the response carry the extratags object
                // read below.
                Request request = new Request.Builder()
                        .url(PreferenceManager.getDefaultSharedPreferences(context).getString("NominatimUrl", "https://nominatim.openstreetmap.org") + "/reverse?lat=" + _latitude + "&lon=" + _longitude + "&format=json&&zoom=17&extratags=1&addressdetails=0")
                        .method("GET", null)
                        .build();
                // Synchronous call, allowed because doInBackground runs off the main thread.
                Response response = client.newCall(request).execute();

                String jsonData = response.body().string();
                Log.i(TAG, jsonData);

                // A malformed body throws here into the outer catch, so null is returned and
                // onPostExecute only logs "Bad Response!".
                JSONObject jObject = new JSONObject(jsonData);

                try {
                    // The entity is created before the fields are read, so a failure partway
                    // through returns it with only the fields read so far.
                    maxSpeedEntity = new MaxSpeedEntity();

                    // A missing or zero osm_id leaves wayID at its default, which onPostExecute
                    // then compares with lastAddressID.
                    if (jObject.has("osm_id") && jObject.getLong("osm_id") != 0) {
                        maxSpeedEntity.wayID = jObject.getLong("osm_id");
                        Log.i(TAG, "osm_id: " + maxSpeedEntity.wayID);
                    }

                    // Empty names are skipped, so roadName keeps its default and the name-based
                    // motorway check later finds nothing.
                    if (jObject.has("name") && jObject.getString("name") != null && !jObject.getString("name").equals("")) {
                        maxSpeedEntity.roadName = jObject.getString("name");
                        Log.i(TAG, "name: " + maxSpeedEntity.roadName);
                    }

                    if (jObject.has("type") && jObject.getString("type") != null && !jObject.getString("type").equals("")) {
                        maxSpeedEntity.roadType = jObject.getString("type");
                        Log.i(TAG, "type: " + maxSpeedEntity.roadType);
                    }

                    if (jObject.has("extratags") && jObject.getJSONObject("extratags") != null) {
                        // The extratags object is read back as a string and parsed again into its
                        // own JSONObject.
                        String extraTagsString = jObject.getString("extratags");
                        JSONObject extraTagsObject = new JSONObject(extraTagsString);

                        // The three maxspeed tags are copied as raw strings; all interpretation
                        // happens in onPostExecute.
                        if (extraTagsObject.has("maxspeed:conditional") && extraTagsObject.getString("maxspeed:conditional") != null) {
                            String MaxSpeedConditionalString = extraTagsObject.getString("maxspeed:conditional");
                            Log.i(TAG, MaxSpeedConditionalString);
                            maxSpeedEntity.maxSpeedConditional = MaxSpeedConditionalString;
                        }

                        if (extraTagsObject.has("maxspeed") && extraTagsObject.getString("maxspeed") != null) {
                            String MaxSpeedString = extraTagsObject.getString("maxspeed");
                            Log.i(TAG, MaxSpeedString);
                            maxSpeedEntity.maxSpeed = MaxSpeedString;
                        }

                        if (extraTagsObject.has("maxspeed:type") && extraTagsObject.getString("maxspeed:type") != null) {
                            String MaxSpeedTypeString = extraTagsObject.getString("maxspeed:type");
                            Log.i(TAG, MaxSpeedTypeString);
                            maxSpeedEntity.maxSpeedType = MaxSpeedTypeString;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Null only when the request or the parse of the whole body fails; otherwise a
            // possibly partial entity.
            return maxSpeedEntity;
        }

        @Override
        protected void onPostExecute(MaxSpeedEntity maxSpeedEntity) {
            // Runs on the main thread once doInBackground returns.
            super.onPostExecute(maxSpeedEntity);

            // Reopens lookups for the next moving fix, whatever the outcome below.
            isMaxSpeedReceived = true;

            if (maxSpeedEntity != null) {
                // A new way id gets a full evaluation, while the same id as before only refreshes
                // the toast and the violation count.
                if (maxSpeedEntity.wayID != lastAddressID) {
                    // Values of 1000 and above mean "unknown"; 999 means "no limit"
                    int conditionalMaxSpeed = 1000;
                    int originalMaxSpeed = 1000;
                    int codeMaxSpeed = 1000;
                    int typeMaxSpeed = 1000;
                    int nameMaxSpeed = 1000;

                    //------------------------------------------------------------------------------
                    try {
                        // The time window is read between the first "(" and the first ")".
                        // Example: "30 @ (22:00-06:00)" gives "22:00" and "06:00"; since start is
                        // after end, the window crosses midnight. At 23:15 hour 23 > 22 matches,
                        // so the limit is 30; at 07:00 nothing matches and the value is 1001.
                        if (maxSpeedEntity.maxSpeedConditional != null) {
                            if (maxSpeedEntity.maxSpeedConditional.contains("(") && maxSpeedEntity.maxSpeedConditional.contains(")")) {
                                String strTime = maxSpeedEntity.maxSpeedConditional.substring(maxSpeedEntity.maxSpeedConditional.indexOf("(") + 1, maxSpeedEntity.maxSpeedConditional.indexOf(")"));

                                if (strTime.contains("-")) {
                                    String[] strTimeSplits = strTime.split("-");
                                    if (strTimeSplits.length >= 2) {
                                        @SuppressWarnings("deprecation")
                                        Date nowTime = new Date();

                                        // Current local hour and minute; the parsed times are
                                        // dates on a fixed day, so only their hours and minutes
                                        // are compared.
                                        int hour = nowTime.getHours();
                                        int min = nowTime.getMinutes();

                                        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                                        Date startTime = format.parse(strTimeSplits[0]);
                                        Date endTime = format.parse(strTimeSplits[1]);

                                        // Time range passing midnight
                                        if (startTime.after(endTime)) {
                                            if ((hour > startTime.getHours() || hour < endTime.getHours())
                                                    || ((hour == startTime.getHours() && min >= startTime.getMinutes()))
                                                    || ((hour == endTime.getHours() && min < endTime.getMinutes()))) {
                                                // Takes the text before "(" and keeps only its
                                                // digits, so "30 @ " yields 30; with no digit the
                                                // value stays 1000.
                                                String strSpeed = maxSpeedEntity.maxSpeedConditional.substring(0, maxSpeedEntity.maxSpeedConditional.indexOf("("));

                                                if (strSpeed.matches(".*[0-9].*")) {
                                                    conditionalMaxSpeed = Integer.parseInt(strSpeed.replaceAll("[^0-9]", ""));
                                                }
                                            } else {
                                                conditionalMaxSpeed = 1001;
                                            }
                                        } else if (endTime.after(startTime)) {
                                            // Same-day window, start inclusive and end exclusive.
                                            // Example: "60 @ (06:00-22:00)" at 12:30 gives 60, and
                                            // at 22:00 gives 1001.
                                            if ((hour > startTime.getHours() || (hour == startTime.getHours() && min >= startTime.getMinutes()))
                                                    && (hour < endTime.getHours() || (hour == endTime.getHours() && min < endTime.getMinutes()))) {
                                                String strSpeed = maxSpeedEntity.maxSpeedConditional.substring(0, maxSpeedEntity.maxSpeedConditional.indexOf("("));

                                                if (strSpeed.matches(".*[0-9].*")) {
                                                    conditionalMaxSpeed = Integer.parseInt(strSpeed.replaceAll("[^0-9]", ""));
                                                }
                                            } else {
                                                conditionalMaxSpeed = 1001;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // No conditional tag gives a value of 1000 or more, so it is treated
                            // as unknown.
                            conditionalMaxSpeed = 1002;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A parse error in the window or the number also yields a value of 1000 or
                        // more, so the plain tags are tried next.
                        conditionalMaxSpeed = 1404;
                    }


                    //------------------------------------------------------------------------------
                    try {
                        // The plain maxspeed tag and its fallbacks are consulted only when no
                        // conditional limit is active now.
                        if (conditionalMaxSpeed >= 1000) {
                            if (maxSpeedEntity.maxSpeed != null) {
                                // "none" maps to 999 (no limit) and "walk" to 7; any other value
                                // keeps its digits only, so "70" gives 70.
                                if (maxSpeedEntity.maxSpeed.contains("none")) {
                                    originalMaxSpeed = 999;
                                } else if (maxSpeedEntity.maxSpeed.contains("walk")) {
                                    originalMaxSpeed = 7;
                                } else {
                                    if (maxSpeedEntity.maxSpeed.replaceAll("[^0-9]", "").matches(".*[0-9].*")) {
                                        originalMaxSpeed = Integer.parseInt(maxSpeedEntity.maxSpeed.replaceAll("[^0-9]", ""));
                                    }
                                }
                            } else {
                                // The code, type and name fallbacks run only when maxspeed is
                                // absent; a maxspeed with no digits leaves every value at 1000 and
                                // ends as "No Data".
                                try {
                                    if (maxSpeedEntity.maxSpeedType != null) {
                                        // Known maxspeed:type codes map to fixed limits; an
                                        // unknown code leaves codeMaxSpeed at 1000 so the road
                                        // type is tried.
                                        switch (maxSpeedEntity.maxSpeedType) {
                                            case "DE:urban":
                                                codeMaxSpeed = 50;
                                                break;

                                            case "DE:rural":
                                                codeMaxSpeed = 100;
                                                break;

                                            case "DE:living_street":
                                                codeMaxSpeed = 7;
                                                break;

                                            case "DE:bicycle_road":
                                                codeMaxSpeed = 30;
                                                break;

                                            case "DE:motorway":
                                                codeMaxSpeed = 999;
                                                break;

                                            default:
                                                break;
                                        }
                                    }

                                    // The road type is used only when the type code gave no limit.
                                    if (codeMaxSpeed == 1000) {
                                        if (maxSpeedEntity.roadType != null) {
                                            switch (maxSpeedEntity.roadType) {
                                                case "living_street":
                                                    typeMaxSpeed = 7;
                                                    break;

                                                case "service":
                                                    typeMaxSpeed = 30;
                                                    break;

                                                case "residential":
                                                    typeMaxSpeed = 50;
                                                    break;

                                                case "primary":
                                                    typeMaxSpeed = 50;
                                                    break;

                                                case "secondary":
                                                    typeMaxSpeed = 50;
                                                    break;

                                                case "motorway":
                                                    typeMaxSpeed = 999;
                                                    break;

                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    // Road names like "A 7" are motorways
                                    if (typeMaxSpeed == 1000) {
                                        // Example: "A 7" becomes "A7" without spaces and starts
                                        // with "A", and "7" after the first character is all
                                        // digits, so it is no limit; "Am Markt" fails the digit
                                        // check.
                                        if (maxSpeedEntity.roadName != null && !maxSpeedEntity.roadName.equals("")
                                                && maxSpeedEntity.roadName.length() >= 2
                                                && maxSpeedEntity.roadName.replaceAll("\\s+", "").startsWith("A")
                                                && maxSpeedEntity.roadName.substring(1).trim().matches("^[0-9]*$")) {
                                            nameMaxSpeed = 999;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any failure among the fallbacks leaves a code value of 1000
                                    // or more, which the selection below skips.
                                    codeMaxSpeed = 1404;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        originalMaxSpeed = 1404;
                    }


                    //------------------------------------------------------------------------------
                    if ((lastAddressName != null) && !lastAddressName.equals("") && (maxSpeedEntity.roadName != null) && maxSpeedEntity.roadName.equals(lastAddressName)) {
                        newAddressCount++;

                        if (newAddressCount >= 100) {
                            newAddressCount = 100;
                        }
                    } else {
                        newAddressCount = 0;
                    }
                    lastAddressName = maxSpeedEntity.roadName;
                    // Stored so that the next result on this way takes the short same-way branch.
                    lastAddressID = maxSpeedEntity.wayID;


                    //------------------------------------------------------------------------------
                    if (conditionalMaxSpeed < 1000) {
                        osmMaxSpeed = conditionalMaxSpeed;
                    } else if (originalMaxSpeed < 1000) {
                        osmMaxSpeed = originalMaxSpeed;
                    } else if (codeMaxSpeed < 1000) {
                        osmMaxSpeed = codeMaxSpeed;
                    } else if (typeMaxSpeed < 1000) {
                        osmMaxSpeed = typeMaxSpeed;
                    } else if (nameMaxSpeed < 1000) {
                        osmMaxSpeed = nameMaxSpeed;
                    } else {
                        osmMaxSpeed = 1999;
                    }

                    // Limits below 7 are raised to 7, so maxspeed "5" or "0" both become 7.
                    if (osmMaxSpeed < 7) {
                        osmMaxSpeed = 7;
                    }

                    // maxSpeed is the threshold for violations and keeps this value through later
                    // same-way results until a new way is evaluated.
                    maxSpeed = osmMaxSpeed;

                    //------------------------------------------------------------------------------
                    String MaxSpeedText;
                    // 999 shows as "No Limit" and 1999 as "No Data"; anything else is shown in
                    // km/h.
                    if (osmMaxSpeed == 999) {
                        MaxSpeedText = "No Limit";
                    } else if (osmMaxSpeed == 1999) {
                        MaxSpeedText = "No Data";
                    } else {
                        MaxSpeedText = osmMaxSpeed + " km/h";
                    }

                    // The question marks show how the limit was guessed: one for a type code, two
                    // for road type, three for road name.
                    if (codeMaxSpeed < 1000) {
                        MaxSpeedText += " ?";
                    } else if (typeMaxSpeed < 1000) {
                        MaxSpeedText += " ??";
                    } else if (nameMaxSpeed < 1000) {
                        MaxSpeedText += " ???";
                    }

                    //------------------------------------------------------------------------------
                    if (newAddressCount >= 0) {
                        // 999 passes this check and is shown; only the 1999 "No Data" case goes to
                        // the "Bad Data!" branch.
                        if (osmMaxSpeed < 1000) {
                            toastText = (MaxSpeedText + "\n" + maxSpeedEntity.roadName);

                            // The previous toast is cancelled so toasts replace each other instead
                            // of queueing.
                            if (mainToast != null) {
                                mainToast.cancel();
                            }
                            // The toast is built in a posted runnable, so mySpeed is read when it
                            // runs and shows the newest fix rather than the sampled _speed.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainToast = Toast.makeText(getApplicationContext(), mySpeed + " / " + toastText, Toast.LENGTH_SHORT);
                                    mainToast.show();
                                }
                            });

                            //------------------------------------------------------------------------------
                            Log.i(TAG, MaxSpeedText);

                            // A violation needs the sampled speed above the limit and at least 12
                            // km/h. Example: limit 50, with 55, 58 and 61 on three results in a
                            // row, plays the beep on the third; 45 in between resets the count.
                            if ((_speed > maxSpeed) && (_speed >= 12)) {
                                violationCount++;

                                // The count stays at 3, so each further violation plays the beep
                                // again while monitoring is switched on in MainActivity.
                                if (violationCount >= 3) {
                                    violationCount = 3;

                                    if (MainActivity.speedMonitoring) {
                                        mediaPlayer.start();
                                    }
                                }
                            } else {
                                violationCount = 0;
                            }
                        } else {
                            // Here violationCount is left unchanged; maxSpeed is now 1999, so
                            // later same-way results count as over the limit only above 1999 km/h.
                            Toast toast = Toast.makeText(getApplicationContext(), "Bad Data!", Toast.LENGTH_SHORT);
                            showMyToast(toast, 900);

                            Log.i(TAG, "Bad Data!");
                        }
                    }
                } else {
                    // Same way as before: tags are not re-read and the stored toastText is shown
                    // again with the current speed.
                    if (mainToast != null) {
                        mainToast.cancel();
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mainToast = Toast.makeText(getApplicationContext(), mySpeed + " / " + toastText, Toast.LENGTH_SHORT);
                            mainToast.show();
                        }
                    });

                    Log.i(TAG, "Same WayID");

                    // Compared with the maxSpeed from the last new-way evaluation, using the same
                    // 12 km/h floor and cap of 3.
                    if ((_speed > maxSpeed) && (_speed >= 12)) {
                        violationCount++;

                        if (violationCount >= 3) {
                            violationCount = 3;

                            if (MainActivity.speedMonitoring) {
                                mediaPlayer.start();
                            }
                        }
                    } else {
                        violationCount = 0;
                    }
                }
            } else {
                // A null result is only logged; since the flag was already reset, the next moving
                // fix starts a new lookup.
                Log.i(TAG, "Bad Response!");
            }
        }
    }
    //----------------------------------------------------------------------------------------------
}
