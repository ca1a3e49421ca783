/*
 * Posts the fields built by RegisterDevice.deviceJson to /api/UpdateDevice off the main thread,
 * and accepts only a 2xx code. Back on the main thread, acceptance updates both
 * MainActivity.myPlaque and the "Plaque" preference that MainActivity reads in onCreate, and can
 * finish the calling activity. Refusal or any exception shows an error dialog unless the task is
 * silent.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Sends the device details with a changed plaque to the app server. The plaque is stored only
 * after the server accepts it.
 */
public class GetDevice extends AsyncTask<Void, Void, Boolean> {

    private String TAG = "GetDevice";

    private Context _context;
    private Activity _activity;

    /**
     * These values are sent as given. Only _plaque is kept locally, and only after success.
     */
    String _imei, _driverName, _nationalId, _phone, _plaque, _deviceModel, _androidVersion, _appVersion;

    // finishOnSuccess: close the calling activity once the server accepted the update.
    // silent: tell the user nothing when the update fails (it is only logged).
    boolean _finishOnSuccess, _silent;

    public GetDevice(Context context, Activity activity, String imei, String driverName, String nationalId, String phone,
                     String plaque, String deviceModel, String androidVersion, String appVersion,
                     boolean finishOnSuccess, boolean silent) {
        this._context = context;
        this._activity = activity;
        this._imei = imei;
        this._driverName = driverName;
        this._nationalId = nationalId;
        this._phone = phone;
        this._plaque = plaque;
        this._deviceModel = deviceModel;
        this._androidVersion = androidVersion;
        this._appVersion = appVersion;
        this._finishOnSuccess = finishOnSuccess;
        this._silent = silent;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            int responseCode = RegisterDevice.postToAppServer(_context, "/api/UpdateDevice", RegisterDevice.deviceJson(_imei,
                    _driverName, _nationalId, _phone, _plaque, _deviceModel, _androidVersion, _appVersion));
            // For example, 200 or 204 means accepted, while 400 or 500 means rejected.
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            Log.i(TAG, "Update failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            // The static field is set as well as the preference, so screens already running see
            // the new plaque without rereading settings.
            MainActivity.myPlaque = _plaque;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("Plaque", _plaque);
            // apply writes to disk asynchronously. The in-memory value above is already current.
            editor.apply();

            // The activity is optional, so it is null-checked before finishing.
            if (_finishOnSuccess && _activity != null)
                _activity.finish();
        } else if (!_silent) {
            // The dialog is built on _context, which must be an activity context for the dialog to
            // appear.
            new AlertDialog.Builder(_context)
                    .setTitle("خطای برقراری ارتباط")
                    .setMessage("تغییر پلاک در سرور ثبت نشد، لطفا دوباره تلاش کنید")
                    .setPositiveButton(android.R.string.yes, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }
}
