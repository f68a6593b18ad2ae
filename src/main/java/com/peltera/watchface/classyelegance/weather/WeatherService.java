/*
 * Each start may fetch, and each start re-arms the alarm. onStartCommand calls fetchWeather only
 * when the intent carries EXTRA_TIME_TO_CHECK as true, then sets a repeating alarm whose
 * PendingIntent carries true, so every firing fetches. fetchWeather needs the coarse location
 * permission and a cached network fix before it builds the URL for WeatherTask. WeatherTask reads
 * the body on a pool thread and parses it back on the main thread. The results go to the "data"
 * PelteraData file, and the widget flags are read from "ClassyElegance_Prefs", the file
 * RefreshService also uses.
 */
package com.peltera.watchface.classyelegance.weather;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.classyelegance.R;
import com.peltera.watchface.classyelegance.utils.PelteraData;
import com.peltera.watchface.classyelegance.utils.Utils;
import com.peltera.watchface.classyelegance.weather.OpenWeather.ConvertCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather from OpenWeather for the phone's last known location, stores the
 * temperature (°F) and the display condition code in PelteraData, and redraws the widgets. A
 * repeating alarm starts it again every 45 minutes.
 */
public class WeatherService extends Service {

    /**
     * Intent extra: true fetches now, while false or absent only re-arms the alarm.
     */
    public static final String EXTRA_TIME_TO_CHECK = "timeToCheck";
    // The base URL is read from the "weatherUrl" pref, so that it can point elsewhere.
    public static final String DEFAULT_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";
    /**
     * 2,700,000 ms, used both as the delay to the first alarm and as the repeat interval.
     */
    public static final int CHECK_INTERVAL_MS = 45 * 60 * 1000;

    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "ClassyElegance_Prefs";

    /**
     * The alarm's PendingIntent; Utils.cancelWeatherAlarm cancels the same one.
     */
    public static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).putExtra(EXTRA_TIME_TO_CHECK, true);
        // The same component and request code 0 give back an equal PendingIntent on every call. So
        // setRepeating replaces the earlier alarm rather than adding one, and the cancel in Utils
        // finds it; FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent: nothing is fetched, but the alarm is still set
        // below.
        if (intent != null && intent.getBooleanExtra(EXTRA_TIME_TO_CHECK, false)) {
            fetchWeather();
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Each start pushes the next firing a full interval past now, so frequent starts delay it.
        // RTC does not wake the device, so a firing that falls due while it sleeps is delivered on
        // the next wake.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + CHECK_INTERVAL_MS,
                CHECK_INTERVAL_MS, alarmIntent(this));
        return START_STICKY;
    }

    // Without a location, or without the permission for it, the old weather data is kept.
    private void fetchWeather() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "no location permission, weather not fetched");
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the cached fix is read and no update is requested, so this stays null until a
        // network location has been obtained.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location == null) {
            Log.d(TAG, "no known location, weather not fetched");
            return;
        }

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // units=imperial makes temp arrive in °F, the unit that is stored; for example lat 51.5,
        // lon -0.12 gives ...?lat=51.5&lon=-0.12&units=imperial&appid=...
        String url = sharedPrefs.getString("weatherUrl", DEFAULT_WEATHER_URL)
                + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                + "&units=imperial&appid=" + getString(R.string.openweather_api_key);

        // The pool executor keeps this request from queuing behind other AsyncTasks on the default
        // serial executor.
        new WeatherTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Sends the request off the main thread, and stores the answer on it. A failed request or an
     * answer that can't be read keeps the old data.
     */
    private class WeatherTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // 15 s each for connecting and for reading; a timeout raises an IOException,
                // handled below as a failed request.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                try {
                    // Only 200 counts as success; the second getResponseCode call in the log
                    // returns the status already read.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "weather request failed: " + connection.getResponseCode());
                        return null;
                    }

                    StringBuilder body = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    reader.close();
                    return body.toString();

                } finally {
                    connection.disconnect();
                }

            } catch (IOException e) {
                Log.d(TAG, "weather request failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body) {

            if (body == null) {
                return;
            }

            try {
                JSONObject weather = new JSONObject(body);
                int temperature = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
                // Only the first entry of the weather array is used, and its OpenWeather id is
                // turned into the display code that WeatherIcons maps.
                int condition = ConvertCondition.ConvertConditionResult(
                        weather.getJSONArray("weather").getJSONObject(0).getInt("id"));

                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "PLACEHOLDER_KEY");
                pelteraData.putInt("currentTemp", temperature);
                pelteraData.putInt("weatherCondition", condition);
                // Utils.timeToCheck measures its window from this time.
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());

                // Redraws only the widget kinds whose flag is set in the settings file.
                Utils.updateWidgets(WeatherService.this, getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));

            } catch (JSONException e) {
                // This also catches a missing field or an empty weather array, since the
                // JSONObject and JSONArray getters throw JSONException for both.
                Log.d(TAG, "weather answer not read: " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
