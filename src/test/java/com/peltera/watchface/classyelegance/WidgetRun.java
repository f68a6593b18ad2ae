package com.peltera.watchface.classyelegance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.classyelegance.utils.PelteraData;
import com.peltera.watchface.classyelegance.widgets.ClockWidgetLarge;
import com.peltera.watchface.classyelegance.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import openweather.OpenWeatherStub;

/**
 * The start: runs the app as a launcher and the phone would. It sets the prefs a user's settings
 * would (-Dprefs=key=value,... overrides the defaults below), places a large and a small widget,
 * starts the services that they start (weather from the stub in stubs/ on loopback when
 * "isWeatherSwitch" is on), and writes each widget's image to target/widget-large.png and
 * target/widget-small.png.
 * mvn -B test -Dtest=WidgetRun [-Dprefs=isArmyTimeSwitch=true,isCelciusRadio=false] [-Dbattery=57]
 *     [-Dweather.temp=59] [-Dweather.id=500]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRun {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {

        SharedPreferences prefs = app.getSharedPreferences("ClassyElegance_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("isWeatherSwitch", true)
                .putBoolean("isPhoneSwitch", true)
                .putBoolean("isCelciusRadio", true);
        for (String setting : System.getProperty("prefs", "").split(",")) {
            if (setting.contains("=")) {
                String key = setting.substring(0, setting.indexOf('='));
                String value = setting.substring(setting.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if (value.startsWith("#")) {
                    editor.putInt(key, Color.parseColor(value));
                } else if (value.matches("-?\\d+")) {
                    editor.putInt(key, Integer.parseInt(value));
                } else {
                    editor.putString(key, value);
                }
            }
        }
        editor.commit();
        System.out.println("prefs: " + prefs.getAll());

        // The phone: its battery, and a known location for the weather.
        int battery = Integer.getInteger("battery", 57);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
        System.out.println("phone battery: " + battery + "%");

        OpenWeatherStub weather = null;
        if (prefs.getBoolean("isWeatherSwitch", false)) {
            weather = new OpenWeatherStub(Double.parseDouble(System.getProperty("weather.temp", "59")),
                    Integer.getInteger("weather.id", 500));
            prefs.edit().putString("weatherUrl", weather.url()).commit();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(51.5);
            location.setLongitude(-0.12);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
            System.out.println("weather stand-in at " + weather.url());
        }

        // The launcher places one widget of each kind.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        shadowOf(appWidgetManager).setAllowedToBindAppWidgets(true);
        place(appWidgetManager, 1, ClockWidgetLarge.class);
        place(appWidgetManager, 2, ClockWidgetSmall.class);

        // The system starts the services the widgets asked for.
        startServices();
        PelteraData data = new PelteraData(app, "data", "PLACEHOLDER_KEY");
        if (weather != null) {
            for (int i = 0; i < 200 && data.getLong("weatherLastChecked", 0) == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("weather: " + data.getInt("currentTemp", 0) + " °F, condition "
                    + data.getInt("weatherCondition", -1) + ", " + weather.requestCount() + " request(s)");
            weather.stop();
        }
        // A minute tick, as the system sends it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("phoneBattery pref: " + prefs.getString("phoneBattery", null));

        save(appWidgetManager, 1, "target/widget-large.png");
        save(appWidgetManager, 2, "target/widget-small.png");
    }

    private void place(AppWidgetManager appWidgetManager, int id, Class<?> provider) {
        ComponentName component = new ComponentName(app, provider);
        appWidgetManager.bindAppWidgetIdIfAllowed(id, component);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("placed " + provider.getSimpleName() + " as widget " + id);
    }

    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
                System.out.println("started " + name);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void save(AppWidgetManager appWidgetManager, int id, String path) throws Exception {
        ImageView image = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.widget_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("widget " + id + ": " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + file);
    }
}
