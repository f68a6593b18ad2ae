/*
 * Robolectric tests with native graphics that render the face and read its pixels. They cover the
 * live preview in an ImageView, the live wallpaper on a canvas, the date window and the ranged
 * arc. They also cover DateFormatter, ConverterUtil and StringFormater. The pixel helpers measure
 * the 400 px face in polar terms around its centre (200, 200). Tests change the default time zone
 * and locale, so both are saved when the class loads and restored after each test.
 */
package com.peltera.watchface.classyelegance.watchface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.classyelegance.Phone;
import com.peltera.watchface.classyelegance.utils.DateFormatter;
import com.peltera.watchface.classyelegance.weather.OpenWeather.StringFormater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawWatchFaceTest {

    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    /**
     * JUnit makes a fresh instance for every test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();
    private final ImageView imageView = new ImageView(phone.app);

    @After
    public void restoreDevice() {
        TimeZone.setDefault(DEVICE_ZONE);
        Locale.setDefault(DEVICE_LOCALE);
    }

    // The live preview as the README shows it, on a 400 px face.
    private DrawWatchFace preview() {
        // Draws into imageView; the idle runs whatever createWatch posted to the main looper
        // before shown reads the bitmap.
        DrawWatchFace preview = new DrawWatchFace(phone.app, imageView, false, 400);
        preview.createWatch();
        phone.idle();
        return preview;
    }

    private Bitmap shown() {
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    // A pixel of the 400 px face at radius r, degrees clockwise from twelve o'clock.
    private static int pixelAt(Bitmap face, double r, double degrees) {
        double a = Math.toRadians(degrees);
        // x grows with sin and y shrinks with cos, because screen y runs downward: r 100 at 90
        // degrees is (300, 200), and at 0 degrees it is (200, 100).
        return face.getPixel((int) Math.round(200 + r * Math.sin(a)), (int) Math.round(200 - r * Math.cos(a)));
    }

    private static boolean near(int color, int expected, int tolerance) {
        return Math.abs(Color.red(color) - Color.red(expected)) <= tolerance
                && Math.abs(Color.green(color) - Color.green(expected)) <= tolerance
                && Math.abs(Color.blue(color) - Color.blue(expected)) <= tolerance;
    }

    // Pixels of the (green) hour hand within 8 degrees of the angle it should show in the zone.
    private static int hourHandPixels(Bitmap face, TimeZone zone) {
        Calendar now = Calendar.getInstance(zone);
        // HOUR runs 0 to 11, giving 30 degrees an hour plus half a degree a minute, so 3:30 gives
        // 105.
        int angle = (int) (now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) * 0.5F);
        int count = 0;
        // 66 radii by 17 angles make 1122 samples; a hand pixel is strong green with little red
        // and blue.
        for (int r = 20; r <= 85; r++) {
            for (int d = -8; d <= 8; d++) {
                int c = pixelAt(face, r, angle + d);
                if (Color.green(c) > 120 && Color.red(c) < 100 && Color.blue(c) < 100) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void livePreviewShowsFaceAndFollowsDeviceTimeZone() {
        // A fixed zone with no daylight saving, so the expected angle is stable.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT"));
        phone.prefs().edit().putInt("hoursColorPicker", Color.GREEN).putInt("minutesColorPicker", Color.BLUE)
                .putInt("secondsColorPicker", Color.RED).commit();

        DrawWatchFace preview = preview();
        assertEquals(400, shown().getWidth());
        assertTrue(hourHandPixels(shown(), TimeZone.getTimeZone("Etc/GMT")) > 150);

        // Etc/GMT-6 is six hours ahead of UTC; the sign in these ids is inverted.
        TimeZone sixHoursAhead = TimeZone.getTimeZone("Etc/GMT-6");
        TimeZone.setDefault(sixHoursAhead);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Etc/GMT-6"));
        // Advances the looper clock so the receiver and any redraw posted within 25 ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        assertTrue(hourHandPixels(shown(), sixHoursAhead) > 150);
        // Six hours is 180 degrees on the dial, so the old angle's wedge lies opposite the hand.
        assertTrue(hourHandPixels(shown(), TimeZone.getTimeZone("Etc/GMT")) < 20);

        // Stopping and restarting the refresh must keep the new zone.
        preview.endWatchRefresh();
        preview.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        assertTrue(hourHandPixels(shown(), sixHoursAhead) > 150);
    }

    @Test
    public void liveWallpaperDrawsFaceInItsFrameOnTheCanvas() {
        Bitmap wallpaper = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper);

        DrawWatchFace wallpaperFace = new DrawWatchFace(phone.app, null, false, 400);
        wallpaperFace.resetEverything();
        wallpaperFace.onDraw();
        wallpaperFace.setLiveWallpaper(canvas, canvas.getWidth() / 2F);

        // Placed at the top: the 592 px frame's centre is 2.5 % of the height plus half its size
        // down. The face shows the default background colour, and the frame its own.
        int centreY = 32 + 296;
        // The picked colour is multiplied channel by channel by the 235 grey art; for blue, 0x5F
        // is 95, and 95 * 235 / 255 = 87.
        assertTrue(near(wallpaper.getPixel(360 + 165, centreY), Color.rgb(0x1F * 235 / 255, 0x3A * 235 / 255, 0x5F * 235 / 255), 6));
        assertEquals(Color.rgb(55, 71, 79), wallpaper.getPixel(360 + 240, centreY));
        // The frame ends at 32 + 592 = 624, so y 1000 is left untouched.
        assertEquals(Color.TRANSPARENT, wallpaper.getPixel(360, 1000));
    }

    private static Bitmap wallpaperOf(DrawWatchFace wallpaperFace) {
        // onDraw comes before setLiveWallpaper, in the same order as the test above.
        wallpaperFace.onDraw();
        Bitmap wallpaper = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        wallpaperFace.setLiveWallpaper(new Canvas(wallpaper), 360);
        return wallpaper;
    }

    @Test
    public void dateWindowKeepsToTodayWithTheDigitalClockOff() throws Exception {
        phone.prefs().edit().putBoolean("isAnalogSwitch", false).putBoolean("isDigitalSwitch", false).commit();
        DrawWatchFace setUpNow = new DrawWatchFace(phone.app, null, false, 400);
        DrawWatchFace setUpYesterday = new DrawWatchFace(phone.app, null, false, 400);
        setUpNow.resetEverything();
        setUpYesterday.resetEverything();

        // The second face was set up a day ago and has kept running since.
        Field date = DrawWatchFace.class.getDeclaredField("date");
        // The private date field is reached by reflection, and its Date is moved back a day in
        // place.
        date.setAccessible(true);
        ((Date) date.get(setUpYesterday)).setTime(System.currentTimeMillis() - Duration.ofDays(1).toMillis());
        // Identical pixels show that the drawn date does not follow the stored Date's time.
        assertTrue(wallpaperOf(setUpNow).sameAs(wallpaperOf(setUpYesterday)));
    }

    // Degrees of the 340-degree track, from its start, that the value arc covers.
    private static int arcDegrees(Bitmap face, float x, float y) {
        // Track radius 400 * 0.15303826 * 0.45, about 27.5 px.
        double r = 400 * 0.15303826F * 0.45F;
        int covered = 0;
        for (int t = 0; t < 340; t++) {
            // Canvas angles put 0 at three o'clock and run clockwise; the track starts at -80, and
            // the extra half degree samples the middle of each degree.
            double a = Math.toRadians(-80 + t + 0.5);
            int c = face.getPixel((int) Math.round(x + r * Math.cos(a)), (int) Math.round(y + r * Math.sin(a)));
            // The wide tolerance lets anti-aliased edge pixels of the magenta arc count.
            if (near(c, Color.MAGENTA, 60)) {
                covered++;
            }
        }
        return covered;
    }

    @Test
    public void rangedValueArcSweepsItsShareOfTheSpanAboveTheMinimum() {
        // Each value's share of its span: (-5 - -20) / (80 - -20) = 15 %, which is 51 degrees, and
        // (60 - 10) / (110 - 10) = 50 %, which is 170 degrees.
        phone.prefs().edit().putBoolean("isAnalogSwitch", false).putInt("secondsColorPicker", Color.MAGENTA)
                .putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "false_T_C_-5_-20_80_false")
                .putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "false_B_%_60_10_110_false")
                .putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "false_T_C_-5_-20_80_false")
                .commit();
        preview();

        // 15 % and 50 % of 340 degrees; the round cap adds a few degrees at the end.
        assertEquals(51, arcDegrees(shown(), 400 * 0.28234060F, 200), 8);
        assertEquals(170, arcDegrees(shown(), 200, 400 * 0.64904726F), 8);
        assertEquals(51, arcDegrees(shown(), 200, 400 * 0.34983495F), 8);
    }

    @Test
    public void screenModesDrawInTheirColours() {
        int pickedBackground = Color.rgb(0x33, 0x66, 0xCC);
        int ambient = Color.rgb(0xFF, 0x98, 0x00);
        phone.prefs().edit().putBoolean("isAnalogSwitch", false).putInt("background1ColorPicker", pickedBackground)
                .putInt("ambientColorPicker", ambient).commit();

        // Full colour: the face background is tinted by the picked colour (over light grey art).
        preview();
        // Radius 165 at 45 degrees lies on the face background: for red, 0x33 * 235 / 255 = 47.
        assertTrue(near(pixelAt(shown(), 165, 45), Color.rgb(0x33 * 235 / 255, 0x66 * 235 / 255, 0xCC * 235 / 255), 6));
        // Radius 193 lies near the rim, outside the tinted background.
        assertTrue(near(pixelAt(shown(), 193, 45), Color.rgb(43, 43, 43), 6));

        // Ambient outline: black, with the outline ring in the ambient colour.
        phone.prefs().edit().putBoolean("inAmbientMode", true).putInt("screenMode", 0).commit();
        preview();
        assertTrue(near(pixelAt(shown(), 165, 45), Color.BLACK, 6));
        assertTrue(near(pixelAt(shown(), 193, 45), ambient, 6));

        // Grayscale, always-on: the art in its own greys.
        phone.prefs().edit().putBoolean("inAmbientMode", false).putBoolean("isAlwaysAmbient", true)
                .putInt("screenMode", 2).commit();
        preview();
        // Without a tint, the background shows the art's own 235 grey.
        assertTrue(near(pixelAt(shown(), 165, 45), Color.rgb(235, 235, 235), 6));
    }

    @Test
    public void dateLinesCelsiusRoundingAndCapitalising() {
        // The US locale makes the expected Calendar names match the formatter's output;
        // restoreDevice puts the locale back afterwards.
        Locale.setDefault(Locale.US);
        Calendar today = Calendar.getInstance();
        String weekday = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        String month = today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
        String shortMonth = today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
        int day = today.get(Calendar.DAY_OF_MONTH);
        int year = today.get(Calendar.YEAR);

        assertArrayEquals(new String[] {weekday, month + " " + day + ", " + year},
                new DateFormatter(2, 2, false).getDateStringArray());
        // In the US locale EEE gives the weekday's first three letters, so the substring matches
        // it.
        assertArrayEquals(new String[] {weekday.substring(0, 3), shortMonth + " " + day + ", " + year},
                new DateFormatter(2, 2, true).getDateStringArray());
        // One line joins the weekday skeleton to the date, and the second slot stays null.
        assertArrayEquals(new String[] {weekday + ", " + month + " " + day, null},
                new DateFormatter(1, 1, false).getDateStringArray());
        // Calendar months start at 0, hence the + 1 in the numeric M/d form.
        assertArrayEquals(new String[] {weekday, (today.get(Calendar.MONTH) + 1) + "/" + day},
                new DateFormatter(2, 0, false).getDateStringArray());

        // The int product is divided as a float: 59 gives 27 * 5 / 9 = 15, 100 gives 37.8 and so
        // 38, and 0 gives -17.8, which rounds to -18.
        assertEquals(15, ConverterUtil.convertFahrenheitToCelsius(59));
        assertEquals(38, ConverterUtil.convertFahrenheitToCelsius(100));
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));

        // Each word comes out with its first letter upper case and the rest lower; empty input
        // stays empty.
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
