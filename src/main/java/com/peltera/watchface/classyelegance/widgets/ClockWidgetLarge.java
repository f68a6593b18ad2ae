/*
 * Home-screen clock widget provider that keeps an "isLargeWidgetActive" flag in the shared
 * preferences file and drives background services from the widget lifecycle. When the first
 * instance is added, it sets the flag, starts the refresh service, starts the weather service if
 * the weather switch is on, and then redraws the widgets. When the last instance is removed, it
 * clears the flag, and it stops the weather service and cancels its alarm only if
 * Utils.isFaceActive returns false. Each update sets the flag again and redraws.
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
public class ClockWidgetLarge extends AppWidgetProvider {

    private final String TAG = "ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "ClassyElegance_Prefs";
    /**
     * Static, so every instance of this provider shares it; each callback fetches it again before
     * use instead of relying on an earlier callback.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;
    final static String UPDATE_TIME = "com.peltera.watchface.classyelegance.WIDGET_UPDATE";

    public ClockWidgetLarge() {
        super();
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG,"onEnabled()");
        super.onEnabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is saved before services are started and
        // widgets are redrawn.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        pelteraData = new PelteraData(context,"data","PLACEHOLDER_KEY");
        Utils.refreshServiceAction( context, "Start");

        // A missing switch key reads as false, which leaves the weather service off.
        if(sharedPrefs.getBoolean("isWeatherSwitch", false)){
            Log.d(TAG,"isWeatherSwitch");
            // The third argument comes from timeToCheck with the weather service's 45-minute
            // interval, measured from "weatherLastChecked".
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
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();
        pelteraData = new PelteraData(context,"data","PLACEHOLDER_KEY");
        Utils.refreshServiceAction( context.getApplicationContext(), "");

        // The flag has already been committed as false here, before isFaceActive is given the
        // preferences.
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
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);
    }//end of onUpdate()

}//end of class
