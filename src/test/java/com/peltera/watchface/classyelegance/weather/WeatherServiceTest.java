/*
 * Checks the weather fetch path against a loopback OpenWeather stub that reports 59 °F with
 * condition 500. Before each test the stub is started and its URL goes into the "weatherUrl" pref.
 * Each start asks Utils.weatherServiceAction to "Start" with a flag from Utils.timeToCheck, then
 * Phone runs the queued services. The tests read back what landed in PelteraData, how many
 * requests reached the stub and the repeating alarm. One test draws the face to see the stored
 * temperature in both units, and one checks the condition-code table on its own.
 */
package com.peltera.watchface.classyelegance.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;

import com.peltera.watchface.classyelegance.Phone;
import com.peltera.watchface.classyelegance.utils.PelteraData;
import com.peltera.watchface.classyelegance.utils.Utils;
import com.peltera.watchface.classyelegance.watchface.DrawWatchFace;
import com.peltera.watchface.classyelegance.weather.OpenWeather.ConvertCondition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import openweather.OpenWeatherStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    /**
     * 45 minutes, 2,700,000 ms. It serves both as the timeToCheck window and as the repeat
     * interval the alarm is expected to have.
     */
    private static final int WINDOW_MS = 45 * 60 * 1000;

    private final Phone phone = new Phone();
    /**
     * Opens the same "data" store the service writes, so tests can seed old values and read back
     * what the service left.
     */
    private final PelteraData data = new PelteraData(phone.app, "data", "PLACEHOLDER_KEY");
    /**
     * Shadow of the system alarm service, used to look at the repeating alarm that starting the
     * weather service schedules.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
    private OpenWeatherStub stub;

    @Before
    public void startStub() throws Exception {
        // Each test gets a new stub on a free loopback port, so its request count starts at zero.
        stub = new OpenWeatherStub(59, 500);
        phone.prefs().edit().putString("weatherUrl", stub.url()).commit();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private void startWeather() throws Exception {
        Utils.weatherServiceAction(phone.app, "Start", Utils.timeToCheck(data, "weatherLastChecked", WINDOW_MS));
        phone.startServices();
    }

    @Test
    public void fetchStoresWeatherAndFaceShowsItInChosenUnit() throws Exception {
        phone.setLocation(51.5, -0.12);
        long before = System.currentTimeMillis();
        startWeather();

        assertEquals(1, stub.requestCount());
        // The stub's 59 is read back unchanged, and condition 500 is stored as 11, the same result
        // the table test expects for 500.
        assertEquals(59, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        assertTrue(data.getLong("weatherLastChecked", 0) >= before);
        assertEquals(WINDOW_MS, alarms.peekNextScheduledAlarm().getIntervalMs());

        DrawWatchFace face = new DrawWatchFace(phone.app, null, true, 200);
        face.createWatchWidget();
        // With Celsius in effect the face shows 15°, since (59 − 32) × 5 / 9 = 15.
        assertEquals("15°", phone.prefs().getString("temp", null));
        phone.prefs().edit().putBoolean("isCelciusRadio", false).commit();
        face.onDraw();
        assertEquals("59°", phone.prefs().getString("temp", null));
    }

    @Test
    public void startInsideWindowSendsNoRequestButSetsAlarm() throws Exception {
        phone.setLocation(51.5, -0.12);
        // Last check 44 minutes ago is one minute inside the 45-minute window. No request may go
        // out, but the alarm must still be set.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - WINDOW_MS + 60000);
        startWeather();

        assertEquals(0, stub.requestCount());
        assertEquals(WINDOW_MS, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Moving the last check to 46 minutes ago puts it one minute past the window, and
        // timeToCheck turns true.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - WINDOW_MS - 60000);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", WINDOW_MS));
    }

    @Test
    public void noPermissionNoLocationOrFailedRequestKeepsOldData() throws Exception {
        data.putInt("currentTemp", 70);
        data.putInt("weatherCondition", 32);

        // The first start runs without location permission and the second with permission but no
        // location. Neither may reach the stub.
        startWeather();
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startWeather();
        assertEquals(0, stub.requestCount());

        phone.setLocation(51.5, -0.12);
        // With the stub stopped, the request made once a location exists cannot connect.
        stub.stop();
        startWeather();

        assertEquals(70, data.getInt("currentTemp", 0));
        assertEquals(32, data.getInt("weatherCondition", -1));
        // A skipped or failed fetch must leave weatherLastChecked unset, as well as keeping the
        // seeded temperature and condition.
        assertFalse(data.getLong("weatherLastChecked", 0) > 0);
    }

    @Test
    public void convertConditionMapsEachRangeAndFallsBackTo3200() {
        // Pairs of condition id and expected result, covering both ends of each range. The last
        // seven ids fall outside every range and expect 3200.
        int[][] codeAndResult = {
                {200, 4}, {232, 4}, {300, 9}, {321, 9}, {500, 11}, {501, 11}, {502, 12}, {504, 12},
                {511, 10}, {520, 11}, {521, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16}, {602, 41},
                {611, 8}, {612, 8}, {615, 5}, {620, 5}, {621, 10}, {622, 10}, {701, 15}, {771, 15},
                {781, 2}, {800, 32}, {801, 44}, {804, 44}, {900, 2}, {902, 2}, {903, 25}, {904, 36},
                {905, 24}, {906, 17}, {951, 44}, {952, 20}, {955, 20}, {956, 24}, {957, 24}, {959, 24},
                {960, 37}, {961, 2}, {962, 2},
                {963, 3200}, {233, 3200}, {505, 3200}, {613, 3200}, {805, 3200}, {0, 3200}, {-1, 3200}};
        for (int[] pair : codeAndResult) {
            // The message carries the id, so a failing pair names the code that broke.
            assertEquals("code " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
        }
    }
}
