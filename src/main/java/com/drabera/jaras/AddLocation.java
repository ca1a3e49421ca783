/*
 * Builds a JSON body from one LocationEntity, posts it to /api/AddLocation off the main thread,
 * and then records the outcome on the main thread. The HTTP status alone decides success. Any
 * exception while building or sending counts as failure. Every field is read when the task runs,
 * so it sends the entity as it is at that moment. The device id comes from
 * MainActivity.deviceIMEI, which MainActivity loads from preferences before it starts location
 * updates.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Uploads one recorded position, violation entry or (isLastLocation) the periodic last location
 * to the app server. A recorded entry ends as ProcessFinished, or as RetryProcess so that the next
 * fix sends it again. Touches no views; the activity may be null.
 */
public class AddLocation extends AsyncTask<Void, Void, Boolean> {

    private String TAG = "AddLocation";

    private Context _context;
    private Activity _activity;
    private LocationEntity _location;
    /**
     * True for the periodic send. It forces IsHeartBeat to true in the body and keeps
     * onPostExecute from changing the entity's process state.
     */
    private boolean _isLastLocation;

    public AddLocation(Context context, Activity activity, LocationEntity location, boolean isLastLocation) {
        this._context = context;
        this._activity = activity;
        this._location = location;
        this._isLastLocation = isLastLocation;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            LocationEntity loc = _location;
            JSONObject json = new JSONObject();
            json.put("Imei", MainActivity.deviceIMEI);
            json.put("Latitude", loc.Latitude);
            json.put("Longitude", loc.Longitude);
            json.put("Speed", Float.valueOf(loc.Speed));
            // Nullable fields are put as JSONObject.NULL so that the key is still present.
            // JSONObject.put with a Java null would remove the key instead.
            json.put("Altitude", loc.Altitude != null ? loc.Altitude : JSONObject.NULL);
            json.put("Accuracy", Float.valueOf(loc.Accuracy));
            json.put("Battery", loc.Battery);
            json.put("Alarm", loc.Alarm != null ? loc.Alarm : JSONObject.NULL);
            json.put("LocationTime", loc.LocationTime);
            json.put("Course", Float.valueOf(loc.Course));
            json.put("IsViolation", loc.IsViolation != null ? loc.IsViolation : JSONObject.NULL);
            json.put("ListId", loc.ListId);
            json.put("Ignition", loc.Ignition);
            json.put("Charging", loc.Charging != null ? loc.Charging : JSONObject.NULL);
            json.put("SpeedUnit", loc.SpeedUnit);
            json.put("StreetMaxSpeed", Float.valueOf(loc.StreetMaxSpeed));
            json.put("StreetMaxSpeedUnit", loc.StreetMaxSpeedUnit);
            json.put("StreetId", loc.StreetId != null ? loc.StreetId : JSONObject.NULL);
            json.put("StreetName", loc.StreetName != null ? loc.StreetName : JSONObject.NULL);
            json.put("StreetType", loc.StreetType != null ? loc.StreetType : JSONObject.NULL);
            json.put("StreetMaxSpeedSource", loc.StreetMaxSpeedSource != null ? loc.StreetMaxSpeedSource : JSONObject.NULL);
            json.put("StreetMaxSpeedSourceType", loc.StreetMaxSpeedSourceType);
            json.put("HDOP", loc.HDOP);
            // CreationTime is sent as the value of getTime(), or as JSON null when the entity has
            // none.
            json.put("CreationTime", loc.CreationTime != null ? loc.CreationTime.getTime() : JSONObject.NULL);
            json.put("IsHardViolation", loc.IsHardViolation != null ? loc.IsHardViolation : JSONObject.NULL);
            // A heartbeat is flagged either by this task's mode or by the entity itself. A null
            // IsHeartBeat counts as false through Boolean.TRUE.equals.
            json.put("IsHeartBeat", _isLastLocation || Boolean.TRUE.equals(loc.IsHeartBeat));
            // The provider is sent by its constant name, for example GpsProvider, not by its
            // ordinal.
            json.put("ProviderType", loc.providerType != null ? loc.providerType.name() : JSONObject.NULL);

            int responseCode = RegisterDevice.postToAppServer(_context, "/api/AddLocation", json);
            // Only a 2xx code counts as delivered: 200 or 201 is success, while 304 or 500 is
            // failure.
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            Log.i(TAG, "Send failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Runs on the main thread after doInBackground. The heartbeat case is tested first, so the
        // entity passed for a heartbeat keeps its process state whatever the result.
        if (_isLastLocation) {
            Log.i(TAG, "Last location sent: " + result);
        } else if (result) {
            _location.setProcessState(LocationEntity.ProcessType.ProcessFinished);
        } else {
            _location.setProcessState(LocationEntity.ProcessType.RetryProcess);
        }
    }
}
