/*
 * Drives the home-screen clock widgets and their RefreshService through Phone, with native
 * graphics so that widget images hold real pixels. Placing a widget must render the face, set that
 * widget's own active flag in prefs and start RefreshService with "Start". Removing widgets clears
 * the flags, and the weather service and its alarm are torn down only once the last widget is
 * gone. The refresh test starts the service by hand and feeds it time-tick and battery broadcasts.
 * It then checks the redrawn image, the stored battery text and when the service stops itself.
 */
package com.peltera.watchface.classyelegance.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;

import com.peltera.watchface.classyelegance.Phone;
import com.peltera.watchface.classyelegance.weather.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    // The face fills the middle of the widget image; the placeholder frame is empty there.
    private void assertShowsFace(Bitmap image) {
        // Samples the horizontal centre, a third of the way down. For example, a 200×200 image is
        // sampled at pixel (100, 66). A transparent pixel there means no face was drawn.
        assertNotEquals(Color.TRANSPARENT, image.getPixel(image.getWidth() / 2, image.getHeight() / 3));
    }

    @Test
    public void placingLargeWidgetShowsFaceSetsFlagAndStartsRefreshService() {
        phone.place(1, ClockWidgetLarge.class);

        assertShowsFace(phone.widgetImage(1));
        assertTrue(phone.prefs().getBoolean("isLargeWidgetActive", false));
        // Placement must have queued a start of RefreshService carrying the "Start" action.
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(RefreshService.class.getName(), started.getComponent().getClassName());
        assertEquals("Start", started.getAction());
    }

    @Test
    public void placingSmallWidgetShowsFaceSmallerAndSetsItsOwnFlag() {
        // The large widget is placed first so its image gives a width to compare the small one
        // against.
        phone.place(1, ClockWidgetLarge.class);
        phone.place(2, ClockWidgetSmall.class);

        assertShowsFace(phone.widgetImage(2));
        assertTrue(phone.widgetImage(2).getWidth() < phone.widgetImage(1).getWidth());
        assertTrue(phone.prefs().getBoolean("isSmallWidgetActive", false));
    }

    @Test
    public void removingWidgetsStopsWeatherOnlyWhenNoneIsLeft() throws Exception {
        // With the weather switch on, running the queued services leaves a scheduled alarm, which
        // the removal steps below watch.
        phone.prefs().edit().putBoolean("isWeatherSwitch", true).commit();
        phone.place(1, ClockWidgetLarge.class);
        phone.place(2, ClockWidgetSmall.class);
        phone.startServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.peekNextScheduledAlarm());

        // While the small widget remains, removing the large one sends a start with an empty
        // action and stops nothing, and the alarm survives.
        phone.remove(ClockWidgetLarge.class);
        assertFalse(phone.prefs().getBoolean("isLargeWidgetActive", true));
        assertEquals("", shadowOf(phone.app).getNextStartedService().getAction());
        assertNull(shadowOf(phone.app).getNextStoppedService());
        assertNotNull(alarms.peekNextScheduledAlarm());

        // Removing the last widget must stop WeatherService and cancel its alarm.
        phone.remove(ClockWidgetSmall.class);
        assertFalse(phone.prefs().getBoolean("isSmallWidgetActive", true));
        assertEquals(WeatherService.class.getName(),
                shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
        // Running the pending starts lets RefreshService find no active flag and stop itself.
        phone.startServices();
        assertTrue(shadowOf(phone.service(RefreshService.class).get()).isStoppedBySelf());
    }

    @Test
    public void refreshServiceRedrawsOnTickStoresBatteryAndStopsWhenNoWidgetIsLeft() throws Exception {
        // Sets the flag and binds id 1 to the large widget directly, then creates RefreshService
        // and delivers its "Start" command without going through placement.
        phone.prefs().edit().putBoolean("isLargeWidgetActive", true).commit();
        phone.appWidgetManager.bindAppWidgetIdIfAllowed(1, new ComponentName(phone.app, ClockWidgetLarge.class));
        ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class,
                new Intent(phone.app, RefreshService.class).setAction("Start")).create().startCommand(0, 1);

        // A minute tick must redraw widget 1. phone.idle() follows each broadcast before its
        // effect is checked.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        phone.idle();
        assertShowsFace(phone.widgetImage(1));

        // A level of 57 on a scale of 100 must be stored as "57%".
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        phone.idle();
        assertEquals("57%", phone.prefs().getString("phoneBattery", null));

        // An empty-action command while the large flag is still true keeps the service running.
        // The same command after the flag is cleared makes it stop itself.
        service.withIntent(new Intent().setAction("")).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        phone.prefs().edit().putBoolean("isLargeWidgetActive", false).commit();
        service.withIntent(new Intent().setAction("")).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
