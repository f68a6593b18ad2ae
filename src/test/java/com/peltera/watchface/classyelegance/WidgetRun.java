package com.peltera.watchface.classyelegance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;

import com.peltera.watchface.classyelegance.utils.PelteraData;
import com.peltera.watchface.classyelegance.widgets.ClockWidgetLarge;
import com.peltera.watchface.classyelegance.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import openweather.OpenWeatherStub;

/**
 * The start: runs the app as a launcher and the phone would. It sets the prefs a user's settings
 * would (-Dprefs=key=value,... overrides the defaults below), places a large and a small widget,
 * starts the services that they start (the weather from the stand-in in stubs/ on loopback when
 * "isWeatherSwitch" is on), and writes each widget's image to target/widget-large.png and
 * target/widget-small.png.
 * mvn -B test -Dtest=WidgetRun [-Dprefs=isArmyTimeSwitch=true,isCelciusRadio=false] [-Dbattery=57]
 *     [-Dweather.temp=59] [-Dweather.id=500]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRun {

    @Test
    public void run() throws Exception {

        Phone phone = new Phone();
        SharedPreferences prefs = phone.prefs();
        // Defaults go in before the overrides, so -Dprefs can still switch weather or phone off.
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("isWeatherSwitch", true)
                .putBoolean("isPhoneSwitch", true);
        // An absent or empty -Dprefs gives one empty entry, which the "=" check skips.
        for (String setting : System.getProperty("prefs", "").split(",")) {
            if (setting.contains("=")) {
                // Splits at the first "=", so a value may itself hold "=".
                String key = setting.substring(0, setting.indexOf('='));
                String value = setting.substring(setting.indexOf('=') + 1);
                // The value is typed by its text. hoursColorPicker=#00FF00 stores Color.GREEN, 12
                // an int, and anything else a string.
                if (value.equals("true") || value.equals("false")) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if (value.startsWith("#")) {
                    editor.putInt(key, Color.parseColor(value));
                } else if (value.matches("-?\\d+")) {
                    // A number too large for an int throws NumberFormatException.
                    editor.putInt(key, Integer.parseInt(value));
                } else {
                    editor.putString(key, value);
                }
            }
        }
        editor.commit();
        System.out.println("prefs: " + prefs.getAll());

        // The phone's battery, as the system broadcasts it.
        int battery = Integer.getInteger("battery", 57);
        // Sticky, so RefreshService's receiver gets it when it registers later.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
        System.out.println("phone battery: " + battery + "%");

        OpenWeatherStub weather = null;
        if (prefs.getBoolean("isWeatherSwitch", false)) {
            // The temperature is served in °F, as units=imperial asks. weather.id is passed on as
            // the condition id.
            weather = new OpenWeatherStub(Double.parseDouble(System.getProperty("weather.temp", "59")),
                    Integer.getInteger("weather.id", 500));
            prefs.edit().putString("weatherUrl", weather.url()).commit();
            // Any position works. Without one the fetch is skipped.
            phone.setLocation(51.5, -0.12);
            System.out.println("weather stand-in at " + weather.url());
        }

        phone.place(1, ClockWidgetLarge.class);
        phone.place(2, ClockWidgetSmall.class);
        System.out.println("placed ClockWidgetLarge as widget 1 and ClockWidgetSmall as widget 2");
        // Runs after both placements, so the starts both widgets queued are all delivered.
        System.out.println("service starts run: " + phone.startServices());

        if (weather != null) {
            PelteraData data = new PelteraData(phone.app, "data", "PLACEHOLDER_KEY");
            System.out.println("weather: " + data.getInt("currentTemp", 0) + " °F, display condition "
                    + data.getInt("weatherCondition", -1) + ", " + weather.requestCount() + " request(s)");
            weather.stop();
        }
        // A minute tick, as the system sends it.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Delivers the tick, so the widgets redraw after the battery pref is stored.
        phone.idle();
        System.out.println("phoneBattery pref: " + prefs.getString("phoneBattery", null));

        // Ids 1 and 2, as placed above.
        save(phone.widgetImage(1), "target/widget-large.png");
        save(phone.widgetImage(2), "target/widget-small.png");
    }

    private void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + path);
    }
}
