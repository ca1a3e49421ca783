/*
 * Reacts to location provider changes for the activity it was built with. When GPS or network
 * location is on, it clears whichever location-off prompt is showing: the activity's dialog in the
 * foreground, or the overlay otherwise. When both are off and MainActivity has started, it asks
 * MainActivity.gpsLocationCheck to prompt again.
 */
package com.drabera.jaras;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

// این کلاس واسه فعال شدن دکمه GPS در گوشی هاست
public class LocationProviderChangeReceiver extends BroadcastReceiver {

    Activity _activity;
    public LocationProviderChangeReceiver(Activity activity)
    {
        _activity = activity;

    }

    @Override
    public void onReceive(Context context, Intent intent) {


        // The action string is compared directly, so any other broadcast reaching this receiver is
        // ignored.
        if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                // GPS or network location is on
                if (MainActivity.isForeground) {
                    if (MainActivity.turnOnLocationAlertDialog != null && MainActivity.turnOnLocationAlertDialog.isShowing()) {
                        MainActivity.turnOnLocationAlertDialog.dismiss();
                    }

                } else {
                    if (OverlayService.overlayView != null && OverlayService.dialogOverlayView != null) {
                        TextView txtDialogText = OverlayService.dialogOverlayView.findViewById(R.id.txtDialogText);
                        // The overlay is hidden only when its text is the location-off message, so
                        // overlay dialogs showing other text stay visible; the dummy view and the
                        // dialog are hidden together.
                        if (txtDialogText.getText().toString().contains("لوکیشن شما خاموش است")) {
                            OverlayService.dummyOverlayView.setVisibility(View.GONE);
                            OverlayService.dialogOverlayView.setVisibility(View.GONE);
                        }
                    }
                }

            } else {
                if(MainActivity.isStarted) {
                    MainActivity.gpsLocationCheck(context, _activity, true);
                }
            }
        }
    }
}
