/*
 * Looks up the speed limit for one GPS fix and checks the fix's speed against it. doInBackground
 * reverse-geocodes the position through a Nominatim server and copies the way id, name, type and
 * maxspeed tags into a MaxSpeedEntity. onPostExecute runs on the main thread and turns that entity
 * into a km/h limit. It then updates MainActivity or the overlay, counts consecutive over-limit
 * fixes, plays alarms and appends violation records to MainActivity.violationList. The static
 * fields carry the last way id, limit and counters from one task to the next, so counters advance
 * once per finished task, in the order tasks finish. A new way id recomputes the limit, while the
 * same way id reuses the stored one.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class OSMGetAddress extends AsyncTask<Void, Void, MaxSpeedEntity> {


    /**
     * Used to read preferences, the battery broadcast and BatteryManager, and to show toasts when
     * no MainActivity is in front.
     */
    private Context _context;
    /**
     * UI updates go through this activity only when it is a MainActivity and
     * MainActivity.isForeground is true; otherwise the overlay or a toast is used.
     */
    private Activity _activity;
    private String TAG = "OSMGetAddress";

    /**
     * Position of the fix; it goes into the lookup URL and into any violation record built from
     * this task.
     */
    Double _latitude, _longitude;
    /**
     * Fix speed, compared directly with the km/h limit and recorded with the KMH unit in violation
     * records.
     */
    float _speed;
    double _altitude;
    float _accuracy;
    /**
     * Time, course, altitude and accuracy are not used in the lookup; they are only copied into
     * violation records.
     */
    long _time;
    float _course;

    /**
     * Ordinals of this enum are stored in LocationEntity.StreetMaxSpeedSourceType, so reordering
     * or inserting constants changes the numbers written to violation records.
     */
    public enum SpeedSourceType {
        None,
        EXPLICIT_MAXSPEED,
        NOT_EXPLICIT_MAXSPEED,
        CONDITIONALMAXSPEED,
        MAXSPEEDTYPE,
        ROADTYPE,
        ROADNAME
    }

    /**
     * Static, so this state carries across task instances. Every task's onPostExecute reads and
     * updates it on the main thread. lastAddressID starts at -1, which no result carries, so the
     * first result always sets the limit, even one without a way id.
     */
    static long lastAddressID = -1;
    /**
     * Raw OSM text (tag value, road type or road name) that produced the current limit, copied
     * into violation records.
     */
    public static String maxSpeedSource;
    static SpeedSourceType maxSpeedSourceType;
    static String lastAddressName;
    /**
     * Counts consecutive way-id changes that kept the same non-empty road name, capped at 100;
     * reset to 0 when the name changes.
     */
    static int newAddressCount;
    /**
     * Number of consecutive processed fixes above the limit; it drives the third-fix alarm
     * threshold and the every-third-fix violation record.
     */
    static int violationCount;
    /**
     * Limit the speed is compared with; kept across tasks so same-way fixes reuse it. Holds 999
     * for no limit and 1999 when no limit was found.
     */
    static int maxSpeed;
    static int osmMaxSpeed;
    static String osmAddressName;
    /**
     * Set true at the end of every onPostExecute path, null result included.
     */
    static Boolean isMaxSpeedReceived = true;
    /**
     * Each of the two alarm counters is reset to 0 whenever a new way id yields a usable limit;
     * each counter limits its alarm to once per way unless the same-way repeat rule applies.
     */
    static int roadIdHardAlarmCount;
    static int roadIdAlarmCount;
    /**
     * Consecutive over-limit fixes at least 10 km/h above the limit; any fix below that margin
     * resets it to 0.
     */
    static int hardViolationCount;
    /**
     * Copy of hardViolationCount taken at the end of the previous violating fix; comparing the two
     * tells whether the hard count grew on this fix.
     */
    static int continuousHardViolationCount;
    String alarm;

    /**
     * Only stores the fix values; the network work starts when the caller executes the task.
     */
    public OSMGetAddress(Context context, Activity activity, double latitude, double longitude, float speed, long time, float course, double altitude, float accuracy) {
        this._context = context;
        this._activity = activity;
        this._latitude = latitude;
        this._longitude = longitude;
        this._speed = speed;
        this._altitude = altitude;
        this._accuracy = accuracy;
        this._time = time;
        this._course = course;
    }

    /**
     * Runs off the main thread. Any exception is printed and swallowed: if it happens before the
     * entity is created the result is null, which onPostExecute reports as a bad response; a later
     * failure returns the entity with only the fields parsed so far.
     */
    @Override
    protected MaxSpeedEntity doInBackground(Void... voids) {
        MaxSpeedEntity maxSpeedEntity = null; // hold the result value

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            OkHttpClient client = builder.build();

            MediaType mediaType = MediaType.parse("text/plain");

            // The base URL comes from the "NominatimUrl" preference, defaulting to the public
            // Nominatim server. zoom=17 asks for a road-level object, extratags=1 adds the OSM
            // tags that hold maxspeed values, and addressdetails=0 leaves out the address
            // breakdown.
            Request request = new Request.Builder().url(PreferenceManager.getDefaultSharedPreferences(_context).getString("NominatimUrl", "https://nominatim.openstreetmap.org") + "/reverse?lat=" + _latitude + "&lon=" + _longitude + "&format=json&&zoom=17&extratags=1&addressdetails=0").method("GET", null).build();

            // execute() blocks until the response arrives, which is acceptable here only because
            // doInBackground runs on a worker thread.
            Response response = client.newCall(request).execute();

            // A body that is not a JSON object makes the JSONObject constructor throw, so the task
            // returns null.
            String jsonData = response.body().string();
            Log.i(TAG, jsonData);
            JSONObject jObject = new JSONObject(jsonData);

            maxSpeedEntity = new MaxSpeedEntity();

            // An osm_id of 0 is treated as missing, leaving wayID at the entity's default.
            if (jObject.has("osm_id") && jObject.getLong("osm_id") != 0) {
                maxSpeedEntity.wayID = jObject.getLong("osm_id");
                Log.i(TAG, "osm_id: " + maxSpeedEntity.wayID);
            }

            // Empty names and types are skipped, so roadName and roadType stay unset rather than
            // holding "".
            if (jObject.has("name") && jObject.getString("name") != null && !jObject.getString("name").equals("")) {
                maxSpeedEntity.roadName = jObject.getString("name");
                Log.i(TAG, "name: " + maxSpeedEntity.roadName);
            }

            if (jObject.has("type") && jObject.getString("type") != null && !jObject.getString("type").equals("")) {
                maxSpeedEntity.roadType = jObject.getString("type");
                Log.i(TAG, "type: " + maxSpeedEntity.roadType);
            }

            // If extratags is not a JSON object, getJSONObject throws and the catch returns the
            // entity without any maxspeed fields.
            if (jObject.has("extratags") && jObject.getJSONObject("extratags") != null) {

                // getString returns the nested object's JSON text, which is parsed again into its
                // own JSONObject.
                String extra = jObject.getString("extratags");
                JSONObject extraObject = new JSONObject(extra);

                // Each of the three tags is copied as raw text; all interpretation happens in
                // onPostExecute.
                if (extraObject.has("maxspeed:conditional") && extraObject.getString("maxspeed:conditional") != null) {

                    //e.g. 80 @ (23:00-05:00)

                    String maxSpeedConditionalRaw = extraObject.getString("maxspeed:conditional");
                    Log.i(TAG, maxSpeedConditionalRaw);

                    maxSpeedEntity.maxSpeedConditional = maxSpeedConditionalRaw;

                }

                if (extraObject.has("maxspeed") && extraObject.getString("maxspeed") != null) {

                    String maxSpeedRaw = extraObject.getString("maxspeed");
                    Log.i(TAG, maxSpeedRaw);

                    maxSpeedEntity.maxSpeed = maxSpeedRaw;

                }

                if (extraObject.has("maxspeed:type") && extraObject.getString("maxspeed:type") != null) {

                    String MaxSpeedTypeRaw = extraObject.getString("maxspeed:type");
                    Log.i(TAG, MaxSpeedTypeRaw);

                    maxSpeedEntity.maxSpeedType = MaxSpeedTypeRaw;

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxSpeedEntity;
    }

    @Override
    protected void onPostExecute(MaxSpeedEntity maxSpeedEntity) {
        super.onPostExecute(maxSpeedEntity);

        if (maxSpeedEntity != null) {

            // A different way id, including the first result after startup, recomputes the limit
            // and updates the display. A matching id skips to the else branch, which only checks
            // speed against the stored maxSpeed.
            if (maxSpeedEntity.wayID != lastAddressID) {

                maxSpeedSource = ""; //reset
                maxSpeedSourceType = SpeedSourceType.None; //reset

                //-------- Start: Conditions ----------
                int maxSpeedByConditional = 1000;
                // Each candidate below 1000 is a real km/h limit. Values of 1000 and above are
                // status codes that the selection at the end treats as "no result".
                int maxSpeedByOriginal = 1000;
                int maxSpeedByCode = 1000;
                int maxSpeedByType = 1000;
                int maxSpeedByName = 1000;

                //try to calculate max speed based on conditional data in maxSpeed value
                try {
                    // 80 @ (23:00-05:00)
                    if (maxSpeedEntity.maxSpeedConditional != null) {
                        // Trace for "80 @ (23:00-05:00)": the text between the parentheses is
                        // "23:00-05:00", which splits into "23:00" and "05:00".
                        if (maxSpeedEntity.maxSpeedConditional.contains("(") && maxSpeedEntity.maxSpeedConditional.contains(")")) {
                            String strTime = maxSpeedEntity.maxSpeedConditional.substring(maxSpeedEntity.maxSpeedConditional.indexOf("(") + 1, maxSpeedEntity.maxSpeedConditional.indexOf(")"));
                            if (strTime.contains("-")) {

                                String[] strTimeSplits = strTime.split("-");
                                if (strTimeSplits.length >= 2) {

                                    // Current time of day (24 hour clock)
                                    Date nowTime = new Date();

                                    // Hour and minute come from the device's local time;
                                    // Date.getHours and getMinutes are deprecated but still return
                                    // those fields.
                                    int hour = nowTime.getHours();
                                    int min = nowTime.getMinutes();


                                    //parse the time range as HH:mm & compare
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                    // Each part is parsed as HH:mm on the epoch day, so only the
                                    // hour and minute fields are compared. A part that does not
                                    // parse throws ParseException, which the catch turns into
                                    // 1404.
                                    Date startDate = sdf.parse(strTimeSplits[0]);
                                    Date endDate = sdf.parse(strTimeSplits[1]);

                                    // A start later than the end is an overnight window: the fix
                                    // is inside when it is at or after the start OR before the
                                    // end. With 23:00-05:00, 23:30 and 04:10 are inside, while
                                    // 12:00 fails both tests and gives 1001. A start equal to the
                                    // end matches neither branch and leaves 1000.
                                    if (startDate.after(endDate)) {
                                        //startDate is after endDate: 23:00-05:00
                                        if ((hour > startDate.getHours() || (hour == startDate.getHours() && min >= startDate.getMinutes())) || (hour < endDate.getHours() || ((hour == endDate.getHours()) && (min < endDate.getMinutes())))) {

                                            // The text before "(" is "80 @ ". Stripping non-digits
                                            // gives 80; text with no digit leaves 1000.
                                            String maxConditionalSpeed = maxSpeedEntity.maxSpeedConditional.substring(0, maxSpeedEntity.maxSpeedConditional.indexOf("("));
                                            if (maxConditionalSpeed.matches(".*[0-9].*")) {
                                                maxSpeedByConditional = Integer.parseInt(maxConditionalSpeed.replaceAll("[^0-9]", ""));
                                            }
                                        } else {
                                            // 1001 marks a conditional tag whose time window does
                                            // not cover now, so the plain maxspeed module below is
                                            // consulted.
                                            maxSpeedByConditional = 1001;
                                        }
                                    } else if (endDate.after(startDate)) {
                                        //endDate is after startDate: 08:00-16:30
                                        if ((hour > startDate.getHours() || (hour == startDate.getHours() && min >= startDate.getMinutes())) && (hour < endDate.getHours() || ((hour == endDate.getHours()) && (min < endDate.getMinutes())))) {
                                            String maxConditionalSpeed = maxSpeedEntity.maxSpeedConditional.substring(0, maxSpeedEntity.maxSpeedConditional.indexOf("("));
                                            if (maxConditionalSpeed.matches(".*[0-9].*")) {
                                                maxSpeedByConditional = Integer.parseInt(maxConditionalSpeed.replaceAll("[^0-9]", ""));
                                            }
                                        } else {
                                            maxSpeedByConditional = 1001;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        maxSpeedByConditional = 1002; //Ignore this module
                    }
                } catch (Exception ex) {

                    ex.printStackTrace();
                    maxSpeedByConditional = 1404;

                }//--- if conditions
                //-------- End: Conditions ----------

                //-------- OSM module ----------
                if (maxSpeedByConditional < 1000) {
                    //No checks

                } else {
                    // Reached whenever the conditional gave no limit. A usable conditional value
                    // skips all the lookups below, so their candidates stay 1000.
                    try {
                        // When the maxspeed tag exists it is the only source tried here, and
                        // maxspeed:type, road type and name are never consulted. A tag such as
                        // "signals" has no digits, leaves 1000, and ends as "No Data".
                        if (maxSpeedEntity.maxSpeed != null) {
                            //Original: MaxSpeed
                            maxSpeedSource = maxSpeedEntity.maxSpeed; //Original

                            if (maxSpeedEntity.maxSpeed.matches(".*[0-9].*")) {
                                // digit exist
                                maxSpeedSourceType = SpeedSourceType.EXPLICIT_MAXSPEED;
                            } else {
                                // digit not exist
                                maxSpeedSourceType = SpeedSourceType.NOT_EXPLICIT_MAXSPEED;
                            }

                            // "none" and "walk" are checked before digits are extracted, giving
                            // 999 (no limit) and 7 (walking pace).
                            if (maxSpeedEntity.maxSpeed.contains("none")) {
                                maxSpeedByOriginal = 999;
                            } else if (maxSpeedEntity.maxSpeed.contains("walk")) {
                                maxSpeedByOriginal = 7;
                            } else {
                                // Non-digits are removed. "30 mph" gives 30 × 1.609344 = 48.28,
                                // rounded up to 49 km/h, while "50" gives 50 directly.
                                String maxSpeedString = maxSpeedEntity.maxSpeed.replaceAll("[^0-9]", "");
                                if (maxSpeedString.matches(".*[0-9].*")) {
                                    if (maxSpeedEntity.maxSpeed.contains("mph")) {
                                        maxSpeedByOriginal = (int) (Math.ceil(Integer.parseInt(maxSpeedEntity.maxSpeed.replaceAll("[^0-9]", "")) * 1.609344));
                                    } else {
                                        maxSpeedByOriginal = Integer.parseInt(maxSpeedEntity.maxSpeed.replaceAll("[^0-9]", ""));
                                    }

                                }
                            }
                        } else {
                            try {
                                //Code
                                if (maxSpeedEntity.maxSpeedType != null) {
                                    maxSpeedSource = maxSpeedEntity.maxSpeedType; //Code
                                    maxSpeedSourceType = SpeedSourceType.MAXSPEEDTYPE;

                                    // Only these five German zone codes give a value. Any other
                                    // code leaves 1000, so the road type is tried next, but
                                    // maxSpeedSource keeps the unmatched code unless a later step
                                    // replaces it.
                                    switch (maxSpeedEntity.maxSpeedType) {

                                        case "DE:urban":
                                            maxSpeedByCode = 50;
                                            break;
                                        case "DE:rural":
                                            maxSpeedByCode = 100;
                                            break;
                                        case "DE:living_street":
                                            maxSpeedByCode = 7;
                                            break;
                                        case "DE:bicycle_road":
                                            maxSpeedByCode = 30;
                                            break;
                                        case "DE:motorway":
                                            maxSpeedByCode = 999;
                                            break;

                                    }
                                }

                                //Type
                                if (maxSpeedByCode == 1000) {
                                    if (maxSpeedEntity.roadType != null) {
                                        maxSpeedSource = maxSpeedEntity.roadType; //Type
                                        maxSpeedSourceType = SpeedSourceType.ROADTYPE;

                                        // Unlisted types such as "tertiary" leave 1000 and fall
                                        // through to the name check. maxSpeedSource and the source
                                        // type still name the road type until the name check
                                        // overwrites them.
                                        switch (maxSpeedEntity.roadType) {

                                            case "living_street":
                                                maxSpeedByType = 7;
                                                break;
                                            case "service":
                                                maxSpeedByType = 30;
                                                break;
                                            case "residential":
                                                maxSpeedByType = 50;
                                                break;
                                            case "primary":
                                                maxSpeedByType = 50;
                                                break;
                                            case "secondary":
                                                maxSpeedByType = 50;
                                                break;
                                            case "motorway":
                                                maxSpeedByType = 999;
                                                break;

                                        }
                                    }
                                }

                                //Name
                                if (maxSpeedByType == 1000) {
                                    //check motorway names: "A" followed by digits, e.g. A3
                                    if (maxSpeedEntity.roadName != null && !maxSpeedEntity.roadName.equals("") && maxSpeedEntity.roadName.length() >= 2 && maxSpeedEntity.roadName.replaceAll("\\s+", "").startsWith("A") && maxSpeedEntity.roadName.substring(1).trim().matches("^[0-9]*$")) {
                                        // The "A" test ignores whitespace, and everything after
                                        // the first character must trim to digits only. So "A3"
                                        // and "A 3" count as a motorway with no limit (999), but
                                        // "A3a" does not.
                                        maxSpeedSource = maxSpeedEntity.roadName; //Name
                                        maxSpeedSourceType = SpeedSourceType.ROADNAME;
                                        maxSpeedByName = 999;
                                    }
                                }
                            } catch (Exception ex) {
                                // A failure in the code, type or name lookups is recorded on
                                // maxSpeedByCode. Being 1000 or more, it is skipped by the
                                // selection like an empty result.
                                maxSpeedByCode = 1404;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        maxSpeedByOriginal = 1404;
                    }
                }
                //---- OSM end


                if (lastAddressName != null && !lastAddressName.equals("") && maxSpeedEntity.roadName != null && maxSpeedEntity.roadName.equals(lastAddressName)) {

                    // Only reached on a way-id change, so this counts how many consecutive way
                    // changes kept the same road name.
                    newAddressCount++;
                    if (newAddressCount >= 100) {
                        newAddressCount = 100;
                    }

                } else {
                    newAddressCount = 0;
                }

                // The name is updated after the comparison above so that comparison sees the
                // previous road. The id is stored even when no limit was found, so later fixes on
                // this way take the same-way branch against maxSpeed 1999.
                lastAddressName = maxSpeedEntity.roadName;
                lastAddressID = maxSpeedEntity.wayID;


                // Priority order: active conditional, then maxspeed, then maxspeed:type, then road
                // type, then road name. The first candidate below 1000 wins, and otherwise 1999
                // means no data.
                if (maxSpeedByConditional < 1000) {

                    osmMaxSpeed = maxSpeedByConditional;
                    maxSpeedSource = maxSpeedEntity.maxSpeedConditional;
                    maxSpeedSourceType = SpeedSourceType.CONDITIONALMAXSPEED;

                } else if (maxSpeedByOriginal < 1000) { //maxspeed

                    osmMaxSpeed = maxSpeedByOriginal;

                } else if (maxSpeedByCode < 1000) { //maxspeed:type

                    osmMaxSpeed = maxSpeedByCode;

                } else if (maxSpeedByType < 1000) { //type

                    osmMaxSpeed = maxSpeedByType;

                } else if (maxSpeedByName < 1000) { //name

                    osmMaxSpeed = maxSpeedByName;

                } else {
                    //1000 means no result, 1001 means conditional doesnt match, 1002 means no conditional, 1404 means error
                    osmMaxSpeed = 1999; //no data
                }

                //--------- maxSpeed method

                if (osmMaxSpeed < 7) {
                    // Any limit below 7 is raised to 7; for example maxspeed "5" becomes 7. This
                    // leaves 999 and 1999 untouched.
                    osmMaxSpeed = 7;
                }
                // Stored statically so that fixes on the same way id can compare against it
                // without recomputing.
                maxSpeed = osmMaxSpeed;
                String txtMaxSpeedMeter;
                if (osmMaxSpeed == 999) {
                    txtMaxSpeedMeter = "No Limit";
                } else if (osmMaxSpeed == 1999) {
                    txtMaxSpeedMeter = "No Data";
                } else {
                    txtMaxSpeedMeter = Integer.toString(osmMaxSpeed);
                }

                // The number of exclamation marks shows how the limit was inferred: "!" from
                // maxspeed:type, "!!" from road type, "!!!" from road name. A space is inserted
                // only when MainActivity is in front. An explicit or conditional limit gets no
                // mark.
                if (maxSpeedByCode < 1000) {
                    if (MainActivity.isForeground) {
                        txtMaxSpeedMeter = txtMaxSpeedMeter + " ";
                    }
                    txtMaxSpeedMeter = txtMaxSpeedMeter + "!";
                } else if (maxSpeedByType < 1000) {
                    if (MainActivity.isForeground) {
                        txtMaxSpeedMeter = txtMaxSpeedMeter + " ";
                    }
                    txtMaxSpeedMeter = txtMaxSpeedMeter + "!!";
                } else if (maxSpeedByName < 1000) {
                    if (MainActivity.isForeground) {
                        txtMaxSpeedMeter = txtMaxSpeedMeter + " ";
                    }
                    txtMaxSpeedMeter = txtMaxSpeedMeter + "!!!";
                }


                if (newAddressCount < 0) {
                    if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {// use your method from within the ui thread
                        _activity.runOnUiThread(new Runnable()// use your method from within the ui thread
                        {
                            @Override
                            public void run() {
                                MainActivity.txtGPSSpeedMeter.setTextColor(Color.parseColor("#ffffff"));
                            }
                        });
                    }

                } else if (osmMaxSpeed < 1000) {
                    // 999 ("No Limit") also passes this test. A new way with a usable limit
                    // re-arms both once-per-way alarms.
                    roadIdAlarmCount = 0;
                    roadIdHardAlarmCount = 0;
                    //Main
                    if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {// use your method from within the ui thread
                        final String finalTxtMaxSpeedMeter = txtMaxSpeedMeter;
                        _activity.runOnUiThread(new Runnable()// use your method from within the ui thread
                        {
                            @Override
                            public void run() {
                                MainActivity.txtAddressName.setText(maxSpeedEntity.roadName);

                                if (finalTxtMaxSpeedMeter != null && !finalTxtMaxSpeedMeter.equals("")) {
                                    // Font size shrinks with label length: "50" → 28, "120" → 22,
                                    // "50 !" → 18, "50 !!" → 14, and "No Limit" → 14. A label such
                                    // as "120 !!!" matches none of these cases and keeps the
                                    // previous size.
                                    if (finalTxtMaxSpeedMeter.length() <= 2) {
                                        MainActivity.txtValidSpeedMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                                    } else if (finalTxtMaxSpeedMeter.length() <= 3) {
                                        MainActivity.txtValidSpeedMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                                    } else if (finalTxtMaxSpeedMeter.length() <= 4) {
                                        MainActivity.txtValidSpeedMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    } else if (finalTxtMaxSpeedMeter.length() <= 5) {
                                        MainActivity.txtValidSpeedMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                    } else if (finalTxtMaxSpeedMeter.startsWith("No")) {
                                        MainActivity.txtValidSpeedMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                    }
                                }

                                MainActivity.txtValidSpeedMeter.setText(finalTxtMaxSpeedMeter);
                            }
                        });
                    }
                    //Overlay
                    else if (OverlayService.overlayView != null) {
                        // The view is looked up again on each update and kept in the static field
                        // that the overlay code reads.
                        OverlayService.txtOverlayMaxSpeed = OverlayService.overlayView.findViewById(R.id.txtOverlayMaxSpeed);

                        if (OverlayService.txtOverlayMaxSpeed != null && txtMaxSpeedMeter != null) {

                            // Same length rule as the main screen, with smaller sizes for the
                            // overlay.
                            if (txtMaxSpeedMeter.length() <= 2) {
                                OverlayService.txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                            } else if (txtMaxSpeedMeter.length() <= 3) {
                                OverlayService.txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            } else if (txtMaxSpeedMeter.length() <= 4) {
                                OverlayService.txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            } else if (txtMaxSpeedMeter.length() <= 5) {
                                OverlayService.txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            } else if (txtMaxSpeedMeter.startsWith("No")) {
                                OverlayService.txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                            }

                            OverlayService.txtOverlayMaxSpeed.setText(txtMaxSpeedMeter);
                        }

                    }

                    //----------- overspeeding
                    if ((_speed) > maxSpeed && _speed >= 12) {

                        // A fix counts as a violation only above the limit and at 12 or more; with
                        // maxSpeed 999 or 1999, normal speeds never trigger it.
                        if (MainActivity.isForeground == false && OverlayService.overlayView != null) {
                            OverlayService.txtOverlaySpeed = OverlayService.overlayView.findViewById(R.id.txtOverlaySpeed);
                            OverlayService.txtOverlaySpeed.setTextColor(Color.rgb(255, 55, 55));
                        }

                        violationCount++;

                        // For a 50 limit, 62, 63 and 61 all count as hard and bring
                        // hardViolationCount to 3, while a 55 fix resets it to 0.
                        if (_speed >= maxSpeed + 10) {
                            hardViolationCount++;
                        } else { //reset
                            hardViolationCount = 0;
                        }

                        if (violationCount >= 3) {

                            //Alarm plays once per road id
                            if (hardViolationCount >= 3 && continuousHardViolationCount < hardViolationCount) {
                                // A hard alarm needs three consecutive hard fixes and a hard count
                                // that grew on this fix. Trace for limit 50 with speeds 55, 62,
                                // 63, 64: at the third fix hard=2, so neither alarm sounds; at the
                                // fourth fix hard=3 > 2 and the hard alarm sounds.
                                if (roadIdHardAlarmCount == 0) {
                                    // The counter increases even when no sound plays, so a silent
                                    // fix still uses up this way's single alarm.
                                    if (MainActivity.isForeground || MainActivity.speedMonitoring) { //sound only in foreground or while monitoring
                                        MainActivity.mediaPlayer2.start();
                                    }
                                    roadIdHardAlarmCount++;
                                }


                            } else if (continuousHardViolationCount >= hardViolationCount) {
                                // After continuousHardViolationCount is copied at the end of each
                                // violating fix, this holds whenever the hard count did not grow
                                // on this fix. Speeds 55, 56, 57 keep both counts at 0, so the
                                // normal alarm sounds on the third fix.
                                if (roadIdAlarmCount == 0) {
                                    if (MainActivity.isForeground || MainActivity.speedMonitoring) { //sound only in foreground or while monitoring
                                        MainActivity.mediaPlayer.start();
                                    }
                                    roadIdAlarmCount++;
                                }
                            }

                        }


                        //=================Build violation entry=============

                        if (violationCount != 0 && violationCount >= 3) {
                            // Records are added at violationCount 3, 6, 9 and so on, not on every
                            // over-limit fix.
                            if (violationCount % 3 == 0) { //every third consecutive violation

                                int batLevel = 0;// get battery info
                                // Registering a null receiver for ACTION_BATTERY_CHANGED just
                                // returns the last sticky battery broadcast, from which the raw
                                // level and the charging status are read.
                                Intent iBatteryStatus = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                batLevel = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                                Boolean isCharging = false; //read battery charging status update
                                int status = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                                LocationEntity newLocationEntity = new LocationEntity(_latitude, _longitude, _speed, LocationEntity.SpeedUnitType.KMH.ordinal(), _time, _course, _altitude, _accuracy, batLevel, isCharging, true, "violation", LocationEntity.ProviderType.GPS);

                                newLocationEntity.StreetName = maxSpeedEntity.roadName;
                                newLocationEntity.StreetId = maxSpeedEntity.wayID;
                                newLocationEntity.StreetType = maxSpeedEntity.roadType;
                                newLocationEntity.StreetMaxSpeed = maxSpeed;
                                newLocationEntity.StreetMaxSpeedSource = maxSpeedSource;
                                // maxSpeedSourceType holds the source of the current limit; the
                                // enum ordinal is what the record stores.
                                newLocationEntity.StreetMaxSpeedSourceType = maxSpeedSourceType.ordinal();
                                newLocationEntity.IsViolation = true;

                                // Same test as the hard alarm, so a record is marked hard exactly
                                // when a hard alarm would be due.
                                if (hardViolationCount >= 3 && continuousHardViolationCount < hardViolationCount) {
                                    newLocationEntity.IsHardViolation = true;
                                } else {
                                    newLocationEntity.IsHardViolation = false;
                                }

                                newLocationEntity.IsHeartBeat = false;
                                //Get max speed unit type

                                newLocationEntity.StreetMaxSpeedUnit = LocationEntity.SpeedUnitType.None.ordinal();
                                // The unit is taken from the raw tag text: "mph" gives MPH, "kmh"
                                // gives KMH, and a bare number or an absent tag gives None.
                                // StreetMaxSpeed itself is already in km/h.
                                if (maxSpeedEntity.maxSpeed != null) {
                                    if (maxSpeedEntity.maxSpeed.toLowerCase().contains("mph")) {
                                        newLocationEntity.StreetMaxSpeedUnit = LocationEntity.SpeedUnitType.MPH.ordinal();
                                    } else if (maxSpeedEntity.maxSpeed.toLowerCase().contains("kmh")) {
                                        newLocationEntity.StreetMaxSpeedUnit = LocationEntity.SpeedUnitType.KMH.ordinal();
                                    }
                                }

                                //---------- Battery level
                                BatteryManager bm2 = (BatteryManager) _context.getSystemService(Context.BATTERY_SERVICE);
                                // Battery is then set to BATTERY_PROPERTY_CAPACITY, the remaining
                                // charge as a percentage.
                                newLocationEntity.Battery = bm2.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                                //---------

                                newLocationEntity.ListId = MainActivity.violationList.size();
                                // ListId, set just above from the list size before the add, equals
                                // the new entry's index in violationList as long as nothing is
                                // removed.
                                newLocationEntity.processState = LocationEntity.ProcessType.GoToProcess;
                                MainActivity.violationList.add(newLocationEntity);

                                Log.i("AddViolation", "AddToViolationList");
                            }

                        }

                        // Must run after the alarm and record checks, because both compare against
                        // the value left by the previous violating fix.
                        continuousHardViolationCount = hardViolationCount;

                        if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {// use your method from within the ui thread
                            _activity.runOnUiThread(new Runnable()// use your method from within the ui thread
                            {
                                @Override
                                public void run() {
                                    MainActivity.txtGPSSpeedMeter.setTextColor(Color.parseColor("#de0a26"));
                                }
                            });
                        }

                    } else {
                        // A single fix at or below the limit (or below 12) ends the run, so the
                        // next violation starts counting from 1 again.
                        violationCount = 0; //Reset
                        hardViolationCount = 0;
                        continuousHardViolationCount = 0;

                        if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {// use your method from within the ui thread
                            _activity.runOnUiThread(new Runnable()// use your method from within the ui thread
                            {
                                @Override
                                public void run() {
                                    MainActivity.txtGPSSpeedMeter.setTextColor(Color.parseColor("#ffffff"));
                                }
                            });
                        } else if (OverlayService.overlayView != null) {
                            // When MainActivity is not in front, the overlay's speed text is reset
                            // to white instead.
                            OverlayService.txtOverlaySpeed = OverlayService.overlayView.findViewById(R.id.txtOverlaySpeed);
                            OverlayService.txtOverlaySpeed.setTextColor(Color.rgb(255, 255, 255));
                        }
                    }


                } else {

                    //Bad Data of OSM
                    if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {// use your method from within the ui thread

                        // Reached when osmMaxSpeed is 1999. maxSpeed is now 1999 and lastAddressID
                        // already holds this way, so later fixes on the same way cannot register
                        // violations.
                        _activity.runOnUiThread(new Runnable()// use your method from within the ui thread
                        {
                            @Override
                            public void run() {
                                MainActivity.txtValidSpeedMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                MainActivity.txtValidSpeedMeter.setText("Bad Data!");
                                MainActivity.txtAddressName.setText(maxSpeedEntity.roadName);
                            }
                        });
                    } else {
                        // With 900 ms, the toast is shown once and then cancelled; the one-second
                        // repeat never fires.
                        Toast toast = Toast.makeText(_context, "Bad Data!", Toast.LENGTH_SHORT);
                        showMyToast(toast, 900);
                        Log.i(TAG, "Bad Data!");
                    }


                }
            }
            else {
                //Same road as before: reuse the stored max speed

                if (_speed > maxSpeed && _speed >= 12) {
                    // Uses maxSpeed from the last way change. Counters continue from earlier
                    // fixes, and the alarm counters are not reset because the way did not change.
                    if (MainActivity.isForeground == false && OverlayService.overlayView != null) {
                        OverlayService.txtOverlaySpeed = OverlayService.overlayView.findViewById(R.id.txtOverlaySpeed);
                        OverlayService.txtOverlaySpeed.setTextColor(Color.parseColor("#de0a26"));
                    }

                    violationCount++;
                    if (_speed >= maxSpeed + 10) {
                        hardViolationCount++;
                    } else { //reset
                        hardViolationCount = 0;
                    }


                    if (violationCount >= 3) {

                        //Alarm plays once per road id, and repeats every third violation while the screen is off in background
                        if (hardViolationCount >= 3 && continuousHardViolationCount < hardViolationCount) {
                            // Besides the first hard alarm on this way, the alarm repeats in the
                            // background with the screen off whenever hardViolationCount reaches a
                            // multiple of 3, for example at 6 and 9, provided it grew on this fix.
                            if (roadIdHardAlarmCount == 0 || (!MainActivity.isForeground && !OverlayService.powerManager.isScreenOn() && ((hardViolationCount % 3 == 0)))) {
                                if (MainActivity.isForeground || MainActivity.speedMonitoring) { //sound only in foreground or while monitoring
                                    MainActivity.mediaPlayer2.start();
                                }
                                roadIdHardAlarmCount++;
                            }


                        } else if (continuousHardViolationCount >= hardViolationCount) {
                            // The normal alarm repeats in the background with the screen off at
                            // violationCount 6, 9 and so on.
                            if (roadIdAlarmCount == 0 || (!MainActivity.isForeground && !OverlayService.powerManager.isScreenOn() && violationCount % 3 == 0)) {
                                if (MainActivity.isForeground || MainActivity.speedMonitoring) { //sound only in foreground or while monitoring
                                    MainActivity.mediaPlayer.start();
                                }
                                roadIdAlarmCount++;
                            }
                        }


                    }

                    //=================Build violation entry=============

                    if (violationCount != 0 && violationCount >= 3) {
                        // Builds the same violation record as the new-way branch.
                        if (violationCount % 3 == 0) { //every third consecutive violation

                            int batLevel = 0;// get battery info
                            Intent iBatteryStatus = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                            batLevel = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            Boolean isCharging = false; //read battery charging status update
                            int status = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                            LocationEntity newLocationEntity = new LocationEntity(_latitude, _longitude, _speed, LocationEntity.SpeedUnitType.KMH.ordinal(), _time, _course, _altitude, _accuracy, batLevel, isCharging, true, "violation", LocationEntity.ProviderType.GPS);

                            newLocationEntity.StreetName = maxSpeedEntity.roadName;
                            newLocationEntity.StreetId = maxSpeedEntity.wayID;
                            newLocationEntity.StreetType = maxSpeedEntity.roadType;
                            newLocationEntity.StreetMaxSpeed = maxSpeed;
                            newLocationEntity.StreetMaxSpeedSource = maxSpeedSource;
                            newLocationEntity.StreetMaxSpeedSourceType = maxSpeedSourceType.ordinal();
                            newLocationEntity.IsViolation = true;

                            if (hardViolationCount >= 3 && continuousHardViolationCount < hardViolationCount) {
                                newLocationEntity.IsHardViolation = true;
                            } else {
                                newLocationEntity.IsHardViolation = false;
                            }

                            newLocationEntity.IsHeartBeat = false;
                            //Get max speed unit type

                            newLocationEntity.StreetMaxSpeedUnit = LocationEntity.SpeedUnitType.None.ordinal();
                            if (maxSpeedEntity.maxSpeed != null) {
                                if (maxSpeedEntity.maxSpeed.toLowerCase().contains("mph")) {
                                    newLocationEntity.StreetMaxSpeedUnit = LocationEntity.SpeedUnitType.MPH.ordinal();
                                } else if (maxSpeedEntity.maxSpeed.toLowerCase().contains("kmh")) {
                                    newLocationEntity.StreetMaxSpeedUnit = LocationEntity.SpeedUnitType.KMH.ordinal();
                                }
                            }

                            //---------- Battery level
                            BatteryManager bm2 = (BatteryManager) _context.getSystemService(Context.BATTERY_SERVICE);
                            newLocationEntity.Battery = bm2.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                            //---------

                            newLocationEntity.ListId = MainActivity.violationList.size();
                            newLocationEntity.processState = LocationEntity.ProcessType.GoToProcess;
                            MainActivity.violationList.add(newLocationEntity);

                            Log.i("AddViolation", "AddToViolationList");
                        }

                    }

                    // Must come after the checks above for the same reason as in the new-way
                    // branch.
                    continuousHardViolationCount = hardViolationCount;

                    if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {// use your method from within the ui thread
                        _activity.runOnUiThread(new Runnable()// use your method from within the ui thread
                        {
                            @Override
                            public void run() {
                                MainActivity.txtGPSSpeedMeter.setTextColor(Color.parseColor("#de0a26"));
                            }
                        });
                    }

                } else {
                    // Same reset and colour restore as in the new-way branch.
                    violationCount = 0; //Reset
                    hardViolationCount = 0;
                    continuousHardViolationCount = 0;

                    if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {// use your method from within the ui thread
                        _activity.runOnUiThread(new Runnable()// use your method from within the ui thread
                        {
                            @Override
                            public void run() {
                                MainActivity.txtGPSSpeedMeter.setTextColor(Color.parseColor("#ffffff"));
                            }
                        });
                    } else if (OverlayService.overlayView != null) {
                        OverlayService.txtOverlaySpeed = OverlayService.overlayView.findViewById(R.id.txtOverlaySpeed);
                        OverlayService.txtOverlaySpeed.setTextColor(Color.rgb(255, 255, 255));
                    }
                }
            }

        } else {
            //Bad Response!
            Log.i(TAG, "Bad Response!");

            // A null result leaves lastAddressID, maxSpeed and all counters unchanged, so the next
            // successful fix is compared with the previous way.
            if (MainActivity.isForeground && _activity != null && _activity instanceof MainActivity) {

                _activity.runOnUiThread(new Runnable()//Update at MainActivity
                {
                    @Override
                    public void run() {
                        MainActivity.txtValidSpeedMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        MainActivity.txtValidSpeedMeter.setText("Bad Response!");

                        MainActivity.txtGPSSpeedMeter.setTextColor(Color.parseColor("#ffffff"));
                    }
                });

            }
        }

        // Reached on every path, whether the result was a new way, the same way or null.
        isMaxSpeedReceived = true;

    }

    /**
     * Shows the toast at once and then every second, and cancels both after howLong milliseconds.
     * 900 ms is less than the one-second repeat, so that call shows the toast once.
     */
    public void showMyToast(final Toast toast, final int howLong) { // how long in milliseconds

        // Both timers run their tasks on their own background threads; the first repeats show()
        // every 1000 ms starting immediately.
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
                // Cancelling both timers ends their threads, so neither keeps running after the
                // toast is dismissed.
                toast.cancel();
                timer.cancel();
                cancelTimer.cancel();
            }
        }, howLong);
    }


}
