/*
 * Reads the current grant state for location, battery optimization, overlay drawing, storage and
 * unknown-source installs, and opens the matching system request or settings screen.
 * checkPermissions runs every check and stores each result in the public static state fields. Each
 * prompt goes through showRequestDialog: the app's explanation appears first, and the system
 * request or settings screen opens only when the user taps enable. Each kind of dialog is kept in
 * its own static field, so callers can tell whether it is showing. Version checks pick the API
 * that the running Android release offers.
 */
package com.drabera.jaras;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static permission checks and prompts shared by the activities and the overlay service. The
 * state fields hold the last check result; callers refresh them before reading.
 */
public class PermissionChecker {

    /**
     * Each show method overwrites its field with the newest dialog.
     */
    public static AlertDialog locationAlertDialog, batteryAlertDialog, overlayAlertDialog,
            memoryAlertDialog, installUnknownSourceAlertDialog, downloadAlertDialog;

    public enum LocationPermissionStates {
        FullPermission, NoPreciseLocation, NoBackgroundLocation, NoPermission
    }

    public enum BatteryPermissionStates {
        FullPermission, BackgroundRestriction, NoPermission
    }

    public enum MemoryPermissionStates {
        FullPermission, NoMedia, NoWrite, NoRead, NoPermission
    }

    public static LocationPermissionStates locationPermissionState = LocationPermissionStates.NoPermission;
    public static BatteryPermissionStates ignoreBatteryOptimizationPermissionState = BatteryPermissionStates.NoPermission;
    public static boolean overlayPermissionState = false;
    public static MemoryPermissionStates memoryPermissionState = MemoryPermissionStates.NoPermission;
    public static boolean installUnknownSourceState = false;

    /**
     * Runs the five checks in this order and overwrites all five fields. Nothing is cached between
     * calls.
     */
    public static void checkPermissions(Context context) {
        locationPermissionState = checkLocationPermission(context);
        ignoreBatteryOptimizationPermissionState = checkIgnoreBatteryOptimizePermission(context);
        overlayPermissionState = checkOverlayPermission(context);
        memoryPermissionState = checkMemoryPermissionStates(context);
        installUnknownSourceState = checkInstallUnknownSource(context);
    }

