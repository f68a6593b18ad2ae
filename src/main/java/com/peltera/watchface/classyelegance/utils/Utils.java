package com.peltera.watchface.classyelegance.utils;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.classyelegance.R;
import com.peltera.watchface.classyelegance.watchface.DrawWatchFace;
import com.peltera.watchface.classyelegance.weather.WeatherService;
import com.peltera.watchface.classyelegance.widgets.ClockWidgetLarge;
import com.peltera.watchface.classyelegance.widgets.ClockWidgetSmall;
import com.peltera.watchface.classyelegance.widgets.RefreshService;

public class Utils {

    // Face sizes in px that each widget is rendered at, before getWidgetBitmap fits it to the screen.
    private static final int LARGE_WIDGET_SIZE = 400;
    private static final int SMALL_WIDGET_SIZE = 200;

    /**
     * Decodes the drawable and scales it to fit a size x size square, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resourceId, float size) {

        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        // The smaller ratio wins so neither side exceeds size: a 200x100 drawable at size 50
        // scales by 0.25 to 50x25. Smaller drawables are scaled up.
        float scale = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Renders the face into every widget kind whose flag is on.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {

        // Each flag gates one widget kind. With both off, nothing is drawn.
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int size) {

        DrawWatchFace watchFace = new DrawWatchFace(context, null, true, size);
        watchFace.createWatchWidget();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        views.setImageViewBitmap(R.id.widget_image, watchFace.getWidgetBitmap());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every placed instance of the provider gets the same views. With none placed, the id
        // array is empty and nothing is updated.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), views);
    }

    /**
     * RefreshService stops on a non-Start action only when this is false.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * Hands the action to the refresh service: "Start" keeps it running, any other action stops it
     * once no widget is active.
     */
    public static void refreshServiceAction(Context context, String action) {
        // startService reaches onStartCommand again even when the service is already running, so
        // the action is always delivered.
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    /**
     * Whether windowMs has passed since the time stored under key; true when none is stored.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, int windowMs) {
        // A missing key reads as 0, so the difference is the whole epoch and the check is true.
        // With 1000 stored and a 60000 window, it turns true from 61000. A clock set back gives a
        // negative difference and false.
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= windowMs;
    }

    /**
     * "Start" starts the weather service, which fetches at once when timeToCheck is true and sets
     * its repeating alarm; "Stop" stops it.
     */
    public static void weatherServiceAction(Context context, String action, boolean timeToCheck) {

        // The extra rides on both actions, but only a start reads it. Any action other than
        // "Start" or "Stop" does nothing.
        Intent intent = new Intent(context, WeatherService.class).putExtra(WeatherService.EXTRA_TIME_TO_CHECK, timeToCheck);

        if (action.equals("Start")) {
            context.startService(intent);
        } else if (action.equals("Stop")) {
            context.stopService(intent);
        }
    }

    /**
     * alarmIntent rebuilds the same service intent and request code 0 the alarm was set with,
     * which is what cancel matches on.
     */
    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(WeatherService.alarmIntent(context));
    }
}
