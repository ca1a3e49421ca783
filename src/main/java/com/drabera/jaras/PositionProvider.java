/*
 * Turns each location fix into shared app state. processPosition converts the speed to km/h,
 * classifies driving against the previous speed, and updates the provider icon, compass, speed
 * text or overlay. While moving at 8 km/h or more, it adds the distance from
 * MainActivity.lastLocation to the odometer, fuel, countdown and daily drive time, and may start
 * an OSMGetAddress lookup. It then queues a LocationEntity when a time, distance, course, power or
 * stopping trigger fires, and hands every pending entry to AddLocation. Last, it overwrites
 * lastLocation, so all earlier steps see the previous fix through static fields of MainActivity
 * and OSMGetAddress.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;

/**
 * Holds a context, an activity and the battery service from the constructor; the fix handling
 * itself is static and receives its context and activity as arguments.
 */
public class PositionProvider {

    private Context _context;
    private Activity _activity;
    BatteryManager batteryManager;

    public PositionProvider(Context context, Activity activity){
        this._context = context;
        this._activity = activity;
        batteryManager = (BatteryManager) _context.getSystemService(Context.BATTERY_SERVICE);

    }

    /**
     * Does nothing for a null location. An exception inside is caught and printed, so a failure
     * part way keeps the steps already done and skips the rest, including the update of
     * lastLocation.
     */
    public static void processPosition(Context context, Activity activity, Location location){

        if (location != null) {

            try {

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                float course = location.getBearing();
                long time = location.getTime();
                double altitude = location.getAltitude();
                float accuracy = location.getAccuracy();

                // Location.getSpeed is in metres per second; multiplying by 3.6 gives km/h, so 5
                // m/s becomes 18 km/h.
                float meterSpeed = location.getSpeed();

                Log.i("AddLocation", "speed:" + meterSpeed);

                meterSpeed = meterSpeed * 3.6f;

                // Compares the new speed with mySpeed, which still holds the previous one here,
                // against 8 km/h; the four cases cover every combination, e.g. 10 after 5 gives
                // Starting and 5 after 10 gives Stopping.
                if (meterSpeed >= 8 && MainActivity.mySpeed >= 8) {
                    MainActivity.drivingType = MainActivity.DrivingType.Drive;
                }
                if (meterSpeed >= 8 && MainActivity.mySpeed < 8) {
                    MainActivity.drivingType = MainActivity.DrivingType.Starting;
                }
                if (meterSpeed < 8 && MainActivity.mySpeed >= 8) {
                    MainActivity.drivingType = MainActivity.DrivingType.Stopping;
                }
                if (meterSpeed < 8 && MainActivity.mySpeed < 8) {
                    MainActivity.drivingType = MainActivity.DrivingType.Stopped;
                }

                // From here on mySpeed holds the new speed in km/h.
                MainActivity.mySpeed = meterSpeed;

                // Stays 0 unless a GPS or fused fix with a bearing arrives while moving, so the
                // course trigger below can only fire in that case.
                float fltCourseOffset = 0;

                // Truncates to a whole number of km/h for display, so 17.9 shows as 17.
                Formatter fmt = new Formatter(new StringBuilder());
                fmt.format(Locale.US, "%d", (int) (MainActivity.mySpeed));
                String strSpeed = fmt.toString();

                // The icon is set only when the provider type differs from the last one received,
                // not on every fix; failures while touching the view are ignored.
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && MainActivity.receivedProvider != MainActivity.LocationProviderType.GpsProvider) {
                    MainActivity.receivedProvider = MainActivity.LocationProviderType.GpsProvider;
                    try {
                        if (MainActivity.isForeground) {
                            MainActivity.imgProvider.setVisibility(View.VISIBLE);
                            MainActivity.imgProvider.setImageResource(R.drawable.marker_blue_128);
                        }
                    } catch (Exception ex) {
                    }
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && MainActivity.receivedProvider != MainActivity.LocationProviderType.NetworkProvider) {
                    MainActivity.receivedProvider = MainActivity.LocationProviderType.NetworkProvider;
                    try {
                        if (MainActivity.isForeground) {
                            MainActivity.imgProvider.setVisibility(View.VISIBLE);
                            MainActivity.imgProvider.setImageResource(R.drawable.antenna_128);
                        }
                    } catch (Exception ex) {
                    }
                } else if (location.getProvider().equals(LocationManager.FUSED_PROVIDER) && MainActivity.receivedProvider != MainActivity.LocationProviderType.FusedProvider) {
                    MainActivity.receivedProvider = MainActivity.LocationProviderType.FusedProvider;
                    try {
                        if (MainActivity.isForeground) {
                            MainActivity.imgProvider.setVisibility(View.VISIBLE);
                            MainActivity.imgProvider.setImageResource(R.drawable.google_play_128);
                        }
                    } catch (Exception ex) {
                    }
                }

                try {
                    MainActivity.providerIconState = 1;
                } catch (Exception ex) {
                }

                //CALCULATE DISTANCE METERS
                if (MainActivity.mySpeed >= 8) {

                    // In the background the overlay is made visible once moving, if speed
                    // monitoring is on and the overlay view exists.
                    if (!MainActivity.isForeground) {

                        if (OverlayService.overlayView != null) {
                            if (OverlayService.overlayView.getVisibility() != View.VISIBLE) {
                                if (MainActivity.speedMonitoring) {

                                    OverlayService.overlayView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    if (MainActivity.lastLocation != null) {

                        // A lastLocation whose latitude or longitude is exactly 0 is treated as
                        // unset, so no distance is added on that fix.
                        if (MainActivity.lastLocation.Latitude != 0 && MainActivity.lastLocation.Longitude != 0) {
                            // Great-circle metres from the previous fix, truncated to whole
                            // metres.
                            long offline_distance = (long) Math.abs(PositionProvider.measureMeterFromLocations(MainActivity.lastLocation.Latitude, MainActivity.lastLocation.Longitude, latitude, longitude));

                            if (location.hasBearing()) {
                                if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || location.getProvider().equals(LocationManager.FUSED_PROVIDER)) {
                                    // The smaller angle between the two bearings, so 350 and
                                    // 10 give an offset of 20.
                                    fltCourseOffset = Math.abs(course - MainActivity.lastLocation.Course);
                                    fltCourseOffset = Math.min(fltCourseOffset, 360 - fltCourseOffset);
                                    MainActivity.lastLocation.Course = course;
                                }
                            }

                            // Needs a newer fix time and a previous time that is set. Dividing
                            // epoch milliseconds by 86400000 gives the UTC day number, so crossing
                            // UTC midnight resets the daily drive time instead of adding to it.
                            if (time > MainActivity.lastLocation.LocationTime && MainActivity.lastLocation.LocationTime != 0) {

                                long t1 = time / (1000 * 60 * 60 * 24);
                                long t2 = MainActivity.lastLocation.LocationTime / (1000 * 60 * 60 * 24);

                                if (t1 != t2) {
                                    MainActivity.dailyDriveTime = 0;
                                } else {

                                    // Seconds since UTC midnight. Only the forward gap between two
                                    // fixes on the same day is added, nothing for two in the same
                                    // second.
                                    long todaySeconds = ((time / 1000) % 86400);
                                    long last_todaySeconds = ((MainActivity.lastLocation.LocationTime / 1000) % 86400);

                                    // For example, fixes at 36000 and 36005 seconds past midnight
                                    // add 5 seconds.
                                    if (todaySeconds >= last_todaySeconds)
                                        MainActivity.dailyDriveTime += todaySeconds - last_todaySeconds;
                                    else
                                        MainActivity.dailyDriveTime = 0;
                                }

                                Log.i("WikiTime", "DailyDriveTime:" + MainActivity.dailyDriveTime);
                            }

                            // The odometer grows by the truncated distance of each qualifying fix.
                            MainActivity.totalDriveMeter += offline_distance;
                            // Dividing the metres by 100000 scales myFuelConsumption by the
                            // distance in units of 100 km: 200000 m gives twice myFuelConsumption.
                            MainActivity.totalDriveFuel = MainActivity.myFuelConsumption * (MainActivity.totalDriveMeter / 100000);
                            // Kilometres left to the next multiple of 20: at 45000 m this is 20 -
                            // 5 = 15, and at an exact multiple such as 40000 m it is 20.
                            MainActivity.policeDistance = 20 - ((MainActivity.totalDriveMeter / 1000) % 20);

                            // The displays refresh only while MainActivity is in the foreground;
                            // the totals keep growing either way.
                            if (MainActivity.isForeground) {
                                MainActivity.displayOdometer((long) (MainActivity.totalDriveMeter));
                                MainActivity.displaySpentFuel(MainActivity.totalDriveFuel);
                                MainActivity.displayPoliceDistance(MainActivity.policeDistance);
                                MainActivity.displayDriveTime(MainActivity.dailyDriveTime);
                            }
                        }
                    }
                }

                // Compass, bearing and speed text are updated only from GPS or fused fixes;
                // network fixes leave them as they are.
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || location.getProvider().equals(LocationManager.FUSED_PROVIDER)) {

                    try {
                        if (MainActivity.isForeground) {
                            MainActivity.compassIconState = 1;

                            MainActivity.imgCompassHand.setRotation(course);

                            if (MainActivity.imgCompass.getVisibility() != View.VISIBLE || MainActivity.imgCompassHand.getVisibility() != View.VISIBLE) {
                                MainActivity.imgCompass.setVisibility(View.VISIBLE);
                                MainActivity.imgCompassHand.setVisibility(View.VISIBLE);
                            }

                            MainActivity.txtBearing.setText(course + "");

                            // Below 8 km/h the speed text is set to white; no other colour is set
                            // here.
                            if (MainActivity.mySpeed < 8)
                                MainActivity.txtGPSSpeedMeter.setTextColor(Color.parseColor("#ffffff"));

                            MainActivity.txtGPSSpeedMeter.setText(strSpeed);
                        } else {
                            // In the background the speed goes to the overlay instead, and its
                            // text view is looked up again on each fix.
                            if (OverlayService.overlayView != null) {
                                OverlayService.txtOverlaySpeed = OverlayService.overlayView.findViewById(R.id.txtOverlaySpeed);
                                if (MainActivity.mySpeed < 8)
                                    OverlayService.txtOverlaySpeed.setTextColor(Color.rgb(255, 255, 255));
                                OverlayService.txtOverlaySpeed.setText(strSpeed);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                // Keeps at most one address lookup running: a request is made only after the
                // previous result set isMaxSpeedReceived, which is cleared before the new task
                // starts.
                if (MainActivity.mySpeed >= 8 && OSMGetAddress.isMaxSpeedReceived == true) {
                    // Removing pending callbacks first leaves a single apiTimeoutRunnable, due 10
                    // seconds after this request.
                    MainActivity.apiTimeoutHandler.removeCallbacks(MainActivity.apiTimeoutRunnable);
                    MainActivity.apiTimeoutHandler.postDelayed(MainActivity.apiTimeoutRunnable, 10000);

                    OSMGetAddress.isMaxSpeedReceived = false;
                    OSMGetAddress.osmAddressName = "";
                    // Until a new limit arrives, 2000 km/h serves as the limit, so the violation
                    // check below stays false.
                    OSMGetAddress.osmMaxSpeed = 2000;

                    MainActivity.osmGetAddress = new OSMGetAddress(context, activity, latitude, longitude, MainActivity.mySpeed, time, course, altitude, accuracy);
                    MainActivity.osmGetAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // With an empty deviceIMEI the fix stops here: nothing is queued or sent and
                // lastLocation is not updated.
                if (MainActivity.deviceIMEI.equals(""))
                    return;

                // beginning_time, beginning_latitude and beginning_longitude mark the last
                // recorded position; a fix not newer than it is never recorded.
                if (time > MainActivity.beginning_time) {

                    long time_offset = (time - MainActivity.beginning_time) / 1000;
                    long distance_offset = (long) Math.abs(PositionProvider.measureMeterFromLocations(MainActivity.beginning_latitude, MainActivity.beginning_longitude, latitude, longitude));

                    // Records the fix if any trigger holds: time_offset in seconds reaches
                    // minLocationUpdateTimeInterval, the distance from the last record reaches
                    // minLocationUpdateMovement, the course changed by at least
                    // minLocationUpdateCourse at 15 km/h or more, the plug flag differs from its
                    // value at the last record, or the state is Stopping. With an interval of 60,
                    // a fix 61 s after the last record is taken.
                    if ((time_offset >= MainActivity.minLocationUpdateTimeInterval
                            || distance_offset >= MainActivity.minLocationUpdateMovement
                            || ((fltCourseOffset >= MainActivity.minLocationUpdateCourse) && (MainActivity.mySpeed >= 15)))
                            || (MainActivity.isPlugInPlugOut != MainActivity.last_plugInPlugOut)
                            || (MainActivity.drivingType == MainActivity.DrivingType.Stopping)
                            ) {

                        // Only the first matching trigger is logged; the plug and stopping
                        // triggers are not logged.
                        if (time_offset >= MainActivity.minLocationUpdateTimeInterval) {
                            Log.i("AddLocation", "Time Trigger");
                        } else if (distance_offset >= MainActivity.minLocationUpdateMovement) {
                            Log.i("AddLocation", "Move Trigger");
                        } else if ((fltCourseOffset >= MainActivity.minLocationUpdateCourse) && (MainActivity.mySpeed >= 15)) {
                            Log.i("AddLocation", "Course Trigger");
                        }

                        // Moving the reference to this fix restarts every time and distance
                        // trigger from here.
                        MainActivity.beginning_time = time;
                        MainActivity.beginning_latitude = latitude;
                        MainActivity.beginning_longitude = longitude;

                        //Reset Last Location Sender Counter
                        try {
                            // Restarting the timer pushes the periodic task back, so it first runs
                            // minLocationUpdateTimeInterval seconds after this record and then
                            // repeats at that interval; failures are ignored.
                            if (MainActivity.sendLastLocationTimer != null) {
                                MainActivity.sendLastLocationTimer.cancel();
                                MainActivity.sendLastLocationTimer.purge();
                                MainActivity.sendLastLocationTimer = null;
                            }

                            MainActivity.sendLastLocationTimer = new Timer();
                            // A TimerTask can be scheduled only once, so each restart takes a new one.
                            MainActivity.sendLastLocationTimerTask = MainActivity.newSendLastLocationTimerTask(context);
                            MainActivity.sendLastLocationTimer.schedule(MainActivity.sendLastLocationTimerTask, MainActivity.minLocationUpdateTimeInterval * 1000, MainActivity.minLocationUpdateTimeInterval * 1000);

                        } catch (Exception ex) {
                        }

                        // A null receiver returns the current sticky battery intent without
                        // registering anything; the level defaults to 0 if absent.
                        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        Boolean isBatteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                        // Syncing the flag means one power change triggers only one record.
                        MainActivity.last_plugInPlugOut = MainActivity.isPlugInPlugOut;

                        Boolean blnViolent = false;

                        // The fix counts as a violation when its speed exceeds the last limit held
                        // in OSMGetAddress.
                        if (MainActivity.mySpeed > OSMGetAddress.osmMaxSpeed)
                            blnViolent = true;

                        LocationEntity lEntity = new LocationEntity(latitude, longitude, MainActivity.mySpeed, LocationEntity.SpeedUnitType.KMH.ordinal(), time, course, altitude, accuracy, level, isBatteryCharging, blnViolent, LocationEntity.ProviderType.GPS);
                        // ListId is the list size before the add, which is the entry's index in
                        // locationList.
                        lEntity.ListId = MainActivity.locationList.size();
                        // GoToProcess makes the loop below send it on this same fix.
                        lEntity.processState = LocationEntity.ProcessType.GoToProcess;
                        MainActivity.locationList.add(lEntity);
                    }
                }

                /*-------------------Process----------------*/
                for (ArrayList<LocationEntity> entryList : Arrays.asList(MainActivity.locationList, MainActivity.violationList)) {
                    // Every entry waiting or marked for retry is sent on each fix, recorded
                    // positions and violation entries alike. It is set to OnProcess first, so the
                    // next fix does not dispatch it again while the request is running.
                    for (LocationEntity loc : entryList) {
                        if (loc.processState == LocationEntity.ProcessType.GoToProcess || loc.processState == LocationEntity.ProcessType.RetryProcess) {
                            Log.i("AddLocation", "Step1");
                            loc.setProcessState(LocationEntity.ProcessType.OnProcess);
                            AddLocation addLocation = new AddLocation(context, activity, loc, false);
                            addLocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }

                /*-------------Feed Last Location-------------*/
                try {
                    // Everything below stores this fix as lastLocation for the next call; an
                    // exception is logged and ends the update, leaving the remaining fields from
                    // the previous fix.
                    Log.i("\u064eAddLocation", "Feed Last Location");
                    if (MainActivity.lastLocation == null)
                        MainActivity.lastLocation = new LocationEntity();

                    MainActivity.lastLocation.Latitude = latitude;
                    MainActivity.lastLocation.Longitude = longitude;

                    // Course is kept from an earlier fix when this one has no bearing.
                    if (location.hasBearing())
                        MainActivity.lastLocation.Course = course;

                    MainActivity.lastLocation.LocationTime = time;

                    // Speed and Ignition (1 at 8 km/h or more, else 0) change only for GPS or
                    // fused fixes; a network fix keeps the previous values.
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || location.getProvider().equals(LocationManager.FUSED_PROVIDER)) {
                        MainActivity.lastLocation.Speed = MainActivity.mySpeed;

                        if (MainActivity.mySpeed >= 8)
                            MainActivity.lastLocation.Ignition = 1;
                        else
                            MainActivity.lastLocation.Ignition = 0;
                    }

                    MainActivity.lastLocation.Accuracy = accuracy;
                    MainActivity.lastLocation.Altitude = altitude;
                    // HDOP is accuracy divided by 5, truncated: 12 m gives 2.
                    MainActivity.lastLocation.HDOP = (int) (accuracy / 5);
                    MainActivity.lastLocation.IsViolation = false;
                    // CreationTime is the device clock, while LocationTime is the fix's own time.
                    MainActivity.lastLocation.CreationTime = Calendar.getInstance().getTime();

                    // Same sticky battery read as above, giving the level and charging state
                    // stored with this fix.
                    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    Boolean isBatteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                    MainActivity.lastLocation.Battery = level;
                    MainActivity.lastLocation.Charging = isBatteryCharging;
                    Log.i("\u064eAddLocation", "Last Location Feeded");
                } catch (Exception ex) {
                    Log.i("\u064eAddLocation", "Last Location Feed Fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Haversine distance in metres between two points given in degrees, using an earth radius of
     * 6378.137 km. One degree of longitude along the equator gives about 111319 m; identical
     * points give 0.
     */
    public static double measureMeterFromLocations(double lat1, double lon1, double lat2, double lon2) {
        double R = 6378.137; // Radius of earth in KM
        double dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180;
        double dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians, turned into kilometres by R and into metres on
        // return.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d * 1000;
    }
}