    public static LocationPermissionStates checkLocationPermission(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Fine location is checked first. With it, the only further gap is the background grant
        // from Q on. For example, fine without background gives NoBackgroundLocation on Android 10
        // but FullPermission on Android 9.
        if (fine) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return LocationPermissionStates.NoBackgroundLocation;
            return LocationPermissionStates.FullPermission;
        }
        // Coarse alone means only approximate location is granted.
        if (coarse)
            return LocationPermissionStates.NoPreciseLocation;
        return LocationPermissionStates.NoPermission;
    }

    public static boolean checkOverlayPermission(Context context) {
        // The overlay permission is a runtime setting only from M. Earlier releases are treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(context);
        return true;
    }

    public static BatteryPermissionStates checkIgnoreBatteryOptimizePermission(Context context) {
        // Doze and battery optimization start at M; older versions have nothing to ignore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Returns NoPermission before the restriction check, so a missing exemption takes
            // precedence over BackgroundRestriction.
            if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))
                return BatteryPermissionStates.NoPermission;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Background restriction is a separate user switch, available from P.
            if (activityManager.isBackgroundRestricted())
                return BatteryPermissionStates.BackgroundRestriction;
        }
        return BatteryPermissionStates.FullPermission;
    }

    /**
     * R (30) and later: all-files access decides, and the media read permission tells the partial
     * state apart: manager + media read -> FullPermission, manager only -> NoMedia, no manager ->
     * NoPermission (so callers send the user to the all-files screen, which is what is missing).
     * Before R: WRITE + READ_EXTERNAL_STORAGE -> FullPermission, READ only -> NoWrite, WRITE only
     * -> NoRead, neither -> NoPermission.
     */
    public static MemoryPermissionStates checkMemoryPermissionStates(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager())
                return MemoryPermissionStates.NoPermission;
            if (checkReadImagesPermissions(context))
                return MemoryPermissionStates.FullPermission;
            return MemoryPermissionStates.NoMedia;
        }

        boolean write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (write && read)
            return MemoryPermissionStates.FullPermission;
        if (read)
            return MemoryPermissionStates.NoWrite;
        if (write)
            return MemoryPermissionStates.NoRead;
        return MemoryPermissionStates.NoPermission;
    }

    public static boolean checkInstallUnknownSource(Context context) {
        // From O, each app needs its own grant to install packages. Earlier releases are treated
        // as granted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return context.getPackageManager().canRequestPackageInstalls();
        return true;
    }

    public static boolean checkReadImagesPermissions(Context context) {
        // From TIRAMISU, image access is the READ_MEDIA_IMAGES grant. Before that,
        // READ_EXTERNAL_STORAGE covers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing when fine location is already granted. directRequest true asks the system at
     * once; false first explains the request in locationAlertDialog.
     */
    public static void checkFineLocationPermission(Context context, final Activity activity, boolean directRequest) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return;

        // Coarse is requested together with fine, which Android 12 and later require for a fine
        // request to be shown.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // 1001 identifies this request in the activity's onRequestPermissionsResult. The other
        // requests here use 1002 to 1004.
        requestLocationPermissions(context, activity, permissions, 1001, directRequest,
                "برنامه برای اندازه گیری سرعت به دسترسی موقعیت مکانی دقیق نیاز دارد، لطفا دسترسی موقعیت مکانی را فعال کنید.");
    }

    /**
     * Same meaning of directRequest as checkFineLocationPermission. Before Q there is no separate
     * background grant, so nothing is shown. From R on the system answers this request with the
     * app's location settings page.
     */
    public static void checkBackgroundLocationPermission(Context context, final Activity activity, boolean directRequest) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return;

        // Background is requested on its own. The system grants it only on top of an existing
        // foreground location grant.
        String[] permissions = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        requestLocationPermissions(context, activity, permissions, 1002, directRequest,
                "برای کار کردن برنامه در پس زمینه، دسترسی موقعیت مکانی را روی «همیشه مجاز» قرار دهید.");
    }

    // What both location checks do once the permission is missing.
    static void requestLocationPermissions(Context context, final Activity activity, final String[] permissions,
                                           final int requestCode, boolean directRequest, String message) {
        if (directRequest) {
            // The activity must be non-null here. The system shows its own dialog.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        // The request waits for the enable tap. Cancel closes the dialog without asking anything.
        locationAlertDialog = showRequestDialog(context, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        });
    }

    // The app's permission dialog: the message, an enable button that runs onEnable, and cancel.
    static AlertDialog showRequestDialog(Context context, String message, DialogInterface.OnClickListener onEnable) {
        // Built on context, so it needs an activity context to display.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("فعال سازی", onEnable)
                .setNegativeButton("انصراف", null)
                .create();
        // Shown before returning, so callers only have to store the reference.
        dialog.show();
        return dialog;
    }

    public static void showPowerSaveModeMessage(final Context context, final Activity activity) {
        batteryAlertDialog = showRequestDialog(context,
                "برای جلوگیری از بسته شدن برنامه در پس زمینه، بهینه سازی مصرف باتری را برای این برنامه غیرفعال کنید.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The package URI opens the exemption request for this app directly. Some devices
                // lack this screen, so the start is caught below.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + context.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.i("PERMISSION", "No battery optimization screen, opening app details");
                    // Falls back to the app details page.
                    requestVendorException(context);
                }
            }
        });
    }

    public static void showOverlayPermission(final Context context, final Activity activity) {
        overlayAlertDialog = showRequestDialog(context,
                "برای نمایش سرعت روی سایر برنامه ها، مجوز نمایش روی برنامه های دیگر را فعال کنید.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                // The package URI opens this app's overlay setting directly.
                activity.startActivity(intent);
            }
        });
    }

    public static void showManageFilesPermission(final Context context, final Activity activity, String message) {
        memoryAlertDialog = showRequestDialog(context, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // From R, all-files access is granted only on a settings screen, not by a runtime
                // request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    activity.startActivity(intent);
                } else {
                    // Before R, both storage permissions are requested at run time under code
                    // 1003.
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                }
            }
        });
    }

    public static void showInstallUnknownSourcePermission(final Context context, final Activity activity, String message) {
        installUnknownSourceAlertDialog = showRequestDialog(context, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The package URI opens this app's entry in the install-unknown-apps settings.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                activity.startActivity(intent);
            }
        });
    }

    public static void showReadGalleryImagePermission(Context context, final Activity activity, String message) {
        memoryAlertDialog = showRequestDialog(context, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Uses the same version split as checkReadImagesPermissions, so a grant here makes
                // that check return true.
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 1004);
            }
        });
    }

    public static boolean isFirmwareMiui(Context context) {
        // The manufacturer name is compared case-insensitively. Failing that, an installed
        // power-keeper package also counts.
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
            return true;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leads
            // to false.
            context.getPackageManager().getPackageInfo("com.miui.powerkeeper", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openMiuiPowerKeeper(Context context) {
        Intent intent = new Intent();
        // The extras name this app so that the vendor screen can open on its entry.
        intent.setComponent(new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        intent.putExtra("package_name", context.getPackageName());
        // The label is the app name the user sees, read from the application info.
        intent.putExtra("package_label", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        // NEW_TASK lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i("PERMISSION", "MIUI power keeper not found");
        }
    }

    /**
     * Fallback when the standard battery optimization screen is missing: the app details page,
     * where vendors put their own battery settings. Needs a new task because OverlayService calls
     * it with an application context.
     */
    public static void requestVendorException(Context context) {
        // The package URI opens this app's info page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
