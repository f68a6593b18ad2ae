/*
 * Drives the app under Robolectric. place binds a widget id and sends the enabled and update
 * broadcasts, remove sends disabled, and both end with idle so the receivers run. Services the app
 * starts are only queued by the shadow. startServices drains that queue and keeps one controller
 * per class name in services, so repeated starts reach the same instance and its state, such as
 * registered receivers, carries over.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the launcher and the system around the app, for the start command and the tests: places
 * and removes widgets through the manifest receivers, and runs the services the app starts.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Phone() {
        // Without this, bindAppWidgetIdIfAllowed refuses the binding in place.
        shadowOf(appWidgetManager).setAllowedToBindAppWidgets(true);
        // Background work runs at once, and its result is delivered when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public SharedPreferences prefs() {
        // The same settings file name the app's services open.
        return app.getSharedPreferences("ClassyElegance_Prefs", Context.MODE_PRIVATE);
    }

    public void idle() {
        // Runs everything posted to the main looper, including broadcast receivers and AsyncTask
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void place(int id, Class<?> provider) {
        ComponentName component = new ComponentName(app, provider);
        // The binding makes getAppWidgetIds for the provider return this id, which is what
        // Utils.updateWidget draws into.
        appWidgetManager.bindAppWidgetIdIfAllowed(id, component);
        // Enabled comes before update, the order a launcher's first widget of a kind produces.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
    }

    // The last widget of this kind is removed.
    public void remove(Class<?> provider) {
        // The id stays bound; only the provider is told the kind is gone.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, provider)));
        idle();
    }

    public Bitmap widgetImage(int id) {
        // The view built from the last RemoteViews the app pushed to this id.
        ImageView image = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    public void setLocation(double latitude, double longitude) {
        // WeatherService checks this permission before it reads the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Runs each service start the app asked for, as the system would; returns how many. */
    @SuppressWarnings("unchecked")
    public int startServices() throws ClassNotFoundException {
        int started = 0;
        Intent intent;
        // Starts made while a service runs join the queue and are handled in this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Created once per class; the first intent only seeds the controller, and the
                // start itself happens below.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++started);
            // Idling after each start delivers its broadcasts and async results before the next
            // start runs.
            idle();
        }
        return started;
    }

    public ServiceController<? extends Service> service(Class<? extends Service> serviceClass) {
        // Null for a service that was never started.
        return services.get(serviceClass.getName());
    }
}
