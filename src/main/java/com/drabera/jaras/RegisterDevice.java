/*
 * Registers the device with the app server off the main thread, then acts on the answer on the
 * main thread. doInBackground builds the device record with deviceJson, posts it through
 * postToAppServer and keeps the HTTP status in responseCode; onPostExecute reads both the success
 * flag and that status. On a 2xx answer the form values go to the default shared preferences and
 * to MainActivity's static fields, then MainActivity is started and the calling activity finished.
 * Otherwise one of two dialogs is shown, depending on whether any status came back, and
 * RegisterActivity's static register button is enabled again.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the registration form to the app server. On success the registration is saved and the
 * main screen opens; on failure the user is told and the register button is enabled again.
 */
public class RegisterDevice extends AsyncTask<Void, Void, Boolean> {

    private String TAG = "RegisterDevice";

    private Context _context;
    private Activity _activity;

    /**
     * Form values from the constructor, read first by doInBackground for the request and later by
     * onPostExecute for saving.
     */
    String _imei, _fullName, _nationalId, _phone, _plaque, _deviceModel, _androidVersion, _appVersion;

    // HTTP status of the answer; 0 while the server could not be reached.
    int responseCode = 0;

    public RegisterDevice(Context context, Activity activity, String imei, String fullName, String nationalId, String phone,
                          String plaque, String deviceModel, String androidVersion, String appVersion) {
        this._context = context;
        this._activity = activity;
        this._imei = imei;
        this._fullName = fullName;
        this._nationalId = nationalId;
        this._phone = phone;
        this._plaque = plaque;
        this._deviceModel = deviceModel;
        this._androidVersion = androidVersion;
        this._appVersion = appVersion;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            responseCode = postToAppServer(_context, "/api/RegisterDevice", deviceJson(_imei, _fullName, _nationalId, _phone,
                    _plaque, _deviceModel, _androidVersion, _appVersion));
            // Only 2xx counts as success: 201 gives true, while 409 gives false with responseCode
            // left at 409.
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            Log.i(TAG, "Register failed: " + e);
            return false;
        }
    }

    // The device record, as registration and the device update send it.
    static JSONObject deviceJson(String imei, String fullName, String nationalId, String phone, String plaque,
                                 String deviceModel, String androidVersion, String appVersion) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Imei", imei);
        json.put("FullName", fullName);
        json.put("NationalId", nationalId);
        json.put("Phone", phone);
        json.put("Plaque", plaque);
        json.put("DeviceModel", deviceModel);
        json.put("AndroidVersion", androidVersion);
        json.put("AppVersion", appVersion);
        return json;
    }

    /**
     * Posts the JSON to the app server at the address of the AppServerUrl setting and returns the
     * HTTP status. Throws when the server can't be reached.
     */
    static int postToAppServer(Context context, String path, JSONObject json) throws IOException {
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("AppServerUrl", "https://appvendor.example");

        // A timeout on connect or read throws an IOException, which the caller treats as an
        // unreachable server.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(json.toString(), mediaType);
        Request request = new Request.Builder().url(serverUrl + path).post(body).build();

        // execute blocks until the answer arrives, so this must run off the main thread, as
        // doInBackground does. Any status, including 4xx and 5xx, returns normally, and
        // try-with-resources closes the response after its body is read for the log.
        try (Response response = client.newCall(request).execute()) {
            Log.i("AppServer", path + " " + response.code() + ": " + response.body().string());
            return response.code();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("DeviceIMEI", _imei);
            editor.putString("DriverName", _fullName);
            editor.putString("NationalId", _nationalId);
            editor.putString("Phone", _phone);
            editor.putString("Plaque", _plaque);
            editor.putString("AppVersion", _appVersion);
            // apply writes to disk in the background, but the new values are visible to readers of
            // these preferences at once.
            editor.apply();

            // Mirrors the saved values into MainActivity's statics so they agree with the
            // preferences without a reload.
            MainActivity.deviceIMEI = _imei;
            MainActivity.myDriverName = _fullName;
            MainActivity.myNationalId = _nationalId;
            MainActivity.myPhone = _phone;
            MainActivity.myPlaque = _plaque;
            MainActivity.myAppVersion = _appVersion;

            Intent intent = new Intent(_context, MainActivity.class);
            _context.startActivity(intent);
            // A null activity is allowed; the new screen still opens, but no screen is finished.
            if (_activity != null)
                _activity.finish();
        } else {
            // 0 means no status ever arrived; any other value means the server answered and
            // refused the registration.
            if (responseCode == 0) {
                new AlertDialog.Builder(_context)
                        .setTitle("خطای برقراری ارتباط")
                        .setMessage("ارتباط با سرور برقرار نشد، لطفا دوباره تلاش کنید")
                        .setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                new AlertDialog.Builder(_context)
                        .setTitle("ثبت نام انجام نشد")
                        .setMessage("اطلاعات ثبت نام توسط سرور پذیرفته نشد")
                        .setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }

            // The button is re-enabled only on failure so the user can retry; on success the
            // screen is finished instead.
            if (RegisterActivity.btnRegister != null)
                RegisterActivity.btnRegister.setEnabled(true);
        }
    }
}
