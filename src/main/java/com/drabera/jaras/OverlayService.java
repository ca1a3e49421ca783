/*
 * Runs a foreground service that, on Android O and later, posts a notification and holds a partial
 * wake lock, and on every version draws four floating windows over other apps. The windows are a
 * draggable speed bubble, a delete target near the bottom, a centred dialog and a full-screen
 * transparent catcher behind the dialog. onStartCommand builds the notification, lock, views and
 * window params, then adds the windows; onDestroy removes them and releases the lock. The views
 * are static so showDialogOverlay can fill and show the dialog, which works only after
 * onStartCommand has inflated them. Dragging the bubble onto the delete target hides it, and a tap
 * without movement opens MainActivity.
 */
package com.drabera.jaras;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class OverlayService extends Service implements View.OnTouchListener {

    private WindowManager windowManager;
    /**
     * Also used as the wake lock tag and the log tag.
     */
    private static String TAG = "OverlayService";
    int test=0;
    /**
     * Replaced by the application context in onCreate, and passed to startNewActivity when the
     * bubble is tapped.
     */
    public Context context = this;
    /**
     * The views are static so they outlive one start call and can be reached from
     * showDialogOverlay. Each is inflated only while null, and onDestroy sets them back to null.
     */
    static View overlayView;
    static View deleteOverlayView;
    static View dialogOverlayView;
    static View dummyOverlayView;
    static TextView txtOverlayMaxSpeed;
    static TextView txtOverlaySpeed;
    int mySpeed;
    static PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private RelativeLayout rlOverlayMaxSpeed;
    RelativeLayout rlOverlayObjects;
    RelativeLayout rlDeleteOverlay;
    RelativeLayout rlDialogOverlay;
    RelativeLayout rlDummyOverlay;
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    public Handler handler = null;
    public static Runnable runnable = null;
    String toastText = "";
    Toast mainToast;
    /**
     * Set on ACTION_DOWN, cleared once a move shifts the bubble, and read on ACTION_UP to decide
     * whether the gesture was a tap.
     */
    Boolean isClick = false;
    Boolean isOverlayHidingStarted = false;
    public Handler hidingHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @TargetApi(Build.VERSION_CODES.P)
    @SuppressLint({"ResourceType", "InvalidWakeLockTag"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only O and later run this block, so older versions get no notification channel, no
        // foreground state and no wake lock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A sticky restart delivers a null intent
            String input = intent != null ? intent.getStringExtra("inputExtra") : null;
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);

            PendingIntent pendingIntent = null;
            // From S on a PendingIntent must state its mutability, so FLAG_MUTABLE is passed here,
            // and FLAG_UPDATE_CURRENT is passed below S.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this,
                        8082, notificationIntent, PendingIntent.FLAG_MUTABLE);
            }
            else {
                pendingIntent = PendingIntent.getActivity(this,
                        8082, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Jaras Monitoring Service")
                    .setContentText(input)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();

            //The following two lines will keep your cpu awake
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // No timeout is given, so the lock is held until onDestroy releases it. A repeated
            // start keeps the lock it already holds.
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wakeLock.acquire();
            }

            // From Q on the foreground call also declares the location service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, notification);
            }
        }

        // completeWakefulIntent releases any wake lock that a WakefulBroadcastReceiver held for
        // this start. Any exception is ignored so the overlay setup still runs.
        try {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception ex) {}

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Each view is inflated with a null parent because it is attached straight to the
        // WindowManager further down.
        if (dummyOverlayView == null){
            dummyOverlayView = inflater.inflate(R.layout.dummy_layout, null);
            rlDummyOverlay = dummyOverlayView.findViewById(R.id.rlDummyOverlay);
            dummyOverlayView.setVisibility(View.GONE);
        }

        if(overlayView == null) {
            overlayView = inflater.inflate(R.layout.overlay_layout, null);
            txtOverlayMaxSpeed = overlayView.findViewById(R.id.txtOverlayMaxSpeed);
            txtOverlaySpeed = overlayView.findViewById(R.id.txtOverlaySpeed);
            rlOverlayObjects = overlayView.findViewById(R.id.rlOverlayObjects);
            rlOverlayMaxSpeed = overlayView.findViewById(R.id.rlOverlayMaxSpeed);
        }
        // Visibility is re-evaluated on every start, even for a view inflated earlier. The bubble
        // shows only when monitoring is on and fine location is granted, plus background location
        // from Q on.
        if(MainActivity.speedMonitoring)
            overlayView.setVisibility(View.VISIBLE);
        else
            overlayView.setVisibility(View.GONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            overlayView.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                overlayView.setVisibility(View.GONE);
            }
        }
        if(deleteOverlayView == null) {
            deleteOverlayView = inflater.inflate(R.layout.delete_overlay_layout, null);
            rlDeleteOverlay = deleteOverlayView.findViewById(R.id.rlDeleteOverlay);
            deleteOverlayView.setVisibility(View.GONE);
        }

        if(dialogOverlayView == null) {
            dialogOverlayView = inflater.inflate(R.layout.dialog_layout, null);
            rlDialogOverlay = dialogOverlayView.findViewById(R.id.rlDialogOverlay);
            dialogOverlayView.setVisibility(View.GONE);
        }

        // MainActivity's static view is read from here, so any exception is only logged and the
        // bubble keeps its previous text.
        try{
            if (MainActivity.txtValidSpeedMeter != null) {
                String txtSpeedMeter = MainActivity.txtValidSpeedMeter.getText().toString();
                if (txtSpeedMeter != null && !txtSpeedMeter.equals("")) {
                    // Text size shrinks with length: "50" gets 20dip, "120" gets 16dip and a
                    // 5-character string gets 12dip. A longer string gets 10dip only if it starts
                    // with "No"; otherwise it keeps whatever size it had before.
                    if (txtSpeedMeter.length() <= 2) {
                        txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    } else if (txtSpeedMeter.length() <= 3) {
                        txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    } else if (txtSpeedMeter.length() <= 4) {
                        txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    } else if (txtSpeedMeter.length() <= 5) {
                        txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    } else if (txtSpeedMeter.startsWith("No")) {
                        txtOverlayMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    }
                    txtOverlayMaxSpeed.setText(txtSpeedMeter);
                }
            }
        }
        catch (Exception ex){
            Log.i(TAG, "Error on MainActivity txtValidSpeedMeter Access");
        }

        final WindowManager.LayoutParams params;
        final WindowManager.LayoutParams paramsDeleteOverlay;
        final WindowManager.LayoutParams paramsDialogOverlay;
        final WindowManager.LayoutParams paramsDummyOverlay;
        // TYPE_APPLICATION_OVERLAY is used from O on, where apps may not use TYPE_PHONE for
        // overlays; older versions get TYPE_PHONE.
        int apiLayer = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apiLayer = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            apiLayer = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath. FLAG_NOT_TOUCH_MODAL lets
        // touches outside this window reach the windows behind it.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                apiLayer,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, so the drag
        // arithmetic can add raw pointer deltas directly.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 0;
        // A repeated start keeps the bubble where it was dragged to.
        if (overlayView.getLayoutParams() instanceof WindowManager.LayoutParams) {
            params.x = ((WindowManager.LayoutParams) overlayView.getLayoutParams()).x;
            params.y = ((WindowManager.LayoutParams) overlayView.getLayoutParams()).y;
        }

        paramsDeleteOverlay = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                apiLayer,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        // With BOTTOM gravity, y counts upward from the bottom edge, so the delete target sits 150
        // px above the bottom, centred horizontally.
        paramsDeleteOverlay.gravity = Gravity.BOTTOM | Gravity.CENTER;
        paramsDeleteOverlay.y = 150;

        paramsDialogOverlay = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                apiLayer,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        paramsDialogOverlay.gravity = Gravity.CENTER;
        paramsDialogOverlay.x = 0;
        paramsDialogOverlay.y = 0;

        // MATCH_PARENT makes this window cover the screen. Its touch listener dismisses the dialog
        // when anything outside the dialog is touched.
        paramsDummyOverlay = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                apiLayer,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        paramsDummyOverlay.gravity = Gravity.CENTER;
        paramsDummyOverlay.x = 0;
        paramsDummyOverlay.y = 0;

        // The captured params object is the one later passed to addView, so changing it and
        // calling updateViewLayout moves the bubble window.
        overlayView.setOnTouchListener(new View.OnTouchListener() {

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    // Example: a press at raw (300,500) with the bubble at (40,60), then a move to
                    // (330,490), gives params (70,50).
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // The delete target is visible only while a gesture is in progress.
                        if(deleteOverlayView != null) {
                            deleteOverlayView.setVisibility(View.VISIBLE);
                        }

                        isClick = true;
                        return true;
                    // The tap launch runs first, then the drop test, and the delete target is
                    // hidden last. The drop test needs the target's on-screen bounds, so it has to
                    // run before the target is hidden.
                    case MotionEvent.ACTION_UP:
                        if(isClick) {
                            String packageName = getApplicationContext().getPackageName();
                            Log.i(TAG, "Package:" + packageName);
                            startNewActivity(context, packageName,"OverlayView");
                        }

                        // Dropping the bubble on the target sets it to GONE but leaves its window
                        // attached, so a later start can make it visible again.
                        if(CheckCover(overlayView, deleteOverlayView)) {
                            overlayView.setVisibility(View.GONE);
                        }

                        if(deleteOverlayView != null) {
                            deleteOverlayView.setVisibility(View.GONE);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        if(deleteOverlayView != null) {

                            // The overlap test uses each view's last laid-out screen position, so
                            // it reflects the position before this move's updateViewLayout.
                            if (CheckCover(overlayView, deleteOverlayView)) {
                                ImageView imgDeleteOverlay = deleteOverlayView.findViewById(R.id.imgDeleteOverlay);
                                imgDeleteOverlay.setImageResource(R.drawable.xmark_black_32);
                            } else {
                                ImageView imgDeleteOverlay = deleteOverlayView.findViewById(R.id.imgDeleteOverlay);
                                imgDeleteOverlay.setImageResource(R.drawable.xmark_darkgray_32);
                            }
                            // A click is cancelled once x or y differs from the start, so a
                            // drag along one axis does not count as a click on release.
                            if (params.x != initialX || params.y != initialY)
                                isClick = false;

                            // The bubble is moved only inside this branch, that is, only while
                            // deleteOverlayView is non-null.
                            windowManager.updateViewLayout(v, params);
                        }

                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });

        // Returning false leaves the event unconsumed, so the click listener below can also run.
        // Both listeners hide the dialog and the catcher.
        dummyOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(dialogOverlayView != null)
                    dialogOverlayView.setVisibility(View.GONE);

                if(dummyOverlayView != null)
                    dummyOverlayView.setVisibility(View.GONE);
                return false;
            }
        });

        dummyOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialogOverlayView != null)
                    dialogOverlayView.setVisibility(View.GONE);

                if(dummyOverlayView != null)
                    dummyOverlayView.setVisibility(View.GONE);
            }
        });

        // The add order sets stacking: the catcher goes lowest, then the bubble and the delete
        // target, with the dialog on top. The first failure, such as a missing overlay permission,
        // skips every later addView and only prints the stack trace.
        try {
            windowManager.addView(dummyOverlayView, paramsDummyOverlay);
            windowManager.addView(overlayView, params);
            windowManager.addView(deleteOverlayView, paramsDeleteOverlay);
            windowManager.addView(dialogOverlayView, paramsDialogOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to restart the service after it is killed, which calls
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * The channel is created on every start; creating a channel that already exists with the same
     * ID does not duplicate it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel( CHANNEL_ID, "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT  );
            NotificationManager manager = getSystemService( NotificationManager.class );
            manager.createNotificationChannel( serviceChannel );
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.d(TAG, " ++++ On touch");
        // Returns false so the event is not consumed.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static views makes the next start inflate fresh ones.
        // A window whose addView failed has no parent and is not removed.
        if(overlayView != null) {
            // A window is removed only if it has a parent, because removeView on a view that was
            // never added would throw.
            if (overlayView.getParent() != null) windowManager.removeView(overlayView);
            overlayView = null;
        }
        if(deleteOverlayView != null) {
            deleteOverlayView.setVisibility(View.GONE);
            if (deleteOverlayView.getParent() != null) windowManager.removeView(deleteOverlayView);
            deleteOverlayView = null;
        }
        if(dialogOverlayView != null) {
            dialogOverlayView.setVisibility(View.GONE);
            if (dialogOverlayView.getParent() != null) windowManager.removeView(dialogOverlayView);
            dialogOverlayView = null;
        }
        if(dummyOverlayView != null) {
            dummyOverlayView.setVisibility(View.GONE);
            if (dummyOverlayView.getParent() != null) windowManager.removeView(dummyOverlayView);
            dummyOverlayView = null;
        }
        // The lock is released only while it is held, so a repeated destroy, or one after a start
        // below O that took no lock, does nothing.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * The toast is re-shown every 1000 ms from time 0 until duration ms have passed, so it can
     * stay up longer than a system toast duration. For duration 5000 it is shown at 0, 1000, 2000,
     * 3000 and 4000 ms; then the toast and both timers are cancelled.
     */
    public void showMyToast(final Toast toast, final int duration) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                toast.show();
            }
        }, 0L, 1000L);
        final Timer cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask()
        {
            public void run()
            {
                toast.cancel();
                timer.cancel();
                cancelTimer.cancel();
            }
        }, duration);
    }

    /**
     * Each rectangle is built from getLocationOnScreen plus the measured size. Example: a bubble
     * at (100,900) sized 80x80 gives (100,900,180,980), which overlaps a target at
     * (150,950,250,1000), so the result is true. Rectangles that only share an edge, or a null
     * view, give false.
     */
    public boolean CheckCover(View view1, View view2)
    {
        if(view1 != null && view2 != null) {
            int[] v1Pos = new int[2];
            int[] v2Pos = new int[2];
            view1.getLocationOnScreen(v1Pos);
            view2.getLocationOnScreen(v2Pos);
            final Rect rectView1 = new Rect(v1Pos[0], v1Pos[1], v1Pos[0] + view1.getMeasuredWidth(), v1Pos[1] + view1.getMeasuredHeight());
            final Rect rectView2 = new Rect(v2Pos[0], v2Pos[1], v2Pos[0] + view2.getMeasuredWidth(), v2Pos[1] + view2.getMeasuredHeight());
            return rectView1.intersect(rectView2);
        }
        else
        {
            return false;
        }
    }

    public static void startNewActivity(Context context, String packageName, String pathFrom) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as this service. The "launcher" extra tells MainActivity which overlay path started it.
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("launcher", pathFrom);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * This relies on dialogOverlayView and dummyOverlayView already being inflated by
     * onStartCommand. The button listener is replaced on every call, so the button always acts on
     * the most recent permissionActionType.
     */
    public static void showDialogOverlay(final Context context, String textDialog, MainActivity.PermissionActionType permissionActionType){

        TextView dialogText = dialogOverlayView.findViewById(R.id.txtDialogText);
        dialogText.setText(textDialog);
        Button dialogButton = dialogOverlayView.findViewById(R.id.btnDialogOk);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String packageName = context.getApplicationContext().getPackageName();
                dialogOverlayView.setVisibility(View.GONE);
                dummyOverlayView.setVisibility(View.GONE);
                switch (permissionActionType) {
                    case LocationOnAction:
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        break;
                    case LocationAccessAction:
                        startNewActivity(context, packageName, "LocationAccessDialog");
                        break;
                    case LocationAllTimeAction:
                        startNewActivity(context, packageName, "LocationAllTimeDialog");
                        break;
                    case BatteryNotOptimizeAction:
                        // If no activity handles the battery optimisation settings screen, the
                        // request goes to PermissionChecker.requestVendorException instead.
                        try {
                            Intent intentBattery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            context.startActivity(intentBattery);
                        } catch (ActivityNotFoundException error) {
                            PermissionChecker.requestVendorException(context);
                        }
                        break;
                    case OverlayAction:
                        // The package: URI opens the overlay permission screen for this app's
                        // package.
                        Intent intentOverlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intentOverlay);
                        break;
                }
            }
        });

        // The catcher is shown together with the dialog, so a touch anywhere outside the dialog
        // dismisses both.
        dummyOverlayView.setVisibility(View.VISIBLE);
        dialogOverlayView.setVisibility(View.VISIBLE);
    }
}
