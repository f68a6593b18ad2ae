/*
 * Home-screen clock widget provider that mirrors the large widget but records its state under
 * "isSmallWidgetActive". Adding the first instance sets the flag, starts the refresh service,
 * starts the weather service when the stored weather switch is true, and then redraws all widgets.
 * Removing the last instance clears the flag and sends an empty action to the refresh service;
 * unless Utils.isFaceActive reports true, it also stops the weather service and cancels its alarm.
 * Updates only set the flag again and redraw.
 */
package com.peltera.watchface.classyelegance.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.classyelegance.utils.PelteraData;
import com.peltera.watchface.classyelegance.utils.Utils;
import com.peltera.watchface.classyelegance.weather.WeatherService;

/**
 * Implementation of App Widget functionality.
 */
public class ClockWidgetSmall extends AppWidgetProvider {

    private final String TAG = "ClockWidgetSmall";
    private final String SHARED_PREF_NAME = "ClassyElegance_Prefs";
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    /**
     * Created anew in onEnabled and onDisabled only to feed Utils.timeToCheck; onUpdate does not
     * use it.
     */
    private PelteraData pelteraData;
    final static String UPDATE_TIME = "com.peltera.watchface.classyelegance.WIDGET_UPDATE";

    public ClockWidgetSmall() {
        super();
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG,"onEnabled()");
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // A synchronous commit, so the flag is stored before updateWidgets runs below.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        pelteraData = new PelteraData(context,"data","PLACEHOLDER_KEY");
        Utils.refreshServiceAction( context, "Start");
        if(sharedPrefs.getBoolean("isWeatherSwitch", false)){
            // The window is the weather service's 45-minute interval, the same one the large
            // widget uses.
            Utils.weatherServiceAction( context,"Start",  Utils.timeToCheck(pelteraData,"weatherLastChecked", WeatherService.CHECK_INTERVAL_MS));
        }
        Utils.updateWidgets(context, sharedPrefs);
    }//end of onEnabled()

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG,"onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();
        pelteraData = new PelteraData(context,"data","PLACEHOLDER_KEY");
        // Unlike onEnabled, this call and the weather calls below use the application context
        // rather than the context passed to the callback.
        Utils.refreshServiceAction( context.getApplicationContext(), "");
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(  context.getApplicationContext(), "Stop",  Utils.timeToCheck(pelteraData,"weatherLastChecked", WeatherService.CHECK_INTERVAL_MS));
            Utils.cancelWeatherAlarm(  context.getApplicationContext());
        }
    }//end of onDisabled()

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG,"onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // The flag is set again on each update without starting or stopping any service.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }//end of onUpdate()
}//end of class
