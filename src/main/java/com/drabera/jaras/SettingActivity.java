/*
 * A settings screen that loads the current values from MainActivity's static fields into its
 * views, lets the user edit them, and writes back only the values that changed. Apply copies each
 * changed value to MainActivity and to default SharedPreferences, re-encodes the driver photo, and
 * then either finishes or starts a GetDevice task when the joined plaque text differs from
 * MainActivity.myPlaque. The volume buttons step a 0–100 progress bar and play a beep at the new
 * level. Each permission button reads and updates state held in PermissionChecker's static fields.
 * onResume refreshes that state and recolours the permission icons.
 */
package com.drabera.jaras;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class SettingActivity extends AppCompatActivity {

    /**
     * Together with keyWatcherRunnable, reopens the plaque key gate 200 ms after each accepted
     * key.
     */
    Handler keyWatcherHandler;
    Runnable keyWatcherRunnable;
    EditText edtPlaque1thNum, edtPlaque2thNum, edtPlaque4thNum, edtPlaque5thNum,
            edtPlaque6thNum, edtPlaque7thNum, edtPlaque8thNum, edtPlaqueChar, edtDynamicFuelConsumption,
            edtStaticFuelConsumption, edtLocationUpdateTimeInterval, edtLocationUpdateMovement,
            edtLocationUpdateCourse;
    CheckBox chbSpeedMonitoring;
    TextView txtDriverName, txtDeviceIMEI, txtAppVersion;
    Spinner spnLicenceType;
    ImageButton btnVolumeUp, btnVolumeDown, btnShareDeviceIMEI,
            btnLocationPermission, btnBatteryPermission, btnOverlayPermission, btnMemoryAccess,
            btnInstallFromUnknownSource;
    Button btnBackSettings, btnApplySettings;
    ProgressBar pgbVolume;
    MediaPlayer mediaPlayer;
    ImageView imgVolume, imgDriverPhoto;

    /**
     * Licence icons passed to CustomAdapter together with MainActivity.LicenceType.values().
     */
    int[] item_images = {R.drawable.truck1_128, R.drawable.car2_128, R.drawable.car3_128};

    /**
     * Pending alert volume in the range 0 to 1; the volume buttons change it, and only Apply
     * copies it to MainActivity.alertVolume.
     */
    float volume;

    Context context;

    /**
     * Gate for the plaque key listener: false while a key is being throttled, set back to true by
     * keyWatcherRunnable.
     */
    Boolean blnKeyAllow = true;

    /**
     * Request code that onActivityResult matches to recognise the gallery picker result.
     */
    public static final int GALLERY_REQUEST = 0x2b;

    String TAG = "Setting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        btnVolumeUp = findViewById(R.id.btnVolumeUp);
        btnVolumeDown = findViewById(R.id.btnVolumeDown);
        btnBackSettings = findViewById(R.id.btnBackSetting);
        btnApplySettings = findViewById(R.id.btnApplySetting);
        imgVolume = findViewById(R.id.imgVolume);
        pgbVolume = findViewById(R.id.pgbVolume);

        // Starts from the saved volume so that Apply sees no change unless a volume button was
        // pressed.
        volume = MainActivity.alertVolume;

        txtDriverName = findViewById(R.id.txtDriverName);
        imgDriverPhoto = findViewById(R.id.imgDriverPhoto);
        spnLicenceType = findViewById(R.id.spnLicenceType);
        edtDynamicFuelConsumption = findViewById(R.id.edtDynamicFuelConsumption);
        edtStaticFuelConsumption = findViewById(R.id.edtStaticFuelConsumption);
        edtPlaque1thNum = findViewById(R.id.edtPlaque1th);
        edtPlaque2thNum = findViewById(R.id.edtPlaque2th);
        edtPlaqueChar = findViewById(R.id.edtPlaqueCharacter);
        edtPlaque4thNum = findViewById(R.id.edtPlaque4th);
        edtPlaque5thNum = findViewById(R.id.edtPlaque5th);
        edtPlaque6thNum = findViewById(R.id.edtPlaque6th);
        edtPlaque7thNum = findViewById(R.id.edtPlaque7th);
        edtPlaque8thNum = findViewById(R.id.edtPlaque8th);
        chbSpeedMonitoring = findViewById(R.id.chbSpeedMonitoring);
        chbSpeedMonitoring.setChecked(MainActivity.speedMonitoring);
        edtLocationUpdateTimeInterval = findViewById(R.id.edtLocationUpdateTimeInterval);
        edtLocationUpdateMovement = findViewById(R.id.edtLocationUpdateMovement);
        edtLocationUpdateCourse = findViewById(R.id.edtLocationUpdateCourse);
        btnLocationPermission = findViewById(R.id.btnLocationPermission);
        btnBatteryPermission = findViewById(R.id.btnBatteryPermission);
        btnOverlayPermission = findViewById(R.id.btnOverlayPermission);
        btnMemoryAccess = findViewById(R.id.btnMemoryAccess);
        btnInstallFromUnknownSource = findViewById(R.id.btnInstallFromUnknownSource);

        // Kept so the anonymous listeners below can pass this activity as a Context.
        context = this;

        // Shared by all eight plaque fields, so that typing moves focus from one single-character
        // box to the next.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Delete clears the field at once and skips the throttle, so erasing is never
                // blocked or delayed.
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (view instanceof EditText)) {
                    ((EditText) view).getText().clear();
                    return false;
                }

                // Returning false lets the EditText handle the key normally; only the focus logic
                // below is skipped while the gate is closed.
                if (!blnKeyAllow) {
                    return false;
                }

                // Closes the gate before clearing and moving focus, so further key events arriving
                // within 200 ms skip the focus logic.
                blnKeyAllow = false;

                ((EditText) view).getText().clear();
                // Focus moves along digit fields 1, 2, 4, 5, 6, 7 and 8. For the letter field and
                // the eighth digit, the field is only cleared and focus stays where it is.
                if (view == edtPlaque1thNum) {
                    edtPlaque1thNum.clearFocus();
                    edtPlaque2thNum.requestFocus();
                    edtPlaque2thNum.setCursorVisible(true);
                } else if (view == edtPlaque2thNum) {
                    edtPlaque2thNum.clearFocus();
                    edtPlaque4thNum.requestFocus();
                    edtPlaque4thNum.setCursorVisible(true);
                } else if (view == edtPlaque4thNum) {
                    edtPlaque4thNum.clearFocus();
                    edtPlaque5thNum.requestFocus();
                    edtPlaque5thNum.setCursorVisible(true);
                } else if (view == edtPlaque5thNum) {
                    edtPlaque5thNum.clearFocus();
                    edtPlaque6thNum.requestFocus();
                    edtPlaque6thNum.setCursorVisible(true);
                } else if (view == edtPlaque6thNum) {
                    edtPlaque6thNum.clearFocus();
                    edtPlaque7thNum.requestFocus();
                    edtPlaque7thNum.setCursorVisible(true);
                } else if (view == edtPlaque7thNum) {
                    edtPlaque7thNum.clearFocus();
                    edtPlaque8thNum.requestFocus();
                    edtPlaque8thNum.setCursorVisible(true);
                }
                // Schedules the gate to reopen 200 ms later; the handler is created further down
                // in onCreate, before any key can reach this listener.
                keyWatcherHandler.postDelayed(keyWatcherRunnable, 200);
                return false;
            }
        };

        // Has no Looper argument, so it binds to the looper of the thread running onCreate, the
        // main thread, and the runnable runs there.
        keyWatcherHandler = new Handler();

        keyWatcherRunnable = new Runnable() {
            @Override
            public void run() {
                blnKeyAllow = true;
            }
        };

        edtPlaque1thNum.setOnKeyListener(keyListener);
        edtPlaque2thNum.setOnKeyListener(keyListener);
        // The letter field shares the listener, so each accepted key clears it too.
        edtPlaqueChar.setOnKeyListener(keyListener);
        edtPlaque4thNum.setOnKeyListener(keyListener);
        edtPlaque5thNum.setOnKeyListener(keyListener);
        edtPlaque6thNum.setOnKeyListener(keyListener);
        edtPlaque7thNum.setOnKeyListener(keyListener);
        edtPlaque8thNum.setOnKeyListener(keyListener);

        txtDeviceIMEI = findViewById(R.id.txtDeviceIMEI);
        btnShareDeviceIMEI = findViewById(R.id.btnShareDeviceIMEI);

        // The spinner position serves as the licence type index, which Apply compares with
        // MainActivity.myLicenceType.
        CustomAdapter customAdapter = new CustomAdapter(getApplicationContext(), item_images,
                MainActivity.LicenceType.values());

        spnLicenceType.setAdapter(customAdapter);

        // Recolours the text of the chosen row so it reads on the screen's background.
        spnLicenceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tv = view.findViewById(R.id.textView);
                // set text color of the selected view
                tv.setTextColor(Color.LTGRAY);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        txtAppVersion = findViewById(R.id.txtAppVersion);

        // Single beep player reused by both volume buttons and released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.simple_beep);

        // Leaves through the back dispatcher without touching preferences, so unapplied edits are
        // dropped.
        btnBackSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        // Each setting below is written only when it differs from MainActivity's current value,
        // and MainActivity is updated together with the preference key. Invalid input leaves that
        // setting as it was.
        btnApplySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One editor collects every change, so the whole set is written with a single
                // commit or apply.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();

                if (MainActivity.alertVolume != volume) {
                    MainActivity.alertVolume = volume;
                    editor.putFloat("AlertVolume", volume);
                }

                if (MainActivity.speedMonitoring != chbSpeedMonitoring.isChecked()) {
                    MainActivity.speedMonitoring = chbSpeedMonitoring.isChecked();
                    editor.putBoolean("SpeedMonitoring", MainActivity.speedMonitoring);
                }

                // Also updates MainActivity.txtLicenceType, so the main screen shows the new
                // type's name without reloading.
                if (MainActivity.myLicenceType != spnLicenceType.getSelectedItemPosition()) {
                    MainActivity.myLicenceType = spnLicenceType.getSelectedItemPosition();
                    MainActivity.txtLicenceType.setText(MainActivity.LicenceType.values()[MainActivity.myLicenceType].toString());
                    editor.putInt("LicenceType", MainActivity.myLicenceType);
                }

                // Joins the eight boxes in screen order; empty boxes add nothing, so the result
                // can be shorter than eight characters.
                String plaque = edtPlaque1thNum.getText().toString() + edtPlaque2thNum.getText().toString() +
                        edtPlaqueChar.getText().toString() + edtPlaque4thNum.getText().toString() +
                        edtPlaque5thNum.getText().toString() + edtPlaque6thNum.getText().toString() +
                        edtPlaque7thNum.getText().toString() + edtPlaque8thNum.getText().toString();

                // Text that is not a number makes parseFloat throw; the catch logs it and leaves
                // the old consumption in place.
                try {
                    float fuel_consumption = Float.parseFloat(edtDynamicFuelConsumption.getText().toString());
                    if (MainActivity.myFuelConsumption != fuel_consumption) {
                        MainActivity.myFuelConsumption = fuel_consumption;
                        editor.putFloat("FuelConsumption", fuel_consumption);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    float static_fuel_consumption = Float.parseFloat(edtStaticFuelConsumption.getText().toString());
                    if (MainActivity.myStaticFuelConsumption != static_fuel_consumption) {
                        MainActivity.myStaticFuelConsumption = static_fuel_consumption;
                        editor.putFloat("StaticFuelConsumption", static_fuel_consumption);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A changed value is kept only when it lies between 5 and 300 inclusive; for
                // example, 3 shows a toast and leaves the setting unchanged, while 60 is stored.
                try {
                    int location_update_time_interval = Integer.parseInt(edtLocationUpdateTimeInterval.getText().toString());
                    if (MainActivity.minLocationUpdateTimeInterval != location_update_time_interval) {
                        if (location_update_time_interval >= 5 && location_update_time_interval <= 300) {
                            MainActivity.minLocationUpdateTimeInterval = location_update_time_interval;
                            editor.putInt("LocationUpdateTimeInterval", location_update_time_interval);
                        } else {
                            Toast.makeText(SettingActivity.this, "مقدار زمان برای بروزرسانی لوکیشن نامعتبر است",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The allowed range here is 50 to 500 inclusive. A value outside it only shows a
                // toast.
                try {
                    int location_update_movement = Integer.parseInt(edtLocationUpdateMovement.getText().toString());
                    if (MainActivity.minLocationUpdateMovement != location_update_movement) {
                        if (location_update_movement >= 50 && location_update_movement <= 500) {
                            MainActivity.minLocationUpdateMovement = location_update_movement;
                            editor.putInt("LocationUpdateMovement", location_update_movement);
                        } else {
                            Toast.makeText(SettingActivity.this, "میزان جابجایی بروزرسانی لوکیشن نامعتبر است",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The allowed range here is 20 to 45 inclusive. A value outside it only shows a
                // toast.
                try {
                    int location_update_course = Integer.parseInt(edtLocationUpdateCourse.getText().toString());
                    if (MainActivity.minLocationUpdateCourse != location_update_course) {
                        if (location_update_course >= 20 && location_update_course <= 45) {
                            MainActivity.minLocationUpdateCourse = location_update_course;
                            editor.putInt("LocationUpdateCourse", location_update_course);
                        } else {
                            Toast.makeText(SettingActivity.this, "میزان چرخش برای بروزرسانی لوکیشن نامعتبر است",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The photo is re-encoded and stored on every Apply, even when it has not changed.
                // If the view holds no BitmapDrawable, the cast or getBitmap throws and the catch
                // skips the photo.
                try {
                    Bitmap bitmap = ((BitmapDrawable) imgDriverPhoto.getDrawable()).getBitmap();
                    // Scales so that the longer side is 500 px; for example, 2000x1500 becomes
                    // 500x375.
                    Bitmap convertedBitmap = getResizedBitmap(bitmap, 500);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    convertedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] imageBytes = byteArrayOutputStream.toByteArray();

                    // The string is saved Base64-encoded, which is the form that onCreate decodes
                    // back into a bitmap.
                    String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                    MainActivity.myDriverImage = encodedImage;
                    editor.putString("DriverImage", encodedImage);
                    // commit writes synchronously every edit made so far, including the settings
                    // above.
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Also writes the earlier edits when the photo block threw before reaching commit.
                editor.apply();

                // Apply does not store the plaque here. A different plaque goes to GetDevice, and
                // the activity stays open in that branch.
                if (!plaque.equals(MainActivity.myPlaque)) {
                    String deviceModel = android.os.Build.MODEL;
                    String androidVersion = android.os.Build.VERSION.RELEASE;

                    // Sends the stored identity fields from MainActivity along with the new
                    // plaque, this device's model and its OS release string.
                    GetDevice device = new GetDevice(context, SettingActivity.this, MainActivity.deviceIMEI,
                            MainActivity.myDriverName, MainActivity.myNationalId, MainActivity.myPhone,
                            plaque, deviceModel, androidVersion, MainActivity.myAppVersion, true, false);

                    // Uses the thread pool executor, so this task runs without waiting for other
                    // AsyncTasks queued on the default serial executor.
                    device.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    // Reached only when the plaque is unchanged; the other settings are already
                    // saved by this point.
                    finish();
                }
            }
        });

        // Raises the level by 10 and caps it at 100; for example, progress 95 becomes 100 and
        // volume 1.0. The beep still plays at the current level when the bar is already full.
        btnVolumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the bar rather than the volume field, because the bar holds the integer
                // step.
                int prgValue = pgbVolume.getProgress();
                if (prgValue < 100) {
                    prgValue += 10;
                    if (prgValue > 100) {
                        prgValue = 100;
                    }
                    volume = (float) prgValue / 100;
                    setVolumeImage(volume);
                    pgbVolume.setProgress(prgValue);
                }
                // Rewinds first, so a beep that is still playing restarts instead of being
                // ignored.
                mediaPlayer.seekTo(0);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
            }
        });

        // Lowers the level by 10 and stops at 0; for example, 35 becomes 25, which is volume 0.25.
        // At 0 the beep still plays, with volume 0.
        btnVolumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int prgValue = pgbVolume.getProgress();
                if (prgValue > 0) {
                    prgValue -= 10;
                    if (prgValue < 0) {
                        prgValue = 0;
                    }
                    volume = (float) prgValue / 100;
                    setVolumeImage(volume);
                    pgbVolume.setProgress(prgValue);
                }
                mediaPlayer.seekTo(0);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
            }
        });

        // From here on, the views are filled from MainActivity's current values.
        txtDriverName.setText(MainActivity.myDriverName);

        spnLicenceType.setSelection(MainActivity.myLicenceType);
        // Shows one decimal place in the default locale; for example, 8.25 is shown as "8.2" or
        // "8.3", depending on Formatter rounding.
        edtDynamicFuelConsumption.setText(String.format(Locale.getDefault(),"%.1f", MainActivity.myFuelConsumption));
        edtStaticFuelConsumption.setText(String.format(Locale.getDefault(),"%.1f", MainActivity.myStaticFuelConsumption));

        Log.i(TAG, "Plaque=" + MainActivity.myPlaque);
        // Skips filling the boxes when the stored plaque is null, empty or contains '?'.
        if (MainActivity.myPlaque != null && !MainActivity.myPlaque.isEmpty() &&
                !MainActivity.myPlaque.equalsIgnoreCase("") && !MainActivity.myPlaque.contains("?")) {
            // Puts one character in each box, by position; for example, a six-character plaque
            // fills the first six boxes and leaves the last two as the layout set them.
            if (MainActivity.myPlaque.length() >= 1)
                edtPlaque1thNum.setText("" + MainActivity.myPlaque.charAt(0));
            if (MainActivity.myPlaque.length() >= 2)
                edtPlaque2thNum.setText("" + MainActivity.myPlaque.charAt(1));
            if (MainActivity.myPlaque.length() >= 3)
                edtPlaqueChar.setText("" + MainActivity.myPlaque.charAt(2));
            if (MainActivity.myPlaque.length() >= 4)
                edtPlaque4thNum.setText("" + MainActivity.myPlaque.charAt(3));
            if (MainActivity.myPlaque.length() >= 5)
                edtPlaque5thNum.setText("" + MainActivity.myPlaque.charAt(4));
            if (MainActivity.myPlaque.length() >= 6)
                edtPlaque6thNum.setText("" + MainActivity.myPlaque.charAt(5));
            if (MainActivity.myPlaque.length() >= 7)
                edtPlaque7thNum.setText("" + MainActivity.myPlaque.charAt(6));
            if (MainActivity.myPlaque.length() >= 8)
                edtPlaque8thNum.setText("" + MainActivity.myPlaque.charAt(7));
        }

        // Shown as text and shared as-is by the button below.
        txtDeviceIMEI.setText(MainActivity.deviceIMEI);

        // Disables the button while the system share sheet is launched, then enables it again when
        // startActivity returns.
        btnShareDeviceIMEI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShareDeviceIMEI.setEnabled(false);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.deviceIMEI);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                btnShareDeviceIMEI.setEnabled(true);
            }
        });

        // Formatted with %d in the default locale, which is the same integer text that Apply
        // parses back.
        edtLocationUpdateTimeInterval.setText(String.format(Locale.getDefault(), "%d", MainActivity.minLocationUpdateTimeInterval));
        edtLocationUpdateMovement.setText(String.format(Locale.getDefault(), "%d", MainActivity.minLocationUpdateMovement));
        edtLocationUpdateCourse.setText(String.format(Locale.getDefault(), "%d", MainActivity.minLocationUpdateCourse));

        // Converts the 0–1 volume to the 0–100 bar; for example, 0.35 becomes 35. The cast drops
        // any fraction.
        pgbVolume.setProgress((int) (MainActivity.alertVolume * 100));

        setVolumeImage(MainActivity.alertVolume);

        // Shows a label followed by the package versionName; if the lookup fails, the label is
        // blank.
        try {
            String appVersion = "نسخه ";
            appVersion += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            txtAppVersion.setText(appVersion);
        } catch (Exception e) {
            txtAppVersion.setText("");
        }

        // An empty string means no stored photo. Otherwise the Base64 text is decoded into the
        // bitmap that Apply later re-encodes.
        if (!MainActivity.myDriverImage.equalsIgnoreCase("")) {
            byte[] imageBytes = Base64.decode(MainActivity.myDriverImage, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            imgDriverPhoto.setImageBitmap(bitmap);
        }

        // Opens the gallery picker only after checking read-images permission; otherwise it shows
        // PermissionChecker's dialog. The picked image arrives in onActivityResult.
        imgDriverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionChecker.checkReadImagesPermissions(context)) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
                } else {
                    PermissionChecker.showReadGalleryImagePermission(context, SettingActivity.this,
                            "به برنامه مجوز بدهید تا بتواند عکسی را برای پروفایل شما انتخاب کند");
                }
            }
        });

        // The permission buttons below share one pattern: dismiss any PermissionChecker dialog of
        // that kind still on screen, re-read the current state into PermissionChecker's static
        // field, then act on it.
        btnLocationPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (PermissionChecker.locationAlertDialog != null &&
                            PermissionChecker.locationAlertDialog.isShowing()) {
                        PermissionChecker.locationAlertDialog.dismiss();
                    }
                } catch (Exception e) {

                }
                // Background location is requested only when the state is exactly
                // NoBackgroundLocation. Any other state short of full asks for fine location
                // first.
                PermissionChecker.locationPermissionState = PermissionChecker.checkLocationPermission(context);
                if (PermissionChecker.locationPermissionState != PermissionChecker.LocationPermissionStates.FullPermission) {
                    if (PermissionChecker.locationPermissionState == PermissionChecker.LocationPermissionStates.NoBackgroundLocation) {
                        PermissionChecker.checkBackgroundLocationPermission(context, SettingActivity.this, false);
                    } else {
                        PermissionChecker.checkFineLocationPermission(context, SettingActivity.this, false);
                    }
                }
            }
        });

        // Handles three cases: with no permission, the power-save message is shown; with full
        // permission on MIUI, the vendor power settings open; in any other state nothing happens.
        btnBatteryPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (PermissionChecker.batteryAlertDialog != null &&
                            PermissionChecker.batteryAlertDialog.isShowing()) {
                        PermissionChecker.batteryAlertDialog.dismiss();
                    }
                } catch (Exception e) {

                }

                PermissionChecker.ignoreBatteryOptimizationPermissionState = PermissionChecker.checkIgnoreBatteryOptimizePermission(context);

                // The BackgroundRestriction state reaches neither branch, so the click only
                // refreshes the stored state.
                if (PermissionChecker.ignoreBatteryOptimizationPermissionState != PermissionChecker.BatteryPermissionStates.FullPermission) {
                    if (PermissionChecker.ignoreBatteryOptimizationPermissionState == PermissionChecker.BatteryPermissionStates.NoPermission) {
                        PermissionChecker.showPowerSaveModeMessage(context, SettingActivity.this);
                    }
                } else {
                    if (PermissionChecker.isFirmwareMiui(context)) {
                        PermissionChecker.openMiuiPowerKeeper(context);
                    }
                }
            }
        });

        // The state is a boolean here; the overlay request opens only when it is false.
        btnOverlayPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (PermissionChecker.overlayAlertDialog != null &&
                            PermissionChecker.overlayAlertDialog.isShowing()) {
                        PermissionChecker.overlayAlertDialog.dismiss();
                    }
                } catch (Exception e) {

                }
                PermissionChecker.overlayPermissionState = PermissionChecker.checkOverlayPermission(context);

                if (!PermissionChecker.overlayPermissionState) {
                    PermissionChecker.showOverlayPermission(context, SettingActivity.this);
                }
            }
        });

        // NoPermission leads to the manage-files request. Every other partial state leads to the
        // gallery image request.
        btnMemoryAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (PermissionChecker.memoryAlertDialog != null &&
                            PermissionChecker.memoryAlertDialog.isShowing()) {
                        PermissionChecker.memoryAlertDialog.dismiss();
                    }
                } catch (Exception e) {

                }
                PermissionChecker.memoryPermissionState = PermissionChecker.checkMemoryPermissionStates(context);

                if (PermissionChecker.memoryPermissionState != PermissionChecker.MemoryPermissionStates.FullPermission) {
                    if (PermissionChecker.memoryPermissionState == PermissionChecker.MemoryPermissionStates.NoPermission) {
                        PermissionChecker.showManageFilesPermission(context, SettingActivity.this,
                                "برای بروزرسانی برنامه، مجوز دسترسی به حافظه را فعال کنید.");
                    } else {
                        PermissionChecker.showReadGalleryImagePermission(context, SettingActivity.this,
                                "برای تغییر عکس پروفایل، مجوز انتخاب عکس را فعال کنید.");
                    }
                }
            }
        });

        // Asks for install-from-unknown-sources permission only when the check returns false.
        btnInstallFromUnknownSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (PermissionChecker.installUnknownSourceAlertDialog != null &&
                            PermissionChecker.installUnknownSourceAlertDialog.isShowing()) {
                        PermissionChecker.installUnknownSourceAlertDialog.dismiss();
                    }
                } catch (Exception e) {

                }
                PermissionChecker.installUnknownSourceState = PermissionChecker.checkInstallUnknownSource(context);

                if (!PermissionChecker.installUnknownSourceState) {
                    PermissionChecker.showInstallUnknownSourcePermission(context,
                            SettingActivity.this,"برای بروزرسانی برنامه مجوز نصب برنامه های ناشناخته را فعال کنید.");
                }
            }
        });
    }

    /**
     * Handles only a successful gallery pick; a canceled pick or another request code does
     * nothing. The photo is shown right away but saved only on Apply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GALLERY_REQUEST:
                    Uri selectedImage = data.getData();
                    Bitmap bitmap;
                    try {
                        // Any IOException from loading the image or reading EXIF is logged, and
                        // the previous photo stays in the view.
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);

                        ExifInterface exif = null;
                        // From API 24 (Android N), ExifInterface reads the orientation from the
                        // content stream; earlier versions read it from the URI's path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try (InputStream exifStream = getContentResolver().openInputStream(selectedImage)) {
                                exif = new ExifInterface(exifStream);
                            }
                        } else {
                            exif = new ExifInterface(selectedImage.getPath());
                        }

                        // Missing orientation defaults to NORMAL, which exifToDegrees maps to 0.
                        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationInDegrees = exifToDegrees(rotation);

                        // Create matrix from image base on the orientation
                        Matrix matrix = new Matrix();
                        // The check is on the raw EXIF value, not on degrees. A mapped angle of 0
                        // makes preRotate a no-op, so only ROTATE_90, ROTATE_180 and ROTATE_270
                        // turn the image.
                        if (rotation != 0) {
                            matrix.preRotate(rotationInDegrees);
                        }

                        // Rotate the bitmap
                        Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        // The rotated bitmap is what Apply later scales and encodes.
                        imgDriverPhoto.setImageBitmap(adjustedBitmap);
                    } catch (IOException e) {
                        Log.i(TAG, "Some exception " + e);
                    }
                    break;
            }
        }
    }

    /**
     * Chooses one of five icons using strict thresholds; for example, 0.7 shows the middle icon,
     * 0.1 shows the lowest audible one, and 0 shows the off icon.
     */
    void setVolumeImage(float vol) {
        if (vol > 0.7f) {
            imgVolume.setImageResource(R.drawable.volume_3_128);
        } else if (vol > 0.4f) {
            imgVolume.setImageResource(R.drawable.volume_2_128);
        } else if (vol > 0.1f) {
            imgVolume.setImageResource(R.drawable.volume_1_128);
        } else if (vol > 0.0f) {
            imgVolume.setImageResource(R.drawable.volume_0_128);
        } else {
            imgVolume.setImageResource(R.drawable.volume_off_128);
        }
    }

    /**
     * Fits the longer side to maxSize and keeps the aspect ratio. Smaller images are scaled up as
     * well; for example, 200x100 becomes 500x250.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        // A square image gives a ratio of exactly 1 and goes to the else branch; for example,
        // 800x800 becomes 500x500.
        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        // The true argument turns on bilinear filtering for the scaled result.
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Maps the EXIF orientation codes to clockwise degrees. Flipped, transposed and normal codes
     * all return 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Runs each time the user comes back, for example from a system permission screen, so the
     * icons show the latest grants.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Must run before updatePermissionIcons, which only reads the state fields in
        // PermissionChecker.
        PermissionChecker.checkPermissions(context);
        updatePermissionIcons(context);
    }

    /**
     * Frees the beep player created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    /**
     * Colour code: blue means full permission, red means none, and yellow, orange or green mark
     * partial states.
     */
    private void updatePermissionIcons(Context context) {
        try {
            // Switching on a null state throws; the catch below logs it and leaves the remaining
            // icons unchanged.
            switch (PermissionChecker.locationPermissionState) {
                case FullPermission:
                    btnLocationPermission.setImageResource(R.drawable.location_blue_256);
                    break;
                case NoPreciseLocation:
                    btnLocationPermission.setImageResource(R.drawable.location_yellow_256);
                    break;
                case NoBackgroundLocation:
                    btnLocationPermission.setImageResource(R.drawable.location_orange_256);
                    break;
                default:
                    btnLocationPermission.setImageResource(R.drawable.location_red_256);
                    break;
            }

            if (PermissionChecker.overlayPermissionState) {
                btnOverlayPermission.setImageResource(R.drawable.layer_blue_256);
            } else {
                btnOverlayPermission.setImageResource(R.drawable.layer_red_256);
            }

            // Orange marks BackgroundRestriction; any other state short of full shows red.
            if (PermissionChecker.ignoreBatteryOptimizationPermissionState ==
                    PermissionChecker.BatteryPermissionStates.FullPermission) {
                btnBatteryPermission.setImageResource(R.drawable.battery_blue_256);
            } else {
                if (PermissionChecker.ignoreBatteryOptimizationPermissionState ==
                        PermissionChecker.BatteryPermissionStates.BackgroundRestriction) {
                    btnBatteryPermission.setImageResource(R.drawable.battery_orange_256);
                } else {
                    btnBatteryPermission.setImageResource(R.drawable.battery_red_256);
                }
            }

            // Each partial memory state gets its own colour: green for NoMedia, yellow for NoWrite
            // and orange for NoRead.
            switch (PermissionChecker.memoryPermissionState) {
                case FullPermission:
                    btnMemoryAccess.setImageResource(R.drawable.sd_blue_256);
                    break;
                case NoMedia:
                    btnMemoryAccess.setImageResource(R.drawable.sd_green_256);
                    break;
                case NoWrite:
                    btnMemoryAccess.setImageResource(R.drawable.sd_yellow_256);
                    break;
                case NoRead:
                    btnMemoryAccess.setImageResource(R.drawable.sd_orange_256);
                    break;
                default:
                    btnMemoryAccess.setImageResource(R.drawable.sd_red_256);
                    break;
            }

            if (PermissionChecker.installUnknownSourceState) {
                btnInstallFromUnknownSource.setImageResource(R.drawable.thumbs_blue_256);
            } else {
                btnInstallFromUnknownSource.setImageResource(R.drawable.stop_red_256);
            }
        } catch (Exception e) {
            Log.i("PERMISSION", "Exception on set icon images");
            e.printStackTrace();
        }
    }
}
