/*
 * Started through Utils.refreshServiceAction. Each onStartCommand either stops the service, when
 * the action is not "Start" and no widget flag is set, or registers refreshReceiver once;
 * isRegistered guards that, because every start runs the method. The receiver writes the battery
 * pref and redraws, and onDestroy unregisters it.
 */
package com.peltera.watchface.classyelegance.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.classyelegance.utils.Utils;

/**
 * Keeps the widgets current while one is placed: redraws them on every minute tick and battery
 * change, and stores the phone's battery level as "phoneBattery" for the battery complication.
 */
public class RefreshService extends Service {

    private final String TAG = "RefreshService";
    private final String SHARED_PREF_NAME = "ClassyElegance_Prefs";
    /**
     * Assigned in onStartCommand before the receiver is registered, so onReceive never sees it
     * null.
     */
    private SharedPreferences sharedPrefs;
    private boolean isRegistered = false;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // The percentage is level over scale, so 3 of 5 gives "60%"; a missing scale
                // counts as 100.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                sharedPrefs.edit().putString("phoneBattery", Math.round(level * 100F / scale) + "%").commit();
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A restart by the system brings no intent, and is taken as "Start".
        String action = intent == null ? "Start" : intent.getAction();

        // A "Start" keeps the service running even with no widget flag set.
        if (!"Start".equals(action) && !Utils.isFaceActive(sharedPrefs)) {
            Log.d(TAG, "no widget left, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Time ticks reach only receivers registered in code. For the sticky battery
            // broadcast, the current intent arrives at once, so the battery pref is written right
            // after registering.
            registerReceiver(refreshReceiver, filter);
            isRegistered = true;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The stop branch can destroy the service without ever registering.
        if (isRegistered) {
            unregisterReceiver(refreshReceiver);
            isRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
