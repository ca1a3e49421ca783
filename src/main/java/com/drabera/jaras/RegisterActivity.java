/*
 * Collects a name, national ID, phone number and an eight-cell plaque, checks them along with
 * three permissions, and starts a RegisterDevice background task that sends them with device
 * details. onCreate sets up a key listener that keeps one character per plaque cell and moves
 * focus forward, plus click handlers for the register button and three permission icons.
 * Permission states live in static fields of PermissionChecker: checkPermissions refreshes them
 * and recolours the icons, and onResume, the register handler and the icon handlers read them
 * afterwards. onResume asks for one missing permission at a time, in the order location, battery,
 * overlay. Register validates the fields in order, then goToRegister checks connectivity, builds
 * the plaque string and runs the task on the thread-pool executor.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class RegisterActivity extends Activity {

    String TAG = "RegisterRegister";
    /**
     * Static, so this button and the plaque fields below always point at the views of the most
     * recently created instance of this activity.
     */
    static Button btnRegister;
    ImageButton btnLocationPermissionR, btnBatteryPermissionR, btnOverlayPermissionR;
    EditText edtFullName, edtNationalId, edtPhone;
    /**
     * The eight plaque cells in on-screen order. The third holds a character and the rest hold one
     * digit each, and goToRegister joins them in this order.
     */
    static EditText edtPlaque1thNumR, edtPlaque2thNumR, edtPlaqueCharR, edtPlaque4thNumR, edtPlaque5thNumR, edtPlaque6thNumR, edtPlaque7thNumR,
            edtPlaque8thNumR;

    private static final int REQUEST_PHONE_STATE = 1;

    Handler keyWatcherHandler;
    Runnable keyWatcherRunnable;
    /**
     * Gate for the plaque key listener. It is cleared when a key is acted on and set back to true
     * by keyWatcherRunnable 200 ms later, so keys arriving in that window are neither cleared nor
     * move focus.
     */
    Boolean blnKeyAllow = true;

    Context context;

    /**
     * Filled just before registration, imei in the register click handler and the rest in
     * goToRegister, then all handed to RegisterDevice.
     */
    String fullName, nationalId, phone, plaque, deviceModel, androidVersion, appVersion, imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Kept so the anonymous listeners below can reach the activity, since inside them this
        // means the listener.
        context = this;
        edtFullName = findViewById(R.id.edtFullName);
        edtNationalId = findViewById(R.id.edtNationalId);
        edtPhone = findViewById(R.id.edtPhone);
        btnRegister = findViewById(R.id.btnRegister);

        edtPlaque1thNumR = findViewById(R.id.edtPlaque1thNumR);
        edtPlaque2thNumR = findViewById(R.id.edtPlaque2thNumR);
        edtPlaqueCharR = findViewById(R.id.edtPlaqueCharR);
        edtPlaque4thNumR = findViewById(R.id.edtPlaque4thNumR);
        edtPlaque5thNumR = findViewById(R.id.edtPlaque5thNumR);
        edtPlaque6thNumR = findViewById(R.id.edtPlaque6thNumR);
        edtPlaque7thNumR = findViewById(R.id.edtPlaque7thNumR);
        edtPlaque8thNumR = findViewById(R.id.edtPlaque8thNumR);

        btnLocationPermissionR = findViewById(R.id.btnLocationPermissionR);
        btnBatteryPermissionR = findViewById(R.id.btnBatteryPermissionR);
        btnOverlayPermissionR = findViewById(R.id.btnOverlayPermissionR);

        // Shared by all eight plaque cells. Returning false lets the field still handle the key,
        // so clearing first leaves only the newly typed character: a cell showing 3 that receives
        // 7 ends up holding 7.
        View.OnKeyListener keyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete empties the cell outright and bypasses the gate, so it never moves focus.
                if (keyCode == KeyEvent.KEYCODE_DEL && v instanceof EditText)
                    ((EditText) v).getText().clear();
                else {
                    if (blnKeyAllow) {
                        blnKeyAllow = false;
                        ((EditText) v).getText().clear();
                        // Focus moves 1, 2, 4, 5, 6, 7, 8. From the second cell it jumps to the
                        // fourth, skipping the character cell, and the character and eighth cells
                        // keep focus after a key.
                        if (v == edtPlaque1thNumR) {
                            edtPlaque1thNumR.clearFocus();
                            edtPlaque2thNumR.requestFocus();
                            edtPlaque2thNumR.setCursorVisible(true);
                        } else if (v == edtPlaque2thNumR) {
                            edtPlaque2thNumR.clearFocus();
                            edtPlaque4thNumR.requestFocus();
                            edtPlaque4thNumR.setCursorVisible(true);
                        } else if (v == edtPlaque4thNumR) {
                            edtPlaque4thNumR.clearFocus();
                            edtPlaque5thNumR.requestFocus();
                            edtPlaque5thNumR.setCursorVisible(true);
                        } else if (v == edtPlaque5thNumR) {
                            edtPlaque5thNumR.clearFocus();
                            edtPlaque6thNumR.requestFocus();
                            edtPlaque6thNumR.setCursorVisible(true);
                        } else if (v == edtPlaque6thNumR) {
                            edtPlaque6thNumR.clearFocus();
                            edtPlaque7thNumR.requestFocus();
                            edtPlaque7thNumR.setCursorVisible(true);
                        } else if (v == edtPlaque7thNumR) {
                            edtPlaque7thNumR.clearFocus();
                            edtPlaque8thNumR.requestFocus();
                            edtPlaque8thNumR.setCursorVisible(true);
                        }
                        // Reopens the gate after 200 ms. Until then a quick follow-up key is
                        // neither cleared nor moves focus again.
                        keyWatcherHandler.postDelayed(keyWatcherRunnable, 200);
                    }
                }
                return false;
            }
        };

        // Created before the listeners are attached below, so keyWatcherHandler is already set
        // when the first key reaches the listener.
        keyWatcherHandler = new Handler();
        keyWatcherRunnable = new Runnable() {
            @Override
            public void run() {
                blnKeyAllow = true;
            }
        };


        edtPlaque1thNumR.setOnKeyListener(keyListener);
        edtPlaque2thNumR.setOnKeyListener(keyListener);
        edtPlaqueCharR.setOnKeyListener(keyListener);
        edtPlaque4thNumR.setOnKeyListener(keyListener);
        edtPlaque5thNumR.setOnKeyListener(keyListener);
        edtPlaque6thNumR.setOnKeyListener(keyListener);
        edtPlaque7thNumR.setOnKeyListener(keyListener);
        edtPlaque8thNumR.setOnKeyListener(keyListener);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i(TAG, "Step 1");
                // The rules form an else-if chain, so only the first failing rule shows an alert,
                // and the cleared flag blocks registration.
                Boolean isEntriesValid = true;
                // The name must be non-blank and at least 5 characters long, spaces counted, so
                // "Ali" passes the blank check but fails the length check.
                if (edtFullName.getText().toString() == null || edtFullName.getText().toString().trim().equalsIgnoreCase("")) {
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("ورودی نامعتبر است")
                            .setMessage("لطفا نام و نام خانوادگی خود را وارد کنید")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else if (edtFullName.getText().toString().length() < 5) {
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("ورودی نامعتبر است")
                            .setMessage("نام و نام خانوادگی وارد شده نامعتبر است")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else if (edtNationalId.getText().toString() == null || edtNationalId.getText().toString().trim().equalsIgnoreCase("")) {
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("ورودی نامعتبر است")
                            .setMessage("لطفا کد ملی را وارد کنید")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else if (edtNationalId.getText().toString().length() != 10) {
                    // Only the length of the national ID is checked, and it must be exactly 10
                    // characters.
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("ورودی نامعتبر است")
                            .setMessage("کد ملی وارد شده نامعتبر است")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else if (edtPhone.getText().toString() == null || edtPhone.getText().toString().trim().equalsIgnoreCase("")) {
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("ورودی نامعتبر است")
                            .setMessage("لطفا شماره همراه خود را وارد نمایید")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else if (edtPhone.getText().toString().length() < 10 || edtPhone.getText().toString().length() > 13) {
                    // The phone length must fall in 10..13 inclusive, so a 9-character entry fails
                    // and an 11-character one passes.
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("ورودی نامعتبر است")
                            .setMessage("شماره همراه نامعتبر است")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else if (edtPlaque1thNumR.getText().toString().trim().equalsIgnoreCase("") || Integer.parseInt(edtPlaque1thNumR.getText().toString()) < 1 || Integer.parseInt(edtPlaque1thNumR.getText().toString()) > 9
                        || edtPlaque2thNumR.getText().toString().trim().equalsIgnoreCase("") || Integer.parseInt(edtPlaque2thNumR.getText().toString()) < 0 || Integer.parseInt(edtPlaque2thNumR.getText().toString()) > 9
                        || edtPlaqueCharR.getText().toString().trim().equalsIgnoreCase("")
                        || edtPlaque4thNumR.getText().toString().trim().equalsIgnoreCase("") || Integer.parseInt(edtPlaque4thNumR.getText().toString()) < 1 || Integer.parseInt(edtPlaque4thNumR.getText().toString()) > 9
                        || edtPlaque5thNumR.getText().toString().trim().equalsIgnoreCase("") || Integer.parseInt(edtPlaque5thNumR.getText().toString()) < 0 || Integer.parseInt(edtPlaque5thNumR.getText().toString()) > 9
                        || edtPlaque6thNumR.getText().toString().trim().equalsIgnoreCase("") || Integer.parseInt(edtPlaque6thNumR.getText().toString()) < 0 || Integer.parseInt(edtPlaque6thNumR.getText().toString()) > 9
                        || edtPlaque7thNumR.getText().toString().trim().equalsIgnoreCase("") || Integer.parseInt(edtPlaque7thNumR.getText().toString()) < 1 || Integer.parseInt(edtPlaque7thNumR.getText().toString()) > 9
                        || edtPlaque8thNumR.getText().toString().trim().equalsIgnoreCase("") || Integer.parseInt(edtPlaque8thNumR.getText().toString()) < 0 || Integer.parseInt(edtPlaque8thNumR.getText().toString()) > 9) {
                    // Cells 1, 4 and 7 must parse to 1..9, and cells 2, 5, 6 and 8 to 0..9. The
                    // character cell only has to be non-blank. The checks short-circuit left to
                    // right, so a blank cell is caught before it is parsed.
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("ورودی نامعتبر است")
                            .setMessage("پلاک نامعتبر است")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }

                // Runs whether or not an entry failed, so an entry alert and the permission alert
                // can both appear. It also refreshes the icons.
                checkPermissions(context);

                // Permission checking
                if (PermissionChecker.locationPermissionState != PermissionChecker.LocationPermissionStates.FullPermission
                        || PermissionChecker.ignoreBatteryOptimizationPermissionState != PermissionChecker.BatteryPermissionStates.FullPermission
                        || !PermissionChecker.overlayPermissionState) {
                    // All three must hold: location FullPermission, battery FullPermission and
                    // overlay true.
                    isEntriesValid = false;
                    new AlertDialog.Builder(context)
                            .setTitle("دسترسی ها فعال نشده است")
                            .setMessage("لطفا دسترسی های مورد نیاز برنامه را فعال کنید")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }

                if (isEntriesValid) {
                    // The value stored in imei is the ANDROID_ID secure setting, read only after
                    // every check has passed.
                    imei = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    goToRegister();
                }
            }
        });

        btnLocationPermissionR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close locationAlertDialog before firing location permission checker
                try {
                    // Dismissed first so the prompt opened below does not sit behind an older one.
                    // Any failure while dismissing is ignored.
                    if (PermissionChecker.locationAlertDialog != null && PermissionChecker.locationAlertDialog.isShowing())
                        PermissionChecker.locationAlertDialog.dismiss();
                } catch (Exception e) {
                }

                // Re-queries instead of using the cached state. It then asks for background
                // location if only that is missing, and otherwise for precise location.
                PermissionChecker.locationPermissionState = PermissionChecker.checkLocationPermission(context);
                if (PermissionChecker.locationPermissionState != PermissionChecker.LocationPermissionStates.FullPermission) {
                    if (PermissionChecker.locationPermissionState == PermissionChecker.LocationPermissionStates.NoBackgroundLocation)
                        PermissionChecker.checkBackgroundLocationPermission(context, RegisterActivity.this, false);
                    else
                        PermissionChecker.checkFineLocationPermission(context, RegisterActivity.this, false);
                }
            }
        });

        btnBatteryPermissionR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close batteryAlertDialog before firing battery permission checker
                try {
                    if (PermissionChecker.batteryAlertDialog != null && PermissionChecker.batteryAlertDialog.isShowing())
                        PermissionChecker.batteryAlertDialog.dismiss();
                } catch (Exception e) {
                }

                // NoPermission shows the power-save message, and BackgroundRestriction gets no
                // prompt from this icon. With full permission on MIUI firmware, the tap opens the
                // power keeper screen instead.
                PermissionChecker.ignoreBatteryOptimizationPermissionState = PermissionChecker.checkIgnoreBatteryOptimizePermission(context);
                if (PermissionChecker.ignoreBatteryOptimizationPermissionState != PermissionChecker.BatteryPermissionStates.FullPermission) {
                    if (PermissionChecker.ignoreBatteryOptimizationPermissionState == PermissionChecker.BatteryPermissionStates.NoPermission)
                        PermissionChecker.showPowerSaveModeMessage(context, RegisterActivity.this);
                } else {
                    // Open power keeper when you click on battery icon
                    if (PermissionChecker.isFirmwareMiui(context))
                        PermissionChecker.openMiuiPowerKeeper(context);
                }
            }
        });

        btnOverlayPermissionR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close overlayAlertDialog before firing overlay permission checker
                try {
                    if (PermissionChecker.overlayAlertDialog != null && PermissionChecker.overlayAlertDialog.isShowing())
                        PermissionChecker.overlayAlertDialog.dismiss();
                } catch (Exception e) {
                }

                // Re-reads the overlay state and shows the overlay prompt only when it is not
                // granted.
                PermissionChecker.overlayPermissionState = PermissionChecker.checkOverlayPermission(context);
                if (!PermissionChecker.overlayPermissionState)
                    PermissionChecker.showOverlayPermission(context, RegisterActivity.this);
            }
        });

    }

    @Override
    protected void onStart() {
        // Only a toast warns about missing connectivity here, and goToRegister checks again before
        // sending.
        super.onStart();
        // Check Internet connection at first
        if (!isNetworkAvailable())
            Toast.makeText(context, "لطفا اتصال به اینترنت را بررسی کنید", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground through MainActivity's static flag.
        MainActivity.isForeground = true;
        // Close all permission dialogs
        try {
            // Old prompts are closed because the activity resumes here after a settings screen,
            // and the checks below may open a fresh one.
            if (PermissionChecker.locationAlertDialog != null && PermissionChecker.locationAlertDialog.isShowing())
                PermissionChecker.locationAlertDialog.dismiss();

            if (PermissionChecker.batteryAlertDialog != null && PermissionChecker.batteryAlertDialog.isShowing())
                PermissionChecker.batteryAlertDialog.dismiss();

            if (PermissionChecker.overlayAlertDialog != null && PermissionChecker.overlayAlertDialog.isShowing())
                PermissionChecker.overlayAlertDialog.dismiss();
        } catch (Exception e) {
        }

        // Refreshes the cached states and icons before deciding which prompt to show.
        checkPermissions(context);

        // One location checker runs on every resume. When location is already full, the else
        // branch calls checkFineLocationPermission as well.
        if (PermissionChecker.locationPermissionState == PermissionChecker.LocationPermissionStates.NoPreciseLocation)
            PermissionChecker.checkFineLocationPermission(context, RegisterActivity.this, false);
        else if (PermissionChecker.locationPermissionState == PermissionChecker.LocationPermissionStates.NoBackgroundLocation)
            PermissionChecker.checkBackgroundLocationPermission(context, RegisterActivity.this, false);
        else
            PermissionChecker.checkFineLocationPermission(context, RegisterActivity.this, false);

        // The prompts are chained: battery is asked about only once location is full, and only
        // when its state is NoPermission.
        if (PermissionChecker.locationPermissionState == PermissionChecker.LocationPermissionStates.FullPermission &&
                PermissionChecker.ignoreBatteryOptimizationPermissionState != PermissionChecker.BatteryPermissionStates.FullPermission) {
            if (PermissionChecker.ignoreBatteryOptimizationPermissionState == PermissionChecker.BatteryPermissionStates.NoPermission)
                PermissionChecker.showPowerSaveModeMessage(context, RegisterActivity.this);
        }

        // Overlay is asked for last, only when location and battery are both full, so at most one
        // of the battery and overlay prompts opens per resume.
        if (PermissionChecker.locationPermissionState == PermissionChecker.LocationPermissionStates.FullPermission &&
                PermissionChecker.ignoreBatteryOptimizationPermissionState == PermissionChecker.BatteryPermissionStates.FullPermission && !PermissionChecker.overlayPermissionState)
            PermissionChecker.showOverlayPermission(context, RegisterActivity.this);
    }

    private void goToRegister() {
        // Connectivity is checked again here because it can change after onStart.
        if (!isNetworkAvailable()) {
            new AlertDialog.Builder(context)
                    .setTitle("خطای برقراری ارتباط")
                    .setMessage("لطفا از ارتباط دستگاه با اینترنت مطمئن شوید")
                    .setPositiveButton(android.R.string.yes, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            Log.i(TAG, "Step 13");
            Log.i(TAG, imei);
            // Name, ID and phone are taken untrimmed, as typed.
            fullName = edtFullName.getText().toString();
            nationalId = edtNationalId.getText().toString();
            phone = edtPhone.getText().toString();

            // The trimmed cells are joined in on-screen order, so entries 1, 2, X, 3, 4, 5, 6, 7
            // yield 12X34567.
            String plaque1thNum = edtPlaque1thNumR.getText().toString().trim();
            String plaque2thNum = edtPlaque2thNumR.getText().toString().trim();
            String plaqueChar = edtPlaqueCharR.getText().toString().trim();
            String plaque4thNum = edtPlaque4thNumR.getText().toString().trim();
            String plaque5thNum = edtPlaque5thNumR.getText().toString().trim();
            String plaque6thNum = edtPlaque6thNumR.getText().toString().trim();
            String plaque7thNum = edtPlaque7thNumR.getText().toString().trim();
            String plaque8thNum = edtPlaque8thNumR.getText().toString().trim();

            plaque = plaque1thNum + plaque2thNum + plaqueChar + plaque4thNum + plaque5thNum
                    + plaque6thNum + plaque7thNum + plaque8thNum;

            deviceModel = Build.MODEL;
            androidVersion = Build.VERSION.RELEASE;
            try {
                // versionName falls back to an empty string if the package lookup throws.
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = "";
            }
            // Disabled before the task starts, so further taps cannot launch a second registration
            // from this screen.
            btnRegister.setEnabled(false);
            Log.i(TAG, "Step 14");
            RegisterDevice registerDevice = new RegisterDevice(context, RegisterActivity.this, imei, fullName, nationalId,
                    phone, plaque, deviceModel, androidVersion, appVersion);
            // executeOnExecutor runs the task on the shared thread pool instead of the default
            // serial executor, so it is not queued behind other AsyncTasks.
            registerDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network.
     * Otherwise it reports whether that network is connected.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (manager != null)
            networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Writes the three results into PermissionChecker's static fields, which the click handlers
     * and onResume read afterwards, then sets each icon's colour.
     */
    private void checkPermissions(Context context) {
        PermissionChecker.locationPermissionState = PermissionChecker.checkLocationPermission(context);
        PermissionChecker.overlayPermissionState = PermissionChecker.checkOverlayPermission(context);
        PermissionChecker.ignoreBatteryOptimizationPermissionState = PermissionChecker.checkIgnoreBatteryOptimizePermission(context);

        try {
            // Set corresponding icons to each permission card
            switch (PermissionChecker.locationPermissionState) {
                case FullPermission:
                    btnLocationPermissionR.setImageResource(R.drawable.location_blue_256);
                    break;
                case NoPreciseLocation:
                    btnLocationPermissionR.setImageResource(R.drawable.location_yellow_256);
                    break;
                case NoBackgroundLocation:
                    btnLocationPermissionR.setImageResource(R.drawable.location_orange_256);
                    break;
                default:
                    btnLocationPermissionR.setImageResource(R.drawable.location_red_256);
                    break;
            }

            if (PermissionChecker.overlayPermissionState)
                btnOverlayPermissionR.setImageResource(R.drawable.layer_blue_256);
            else
                btnOverlayPermissionR.setImageResource(R.drawable.layer_red_256);

            // Battery icon: blue for full, orange for BackgroundRestriction, red otherwise. The
            // overlay icon above is only blue or red.
            if (PermissionChecker.ignoreBatteryOptimizationPermissionState == PermissionChecker.BatteryPermissionStates.FullPermission)
                btnBatteryPermissionR.setImageResource(R.drawable.battery_blue_256);
            else if (PermissionChecker.ignoreBatteryOptimizationPermissionState == PermissionChecker.BatteryPermissionStates.BackgroundRestriction)
                btnBatteryPermissionR.setImageResource(R.drawable.battery_orange_256);
            else
                btnBatteryPermissionR.setImageResource(R.drawable.battery_red_256);

        } catch (Exception e) {
            // Icon failures are logged and swallowed. The permission states are already stored
            // before this block runs.
            Log.i("PERMISSION", "Exception on set icon images");
            e.printStackTrace();
        }
    }

}
