/*
 * Flips MainActivity.isPlugInPlugOut on each broadcast it receives; PositionProvider records a
 * position on the next fix whose flag differs from its value at the last record.
 */
package com.drabera.jaras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerConnectionReceiver extends BroadcastReceiver {

    public PowerConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only parity counts: two broadcasts between fixes restore the old value and trigger
        // nothing.
        MainActivity.isPlugInPlugOut = !MainActivity.isPlugInPlugOut;

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        Boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;


    }
}
