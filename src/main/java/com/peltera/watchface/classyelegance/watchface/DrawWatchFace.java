/*
 * Renders an analog watch face with four complication slots into one square off-screen bitmap,
 * palletBitmap. That bitmap is then shown in an ImageView, copied into a widget bitmap, or drawn
 * onto a live wallpaper canvas. Setup runs in a fixed order: setupEverything builds the paints and
 * preference handles, scaleAllImages decodes and scales the drawables and sets the slot geometry,
 * and setPaintTextSizes sizes the text. After that, onDraw paints the background, the
 * complications, the hands and the mask for each frame. Most choices are read from
 * SharedPreferences on every frame, so other components change the face by writing those keys.
 * Theme colors reach the bitmaps through MULTIPLY or SRC_ATOP color filters on shared Paint
 * fields.
 */
package com.peltera.watchface.classyelegance.watchface;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.classyelegance.R;
import com.peltera.watchface.classyelegance.utils.DateFormatter;
import com.peltera.watchface.classyelegance.utils.PelteraData;
import com.peltera.watchface.classyelegance.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the GoogleApiClient callbacks only to log and to reset stepsRequested. All drawing
 * state lives in instance fields shared by setup, theming and per-frame drawing. Every method that
 * touches a paint or sharedPrefs therefore needs setupEverything to have run first.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    //Color Pallet filter index numbers
    public static final int BACKGROUND_COLOR = 0;
    /**
     * Option codes for setupOptions. Only the codes its if-chain tests change a paint:
     * BACKGROUND1/2, HIGHLIGHT1/2, NUMBER, HANDS, SECONDS, MINUTES, HOURS, TEXT and AMBIENT. Any
     * other code passes through without effect.
     */
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR= 12;
    public static final int TEXT2_COLOR = 13;
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;

    //Complication variables
    public static final int COMPLICATION_DIGITAL = 0;
    /**
     * Slot ids. They serve as SparseArray keys for the geometry set in scaleAllImages and as the
     * switch cases in drawComplications and getIcon. drawDigital only passes DIGITAL, DATE, WATCH
     * and STEP, which are the four slots that receive geometry.
     */
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;
    private int watchStartValue = 0;
    private int watchLongTextRefresh = 0;
    private int phoneStartValue = 0;
    private int phoneLongTextRefresh = 0;
    private int weatherStartValue = 0;
    private int weatherLongTextRefresh = 0;
    private int stepStartValue = 0;
    private int stepLongTextRefresh = 0;
    private int dateLongTextRefresh = 0;
    private int dateStartValue = 0;
    private int digitalStartValue = 0;
    private int digitalLongTextRefresh = 0;
    /**
     * The four slots that receive geometry. The array's length sets the initial capacity of the
     * four SparseArrays built in scaleAllImages.
     */
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL,COMPLICATION_DATE,COMPLICATION_WATCH,
            COMPLICATION_STEP
    };

    /**
     * Side length in pixels of the square face, fixed by the constructor. scaleAllImages copies it
     * into screenWidth and screenHeight. It also sizes palletBitmap, the widget bitmap (1.4 times)
     * and the frame image request (1.48 times).
     */
    private int screenSize;
    /**
     * Per-slot center and box size in pixels, keyed by slot id and filled by scaleAllImages. The
     * drawing code unboxes get() straight into float, so reading an id without an entry throws
     * NullPointerException.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;

    //Shortcuts
    private Paint shortcutPaint;
    /**
     * Paired with shortcutPaint. It has the same bitmap filtering plus a zero-saturation color
     * matrix, and is used to draw small-image complications in grayscale while drawAmbient is set.
     */
    private Paint shortcutBWPaint;

    //Battery Fonts
    private float batteryIcon_xOffset;
    private float batteryText_xOffset;
    private float watchBatteryIcon_yOffset;
    private float phoneBatteryIcon_yOffset;
    private float watchBatteryText_yOffset;
    private float phoneBatteryText_yOffset;

    private int messageIncrement = 0;

    //Weather Fonts
    private String currentTemp = "-°";
    private float mXOffset_weatherIcon;
    private float mYOffset_weatherIcon;
    private float mXOffset_weatherText;
    private float mYOffset_weatherText;

    //Formatted date/time
    private SimpleDateFormat dayOfWeekFormat;
    /**
     * Rebuilt by initFormats with the pattern "d" (day of month) and bound to digitalCalendar, so
     * the date slot follows the digital time zone. It is null until onVisibilityChanged(true) has
     * run, and the date slot formats it on every frame.
     */
    private DateFormat dateFormat;

    //Digital Normal/AmbientText
    private Paint digitalHourPaint;
    /**
     * Text paints created in setupEverything with the shared typeface. setPaintTextSizes and the
     * complication code size them; setupOptions(TEXT_COLOR) and setColor recolor them.
     */
    private Paint digitalMinutePaint;
    private Paint digitalColonPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalAmPmPaint;
    private Paint datePaint;

    //Settings
    private SharedPreferences sharedPrefs;
    /**
     * Editor obtained once in setupEverything. Every write goes through commit, which is
     * synchronous, so callers such as onPostExecute wait for the disk write on the main thread.
     */
    private SharedPreferences.Editor prefEditor;
    /**
     * Source of the weather values, "weatherCondition" and "currentTemp", read in setupEverything
     * and setWeather. It is kept apart from sharedPrefs, which holds the face settings.
     */
    private PelteraData pelteraData;

    //Bitmap Pallet
    private Paint backgroundBitmapPaint;
    /**
     * Icon paints for the watch, phone and weather or step bitmaps. Their SRC_ATOP filter replaces
     * the color of every opaque pixel while keeping its alpha, so each icon becomes a flat
     * silhouette in the filter color.
     */
    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;
    /**
     * Every frame is drawn here through canvas. Each output path (ImageView, widget composite,
     * wallpaper) takes its image from this bitmap rather than drawing the face itself.
     */
    private Bitmap palletBitmap;
    /**
     * Canvas bound to palletBitmap and reused for every frame; onDraw paints over whatever the
     * previous frame left.
     */
    private Canvas canvas;

    /**
     * MULTIPLY-filtered by setupOptions. background1 tints the rotating dial and the hand center
     * cap; background2 tints the plate bottoms of the round complication slots.
     */
    private Paint background1ColorTintPaint;
    private Paint background2ColorTintPaint;
    /**
     * highlight1 tints background3 and the plate tops; highlight2 tints the tick bitmap. Both are
     * set by setupOptions through MULTIPLY filters.
     */
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;

    /**
     * Tints largeMarkersBitmap through a NUMBER_COLOR filter. The marker bitmap is drawn only
     * while "isNumbersSwitch" is on.
     */
    private Paint numbersBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    /**
     * Hand tints set by SECONDS_COLOR, MINUTES_COLOR and HOURS_COLOR and applied to the full-color
     * hands in analogNonAmbient. The shadows use clockHandBitmapPaint instead.
     */
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    /**
     * Used for the outline-mode background, the ambient date window and the ambient plate circles.
     * analogAmbient changes its style and color while drawing the center dot, and leaves it as a
     * white STROKE paint for later draws.
     */
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    /**
     * Draws the hand shadows and the ambient hands. AMBIENT_COLOR gives it a MULTIPLY filter, and
     * resetHandsFilter swaps in a new paint without any filter.
     */
    private Paint clockHandBitmapPaint;
    /**
     * DST_IN keeps destination pixels only where the source is opaque. Drawing canvasMaskBitmap
     * last with this paint cuts the whole frame to the mask's outline.
     */
    private Paint canvasMaskPaint;
    private Paint weatherBitmapPaint;
    private Paint mHandCenterPaintBitmap;
    /**
     * Stroke paint for the twelve lines drawn by drawTicks in outline ambient mode. AMBIENT_COLOR
     * sets its color directly rather than through a filter.
     */
    private Paint tickPaint;

    private final String TAG = "DrawWatchFace";

    /**
     * Selects widget behavior. onDraw then builds a fresh widgetBitmap each frame and re-reads
     * weather, frame image, colors and zones. It also suppresses the Handler loop, the time-zone
     * receiver, and the seconds hand and digits. resetEverything sets it to true temporarily.
     */
    private boolean isWidget;
    /**
     * When true, onDraw does not hand palletBitmap to the ImageView. The wallpaper instead copies
     * it through setLiveWallpaper(Canvas, float).
     */
    private boolean isLiveWallpaper = false;

    /**
     * Only stores its arguments. No paint, bitmap or preference handle exists until createWatch or
     * createWatchWidget runs setup. imageView may be null; onDraw checks for that before using it.
     */
    public DrawWatchFace(Context context, ImageView imageView,boolean isWidget,int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Set to now on every frame and passed to drawAnalog, which computes its angles from
     * analogCalendar. The time-zone receiver also clears it to the broadcast zone.
     */
    protected Time time;

    // Mode Options
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;

    /**
     * Replaced on each widget-mode onDraw by a new bitmap 1.4 times screenSize. getWidgetBitmap
     * reads it, so it stays null until one widget frame has been drawn.
     */
    private Bitmap widgetBitmap;

    /**
     * Synchronous setup for widget use. It runs the same three steps as SetupTask, but on the
     * calling thread and without SetupTask's error catches, then draws one frame so widgetBitmap
     * exists on return.
     */
    public synchronized void createWatchWidget() {

        // Order matters. scaleAllImages needs the paints and sharedPrefs from setupEverything, and
        // setPaintTextSizes needs the screenWidth that scaleAllImages sets; otherwise every text
        // size comes out as 0.
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        // In widget mode this registers no receiver. It still builds the date formats and sets
        // isWatchfaceReady, without which onDraw paints no face.
        onVisibilityChanged(true);

        // While the stored phone battery still equals its default "100%", this calls
        // Utils.refreshServiceAction with "Start".
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }
        // "drawWatchfaceSetup" is false from the start of setupEverything until this commit, so
        // reading true means setup has completed.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Asynchronous setup for the ImageView face. Setup runs on a pool thread, and the receiver,
     * refresh loop and first draw follow in onPostExecute on the main thread.
     */
    public synchronized void createWatch() {

        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Splits setup across threads. Decoding and scaling happen in doInBackground; receiver
     * registration, the Handler loop and the first draws happen in onPostExecute, where the main
     * thread owns the ImageView.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Errors, including OutOfMemoryError while decoding, are only logged. onPostExecute
            // still runs afterwards and draws with whatever fields were set before the failure.
            try {

                setupEverything();
                scaleAllImages();
                setPaintTextSizes();

            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // Runs on the main thread, so the time-zone receiver is registered there and the date
            // formats exist before the first draw. It also sets isWatchfaceReady for onDraw.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            // Only non-widget faces get the self-rescheduling runnable. Each run draws one frame
            // and posts itself again after the "updateTime" delay in milliseconds, 20 by default.
            if (!isWidget) {
                mHandler = new Handler();

                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {

                        onDraw();
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }
            // Applies any chosen analog or digital time zone before the first frame, so the hands
            // and the digital slot start in the right zone.
            setTimeZones();
            onDraw();
            // Calling run directly draws another frame at once and starts the repeating post chain
            // on mHandler.
            refreshWatchRunnable.run();
        }
    }

    /**
     * Posts the refresh runnable once more after the update delay. Before onPostExecute has
     * created mHandler it does nothing. Each posted run re-posts itself, so calling this while the
     * loop is running adds a second chain; endWatchRefresh removes all of them.
     */
    public void start() {

        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
        }
    }

    /**
     * Target for non-widget, non-wallpaper output. It may be null.
     */
    private ImageView imageView;
    /**
     * Center of the face in pixels, half of screenSize, set in scaleAllImages. The hands rotate
     * about this point and the ticks radiate from it.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Set to true by onVisibilityChanged, whichever argument it receives. Until then onDraw skips
     * the background, complications and hands.
     */
    private boolean isWatchfaceReady = false;

    /**
     * Creates every Paint, the off-screen bitmap and its canvas, the calendars, the Date and the
     * preference handles, then loads the stored theme colors. It neither draws nor sizes text, and
     * must run before any other method that touches paints or sharedPrefs.
     */
    private void setupEverything () {

        Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        // Marks setup as incomplete. createWatchWidget or SetupTask.onPostExecute commits true
        // once drawing can start.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        time = new Time();

        // Every paint built through the one-argument createTextPaint uses this typeface, so it is
        // loaded before any of those paints below are created.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        // ARGB_8888 keeps a per-pixel alpha channel, which the DST_IN mask in onDraw writes to
        // when it cuts the face's outline.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize,
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        // Plain, filtered paint for untinted bitmap copies: background2, the date window top and
        // bottom, and the widget and wallpaper composites.
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        background1ColorTintPaint = new Paint();
        background1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background1ColorTintPaint.setAntiAlias(true);
        background1ColorTintPaint.setStyle(Paint.Style.FILL);
        background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(4);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);


        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        // Calendar used for hand angles. setTimeZones and the time-zone receiver give it the
        // analog zone.
        analogCalendar = Calendar.getInstance();

        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        digitalSecondsPaint = new Paint();
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        // Center alignment makes the x given to drawText the middle of the text, so the text can
        // be centered on the compXCenterArray values. Most text paints below are set the same way.
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        datePaint = new Paint();
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = new Paint();
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));

        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalColonPaint = new Paint();
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));

        watchBatteryTextPaint = new Paint();
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);


        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);

        // One SRC_ATOP filter shared by the watch, phone and weather icon paints. The icons draw
        // black until TEXT_COLOR or setColor gives those paints new filters.
        PorterDuffColorFilter color = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(color);

        stepTextPaint = new Paint();
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = new Paint();
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);


        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(color);

        weatherTextPaint = new Paint();
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(color);


        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);

        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);

        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // shortcutPaint draws small-image complications in their own colors; shortcutBWPaint draws
        // the same images in gray for ambient frames.
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Saturation 0 maps each color to its luminance, which yields grayscale while keeping
        // alpha.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(colorFilter);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        complicationTextPaint = new Paint();
        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = new Paint();
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationTextPaint = new Paint();
        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = new Paint();
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        // Background track of the ranged-value arc. It uses round caps, with a stroke of 15 px for
        // the widget image and 4 px otherwise.
        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);

        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15);
        } else {
            compRangedValue1Paint.setStrokeWidth(4);
        }

        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        // Foreground arc that shows the value. setupOptions(SECONDS_COLOR) gives it the seconds
        // color.
        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);

        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15);
        } else {
            compRangedValue2Paint.setStrokeWidth(4);
        }

        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        // Needs sharedPrefs from above. It only loads the color ints; scaleAllImages applies them
        // through setThemeOptions.
        setThemeColors();

        // Calendar for the digital slot and the date formats. initFormats binds the formats to it,
        // so it must exist before onVisibilityChanged(true).
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // Initial temperature text. setWeather, called from scaleAllImages, replaces it through
        // setTemp.
        currentTemp = "13°";
    }

    /**
     * Applies one color to the paints behind one option code. Bitmap tints use MULTIPLY, which
     * multiplies each channel by the color: white artwork becomes the color and black stays black,
     * so 0xFF808080 on a white pixel gives mid grey. Text colors use setColor, and icon colors use
     * SRC_ATOP, which replaces color outright.
     */
    public void setupOptions(int option,int color) {

        if (option==BACKGROUND1_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            background1ColorTintPaint.setColorFilter(priColor);

        }   else if (option==BACKGROUND2_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            background2ColorTintPaint.setColorFilter(priColor);

        } else if (option == NUMBER_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(priColor);

        } else if (option == HANDS_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(priColor);
        } else if (option == SECONDS_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(priColor);
            // The seconds color also drives the ranged-value arc, so complication progress matches
            // the second hand.
            compRangedValue2Paint.setColor(color);

        } else if (option == MINUTES_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(priColor);

        } else if (option == HOURS_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(priColor);

        } else if (option == HIGHLIGHT1_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(priColor);

        }  else if (option == HIGHLIGHT2_COLOR) {

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(priColor);

        } else if (option == TEXT_COLOR) {

            // Sets the text paints to this color and gives the three icon paints an SRC_ATOP
            // filter in the same color, so each icon matches its label.
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            digitalColonPaint.setColor(color);
            weatherTextPaint.setColor(color);
            stepTextPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            datePaint.setColor(Color.BLACK);
            digitalSecondsPaint.setColor(color);
            complicationLongTextPaint.setColor(color);
            complicationTextPaint.setColor(color);

            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(priColor);
            watchBitmapPaint.setColorFilter(priColor);
            phoneBitmapPaint.setColorFilter(priColor);

        } else if (option == AMBIENT_COLOR) {

            // The ambient color tints the outline background, the ambient date window and the
            // plate circles by MULTIPLY. It also sets the tick color and gives the hand paint its
            // own filter, so outline hands and shadows take the color.
            PorterDuffColorFilter priColor = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(priColor);
            tickPaint.setColor(color);

            PorterDuffColorFilter priColor2 = new
                    PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(priColor2);
        }
    }

    /**
     * Drops any AMBIENT_COLOR filter by replacing clockHandBitmapPaint with a new filtered paint.
     * Non-outline modes call this before re-theming, so shadows and hands no longer carry the
     * ambient tint.
     */
    private void resetHandsFilter () {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);

    }

    /**
     * Loads each theme color from its "...ColorPicker" preference, falling back to the app's color
     * resource. It only stores the ints; setThemeOptions applies them.
     */
    private void setThemeColors(){
        background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
        background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));

        highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
        highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));

        numbersColor = sharedPrefs.getInt("numberColorPicker", getResources().getColor(R.color.large_markers));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
        textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));

        ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));

    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Reloads the stored colors and applies them to the paints. AMBIENT_COLOR and HANDS_COLOR are
     * not applied here, so those paints keep whatever filters they last had.
     */
    public void setThemeOptions() {

        setThemeColors();
        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT1_COLOR,highlight1Color);
        setupOptions(HIGHLIGHT2_COLOR,highlight2Color);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
    }

    /**
     * Grayscale variant. White MULTIPLY tints leave each bitmap in its own colors, black
     * highlight2 turns the opaque tick pixels black, and text and icons go black.
     */
    private void setThemeOptionsGrey() {

        setupOptions(BACKGROUND1_COLOR, Color.WHITE);
        setupOptions(BACKGROUND2_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT1_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT2_COLOR, Color.BLACK);
        setupOptions(NUMBER_COLOR, Color.WHITE);
        setupOptions(SECONDS_COLOR, Color.WHITE);
        setupOptions(MINUTES_COLOR, Color.WHITE);
        setupOptions(HOURS_COLOR, Color.WHITE);
        setupOptions(TEXT_COLOR, Color.BLACK);
    }

    //All Ambient Options Set Here
    public void setAmbientScreenColors() {

        // inAmbientMode and isAlwaysAmbient lead to the same three outcomes. OUTLINE_MODE recolors
        // the text, icons, second hand, arc, ticks and ambient paints to the single ambient color
        // (white by default). GRAYSCALE_MODE uses the grey theme. Any other mode restores the full
        // theme.
        if (sharedPrefs.getBoolean("inAmbientMode",false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {

                resetHandsFilter();
                setThemeOptionsGrey();
            } else {

                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {

                resetHandsFilter();
                setThemeOptionsGrey();

            } else {

                resetHandsFilter();
                setThemeOptions();
            }
        } else {

            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * Uses DIGITAL_NORMAL_TYPEFACE, which setupEverything loads before creating any text paint.
     */
    private Paint createTextPaint(int defaultInteractiveColor) {
        return createTextPaint(defaultInteractiveColor, DIGITAL_NORMAL_TYPEFACE);
    }

    /**
     * Returns a new anti-aliased paint in the given color and typeface with the default left
     * alignment; callers that center text set Align.CENTER afterwards.
     */
    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sizes the fixed-text paints from their base sizes at the 300 px reference, through
     * resetTextPaint. It must follow scaleAllImages, which sets screenWidth. The complication
     * paints are sized again on each frame in drawComplications.
     */
    public void setPaintTextSizes() {
        context.getResources();

        isRound = true;

        resetTextPaint(datePaint,75,15);
        resetTextPaint(digitalHourPaint,100,23);
        resetTextPaint(digitalMinutePaint,60,23);
        resetTextPaint(digitalAmPmPaint,50,12);
        resetTextPaint(digitalColonPaint,74,27);
        resetTextPaint(digitalSecondsPaint,70,15);
        resetTextPaint(watchBatteryTextPaint,70,14);
        resetTextPaint(phoneBatteryTextPaint,70,14);
        resetTextPaint(weatherTextPaint,70,14);
        resetTextPaint(stepTextPaint,65,13);
    }

    // Text size is textSize at a 300px reference width, scaled to the screen
    private synchronized void resetTextPaint(Paint paint,int reductionAmount,int textSize) {

        // For example, textSize 17 on a 400 px screen gives 17 * 400 / 300 = 22.67 px.
        // screenWidth must be set by scaleAllImages before this, or the size is 0.
        paint.setTextSize(textSize * (screenWidth / 300.0F));
    }

    /**
     * Outline-ambient recolor. It sets one color on the text paints, including datePaint, and
     * SRC_ATOP filters on the three icon paints, so all text and icons read as one color.
     */
    public void setColor(int color) {

        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);

        PorterDuffColorFilter priColor = new
                PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(priColor);
        phoneBitmapPaint.setColorFilter(priColor);
        weatherBitmapPaint.setColorFilter(priColor);
    }

    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    /**
     * Loaded from assets in setupEverything and shared by every paint from the one-argument
     * createTextPaint.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;

    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    static final String DIGITAL_COLON_STRING = ":";

    /**
     * Zero-pads to at least two digits using the default locale's digits: 7 gives "07" and 12
     * gives "12".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM_PM is 0 for AM and 1 for PM. The two strings are the fixed "AM" and "PM" set in
     * setupEverything.
     */
    private String getAmPmString(int amPm) {
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    public void scaleAllImages () {

        drawClock = false;

        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenWidth / 2F;
        mCenterY = screenHeight / 2F;

        // Must come before every scaleImage call, because it sets the shared scale factor from the
        // background drawable's width.
        setImageScale(context.getResources(), R.drawable.watch_bg_background);

        // Applies the theme and ambient colors here as well, so calling scaleAllImages also
        // re-themes every paint.
        setThemeOptions();
        setAmbientScreenColors();
        setNumbers();

        // Example: a 400 px face and a 600 px wide background drawable give a scale of 0.667, so
        // the background becomes 400 px wide and a 90 x 300 hand drawable becomes 60 x 200.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background), screenWidth, false);
        background2Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background2), screenWidth, false);
        background3Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background3), screenWidth, false);

        backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background_ambient), screenWidth, false);
        largeMarkersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_largemarkers), screenWidth, false);
        ticksBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks), screenWidth, false);

        plateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_plate_bottom), screenWidth, false);
        plateTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_plate_top), screenWidth, false);

        dateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date_bottom), screenWidth, false);
        dateTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date_top), screenWidth, false);
        dateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date_bottom_ambient), screenWidth, false);

        centerBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth, false);

        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);

        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);
        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);

        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);
        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);

        // Widget frames also need the decorative frame bitmap, emptyWatch, chosen by the
        // "widgetImage" preference (0 by default).
        if (isWidget) {
            int imageIndex = sharedPrefs.getInt("widgetImage", 0);
            setupWidgetImage(imageIndex);
        }

        watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
        phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
        stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);

        // Loads the weather icon and the temperature text. It needs the scale factor, so it runs
        // after setImageScale.
        setWeather();
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Shadow offsets are artwork pixels times scale, so shadows keep the same relative offset
        // at any size. A scale of 0.667 gives an hour shadow offset of 4 x 6 px and a second
        // shadow offset of about 5.3 x 8 px.
        hourShadowX = (6*scale);
        hourShadowY = (9*scale);

        minuteShadowX = (6*scale);
        minuteShadowY = (9*scale);

        secondShadowX = (8*scale);
        secondShadowY = (12*scale);


        // Positions and sizes are fractions of the face. On a 400 px face the digital slot is
        // centered at (112.9, 200) and is 61.2 x 28.2 px. The date slot is centered at (289.3,
        // 200) and is 34.8 px wide.
        compXCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<Float>(COMPLICATION_IDS.length);

        compXCenterArray.put(COMPLICATION_DIGITAL, ((screenWidth)*0.28234060F));
        compXCenterArray.put(COMPLICATION_DATE, ((screenWidth)*0.72328580F));

        // The watch slot sits below the center (y = 0.649) and the step slot above it (y = 0.350),
        // both centered horizontally.
        compXCenterArray.put(COMPLICATION_WATCH, (screenWidth)*0.50000000F);
        compXCenterArray.put(COMPLICATION_STEP, (screenWidth)*0.50000000F);

        compYCenterArray.put(COMPLICATION_DIGITAL, ((screenHeight)*0.50F));
        compYCenterArray.put(COMPLICATION_DATE, ((screenHeight)*0.50F));

        compYCenterArray.put(COMPLICATION_WATCH, ((screenHeight)*0.64904726F));
        compYCenterArray.put(COMPLICATION_STEP, ((screenHeight)*0.34983495F));


        compWidthArray.put(COMPLICATION_DIGITAL, ((screenWidth)*0.15303826F));
        compWidthArray.put(COMPLICATION_DATE, ((screenWidth)*0.08702175F));

        compWidthArray.put(COMPLICATION_WATCH, ((screenWidth)*0.15303826F));
        compWidthArray.put(COMPLICATION_STEP, ((screenWidth)*0.15303826F));

        compHeightArray.put(COMPLICATION_DIGITAL, ((screenHeight)*0.07051763F));
        compHeightArray.put(COMPLICATION_DATE, ((screenHeight)*0.05851463F));

        compHeightArray.put(COMPLICATION_WATCH, ((screenHeight)*0.07051763F));
        compHeightArray.put(COMPLICATION_STEP, ((screenHeight)*0.07051763F));

        drawClock = true;
    }

    /**
     * Ratio of screenWidth to the background drawable's decoded width. Every face bitmap and every
     * shadow offset is multiplied by it.
     */
    private float scale;

    /**
     * Decodes the given drawable only to read its width, derives the scale, and recycles the
     * bitmap at once. backgroundBitmap is assigned the scaled copy later in scaleAllImages.
     */
    private void setImageScale (Resources res,int resourceID) {
        Log.d(TAG, "setImageScale()");

        // decodeResource applies density scaling, so this width is the same in-memory width that
        // the later decodes of the same density bucket produce, which keeps the scale consistent.
        backgroundBitmap = BitmapFactory.decodeResource(res, resourceID);
        scale = screenWidth / ((float) backgroundBitmap.getWidth());

        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);

        recycleBitmap(backgroundBitmap);
    }

    /**
     * Scales by the shared scale factor, not to targetWidth. With fitWidth false it always scales.
     * With fitWidth true it scales only when the image is more than one pixel wider than
     * targetWidth and otherwise returns the same object. New sizes are truncated to int.
     */
    private Bitmap scaleImage(Bitmap image, int targetWidth, boolean fitWidth) {

        Bitmap scaledImage;
        int newHeight;
        int newWidth;

        if (fitWidth) {

            if (image.getWidth()>targetWidth+1) {
                newWidth = (int) (image.getWidth() * scale);
                newHeight = (int) (image.getHeight() * scale);
                scaledImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);

                return scaledImage;
            } else {
                return image;
            }

        } else {
            newWidth = (int) (image.getWidth() * scale);
            newHeight = (int) (image.getHeight() * scale);
            scaledImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);

            return scaledImage;
        }
    }

    /**
     * Rebuilds from scratch. It frees the bitmaps, runs the synchronous setup with isWidget forced
     * on so widgetBitmap and emptyWatch exist, and then switches output to the live wallpaper.
     */
    public void resetEverything() {

        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);

        // Clearing the cached strings forces the next frame to re-fit the digital and date text to
        // their slots.
        tempDigital = "";
        tempDate = "";

    }

    /**
     * Composes one wallpaper frame on the given canvas: palletBitmap first, then the emptyWatch
     * frame over it, both centered on the same point. Both must already exist, which
     * resetEverything ensures.
     */
    public void setLiveWallpaper(Canvas canvas,float columnX) {

        try {

            if (canvas != null) {

                int wallpaperSize = sharedPrefs.getInt("wallpaperSize", 1);
                float offsetColumn = columnX;
                float offsetRow;

                if (wallpaperSize!=0) {
                    // Integer division before the assignment, so an odd width of 1081 gives 540. A
                    // "wallpaperSize" of 0 keeps the caller's columnX instead.
                    offsetColumn = canvas.getWidth() / 2;
                }

                int wallpaperPlacement = sharedPrefs.getInt("wallpaperPlacement", 2);

                // Placement 2 puts the frame's top 2.5% below the canvas top; 3 puts its bottom at
                // 66% of the height; anything else puts its bottom 14% above the canvas bottom.
                // With a 2000 px canvas and a 600 px frame the centers are 350, 1020 and 1420.
                if (wallpaperPlacement == 2) {
                    float placementValue = canvas.getHeight()*0.025F;
                    offsetRow = 0.0F + placementValue;
                    offsetRow = offsetRow + (emptyWatch.getHeight()/2);
                } else if (wallpaperPlacement == 3) {
                    float placementValue = canvas.getHeight()*0.66F;
                    offsetRow = placementValue - (emptyWatch.getHeight()/2);
                } else {
                    float placementValue = canvas.getHeight()*0.14F;
                    offsetRow = canvas.getHeight() - placementValue;
                    offsetRow = offsetRow - (emptyWatch.getHeight()/2);
                }

                canvas.drawBitmap(palletBitmap, offsetColumn - (palletBitmap.getWidth() / 2),
                        offsetRow - (palletBitmap.getHeight() / 2), backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, offsetColumn - (emptyWatch.getWidth() / 2),
                        offsetRow - (emptyWatch.getHeight() / 2), backgroundBitmapPaint);
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Recovery follows the same sequence as resetEverything but leaves tempDigital and
            // tempDate unchanged. The frame that failed is not retried.
            recycleAllBitmaps();
            setWidget(true);
            createWatchWidget();
            setWidget(false);
            setLiveWallpaper(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getWidgetBitmap() {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Example: on a 1080 x 1920 display with a 560 px widget bitmap, 1080 is larger and the
        // bitmap is returned as it is. With a 1120 px bitmap, a 1080 x 1080 copy is returned.
        int width = size.x;
        int height = size.y;
        int widgetImageSize = widgetBitmap.getWidth();

        // smaller() returns the smaller display dimension. The widget bitmap is returned as-is when
        // that dimension exceeds its width, and otherwise it is scaled to a square of that size.
        // Null is returned if scaling fails.
        if (smaller(width,height)>widgetImageSize) {

            return widgetBitmap;

        } else {

            try {

                // The scaled copy is a new bitmap on each call; widgetBitmap itself is left at its
                // full size.
                return resizeBitmap(widgetBitmap, smaller(width, height), smaller(width, height));            //widget size needed

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads the decorative frame for widget and wallpaper output into emptyWatch, choosing one of
     * eight drawables by index 0 to 7 and requesting size screenSize * 1.48 (about 592 for a 400
     * px face). Any other index keeps the previous emptyWatch. Widget onDraw calls this on every
     * frame, decoding again each time.
     */
    public void setupWidgetImage (int imageIndex) {

        switch (imageIndex) {

            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize*1.48F);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize*1.48F);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize*1.48F);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize*1.48F);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize*1.48F);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize*1.48F);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize*1.48F);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize*1.48F);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a filtered copy at exactly the given size, ignoring aspect ratio, or null if scaling
     * throws.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int widthInPx, int heightInPx) {

        Bitmap newBitmap = null;

        try {

            newBitmap = Bitmap.createScaledBitmap(bitmap, widthInPx, heightInPx, true);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newBitmap;
    }

    /**
     * Draws twelve radial lines, one per hour, from radius hourTickLength out to the rim at radius
     * mCenterX. The angle i * 30 degrees is measured clockwise from 12 o'clock: x uses sin and y
     * uses -cos because screen y grows downward.
     */
    private void drawTicks(Canvas canvas) {

        float hourTickLength;

        // Lines are 50 px long on faces over 300 px and 10 px otherwise. At 3 o'clock on a 400 px
        // face, the line runs from (350, 200) to (400, 200).
        if (screenSize>300) {
            hourTickLength = mCenterX - 50;
        } else {
            hourTickLength = mCenterX - 10;
        }

        float sinVal;
        float cosVal;
        float hourX;
        float hourY;
        float hourInnerX;
        float hourInnerY;

        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {

            // tickIndex * 2 pi / 12 converts the hour index to radians: 3 gives pi/2, the 3
            // o'clock direction.
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            hourX = (float) Math.sin(tickRot) * hourTickLength;
            hourY = (float) -Math.cos(tickRot) * hourTickLength;
            hourInnerX = (float) Math.sin(tickRot) * mCenterX;
            hourInnerY = (float) -Math.cos(tickRot) * mCenterX;

            canvas.drawLine(mCenterX + hourX, mCenterY + hourY, mCenterX + hourInnerX, mCenterY + hourInnerY, tickPaint);
        }
    }

    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Draws one frame into palletBitmap and then publishes it. While drawClock is false, a black
     * circle stands in for the face; otherwise nothing is drawn until isWatchfaceReady is set. The
     * mask is applied last, so the background, complications and hands are all cut to its outline.
     */
    public void onDraw() {

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        time.setToNow();

        // A widget has no receiver or refresh loop, so every widget frame re-reads the weather,
        // frame image, colors and time zones itself.
        if (isWidget) {
            setWeather();
            int imageIndex = sharedPrefs.getInt("widgetImage",0);
            setupWidgetImage(imageIndex);
            setAmbientScreenColors();
            setTimeZones();
        }

        if (drawClock) {

            if (isWatchfaceReady) {

                drawBackground(canvas);

                // drawComps hides the complications only while inAmbientMode is set and
                // isDrawCompsSwitch is off. The hands are drawn either way.
                if (drawComps()) {
                    drawDigital(canvas, now);
                }

                drawAnalog(canvas, time);
            }

        } else {

            // The radius is half the canvas width, so the black circle fills the square from edge
            // to edge.
            int diameter = canvas.getWidth()/2*1;
            canvas.drawCircle(canvas.getWidth()/2,canvas.getHeight()/2, diameter, backgroundPaint);
        }

        // If canvasMaskBitmap is null, the exception is logged and the frame is published without
        // the mask.
        try {

            canvas.drawBitmap(canvasMaskBitmap,0,0,canvasMaskPaint);

        } catch (NullPointerException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }

        if (isWidget) {

            // For a 400 px face the widget bitmap is 560 px and the face is drawn at (80, 80).
            // emptyWatch is then centered over it, so the frame overlays the face.
            widgetBitmap = Bitmap.createBitmap((int)(screenSize*1.4), (int)(screenSize*1.4),
                    Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(widgetBitmap);
            widgetCanvas.drawBitmap(palletBitmap, (widgetCanvas.getWidth()/2) - (palletBitmap.getWidth()/2),
                    (widgetCanvas.getHeight()/2) - (palletBitmap.getHeight()/2), backgroundBitmapPaint);
            widgetCanvas.drawBitmap(emptyWatch, (widgetCanvas.getWidth()/2) - (emptyWatch.getWidth()/2),
                    (widgetCanvas.getHeight()/2) - (emptyWatch.getHeight()/2), backgroundBitmapPaint);

        } else if (!isLiveWallpaper()) {

            // Non-widget, non-wallpaper output: the ImageView shows palletBitmap itself, which the
            // next frame redraws in place.
            if (imageView!=null) {
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    //////// Background ////////

    private void drawBackground(Canvas canvas) {

        // Chooses the outline or full background and records the choice in drawAmbient. The
        // complication code reads drawAmbient later in the same frame, so drawBackground must run
        // before drawDigital.
        if (sharedPrefs.getBoolean("inAmbientMode",false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {

                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {

                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {

            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * Draws a black disc, then the ambient background tinted with the ambient color, then the
     * twelve hour ticks.
     */
    private void backgroundAmbient(Canvas canvas) {

        canvas.drawCircle(canvas.getWidth()/2,canvas.getHeight()/2,
                (canvas.getWidth() / 2)*1, backgroundPaint);

        canvas.drawBitmap(backgroundAmbientBitmap, (canvas.getWidth()/2) - (backgroundAmbientBitmap.getWidth()/2),
                (canvas.getHeight()/2) - (backgroundAmbientBitmap.getHeight()/2), ambientColorTintPaint);

        drawTicks(canvas);
    }

    /**
     * Layers from bottom to top: the rotated dial tinted background1, the untinted background2,
     * the ticks tinted highlight2, the optional hour markers tinted with the numbers color, and
     * background3 tinted highlight1.
     */
    private void backgroundNonAmbient(Canvas canvas) {

        // The dial angle advances only when animation is on and the face is awake, not a widget
        // and not always ambient. Otherwise the dial is drawn at the last angle reached, so a
        // paused animation freezes rather than snapping back to 0.
        if (!sharedPrefs.getBoolean("inAmbientMode",false) &&
                sharedPrefs.getBoolean("isAnimated",false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient",false)) {

            // "animationSpeed" is degrees per frame. At the default 3 with the default 20 ms
            // delay, that is up to 150 degrees per second.
            setBackgroundRotateDegree(sharedPrefs.getInt("animationSpeed",3));

            // save and restore confine the rotation to the dial, so the layers drawn afterwards
            // stay upright.
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, (canvas.getWidth()/2) - (backgroundBitmap.getWidth()/2),
                    (canvas.getHeight()/2) - (backgroundBitmap.getHeight()/2), background1ColorTintPaint);
            canvas.restore();

        } else {

            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, (canvas.getWidth()/2) - (backgroundBitmap.getWidth()/2),
                    (canvas.getHeight()/2) - (backgroundBitmap.getHeight()/2), background1ColorTintPaint);
            canvas.restore();
        }

        canvas.drawBitmap(background2Bitmap, (canvas.getWidth()/2) - (background2Bitmap.getWidth()/2),
                (canvas.getHeight()/2) - (background2Bitmap.getHeight()/2), backgroundBitmapPaint);

        canvas.drawBitmap(ticksBitmap, (canvas.getWidth()/2) - (ticksBitmap.getWidth()/2),
                (canvas.getHeight()/2) - (ticksBitmap.getHeight()/2), colorHighlight2TintBitmapPaint);

        // The hour markers are on by default; turning "isNumbersSwitch" off hides them in the
        // full-color background.
        if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
            canvas.drawBitmap(largeMarkersBitmap, (canvas.getWidth()/2) - (largeMarkersBitmap.getWidth()/2),
                    (canvas.getHeight()/2) - (largeMarkersBitmap.getHeight()/2), numbersBitmapPaint);
        }

        canvas.drawBitmap(background3Bitmap, (canvas.getWidth()/2) - (background2Bitmap.getWidth()/2),
                (canvas.getHeight()/2) - (background2Bitmap.getHeight()/2), colorHighlight1TintBitmapPaint);

    }


    ////////// Complications ////////

    private Bitmap getIcon(int iconComp) {

        // Loads a user-provided icon for a slot from external storage, only when
        // WRITE_EXTERNAL_STORAGE is granted. Otherwise, or when decoding fails, it returns null,
        // and callers then draw text only.
        int res = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (res==PackageManager.PERMISSION_GRANTED) {

            // The icon folder is a fixed path under the external storage root.
            File iconsfolder = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath(),
                    "PelteRa/WatchFaces/icons");

            File fileIcon;
            // The file name is the preference name up to its first underscore, then the slot
            // constant's name, then "_icon.png".
            String[] split = SHARED_PREF_NAME.split("_");

            switch (iconComp) {

                case COMPLICATION_DIGITAL:

                    fileIcon = new File(iconsfolder + "/" + split[0] + "_" + "COMPLICATION_DIGITAL" + "_icon.png");
                    break;
                case COMPLICATION_DATE:

                    fileIcon = new File(iconsfolder + "/" + split[0] + "_" + "COMPLICATION_DATE" + "_icon.png");
                    break;
                case COMPLICATION_WATCH:

                    fileIcon = new File(iconsfolder + "/" + split[0] + "_" + "COMPLICATION_WATCH" + "_icon.png");
                    break;
                case COMPLICATION_PHONE:

                    fileIcon = new File(iconsfolder + "/" + split[0] + "_" + "COMPLICATION_PHONE" + "_icon.png");
                    break;
                case COMPLICATION_WEATHER:

                    fileIcon = new File(iconsfolder + "/" + split[0] + "_" + "COMPLICATION_WEATHER" + "_icon.png");
                    break;
                case COMPLICATION_STEP:

                    fileIcon = new File(iconsfolder + "/" + split[0] + "_" + "COMPLICATION_STEP" + "_icon.png");
                    break;
                default:
                    // Any other id gives a null file. Its getAbsolutePath call then throws inside
                    // the try, so the method returns null.
                    fileIcon = null;
            }

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile returns null when the file is missing or cannot be decoded, so a
                // granted permission alone does not guarantee an icon.
                return BitmapFactory.decodeFile(fileIcon.getAbsolutePath(), options);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        } else {

            return null;
        }
    }

    /**
     * Fits the bitmap inside a targetSize square while keeping its aspect ratio, with filtering
     * when smoothing is true. On any exception, including a null bitmap, it returns the argument
     * unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float targetSize,boolean smoothing) {

        Bitmap resizedBitmap;
        try{
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float scaleWidth = targetSize / width;
            float scaleHeight = targetSize / height;
            // The smaller ratio wins, so the longer side fits. For example, 200 x 100 with a
            // target of 50 gives ratios 0.25 and 0.5, so the result is 50 x 25. This local scale
            // shadows the field of the same name.
            float scale = Math.min(scaleWidth, scaleHeight);

            int w = Math.round(scale * width);
            int h = Math.round(scale * height);

            resizedBitmap = Bitmap.createScaledBitmap(bitmap, w, h, smoothing);

            return resizedBitmap;

        } catch (NullPointerException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns a window of up to maxLength characters starting at startValue, or the whole text
     * when it already fits. "Hello World" with start 8 and maximum 5 gives "rld". A start past the
     * end makes substring throw, and the whole text is returned instead.
     */
    private String getTickerText(String text,int startValue,int maxLength) {

        if (text.length()>maxLength) {

            try {

                int end;

                if (text.length()>=(startValue+maxLength)) {

                    end = startValue+ maxLength;

                } else {

                    end = text.length();
                }

                return text.substring(startValue,end);

            } catch (ArrayIndexOutOfBoundsException e) {

                e.printStackTrace();
                return text;

            } catch (StringIndexOutOfBoundsException e) {

                e.printStackTrace();
                return text;

            } catch (Exception e) {

                e.printStackTrace();
                return text;
            }

        } else {

            return text;
        }
    }

    /**
     * Advances the window start by one while state is 0, wrapping to 0 at the last character; any
     * other state holds it. For a five-character text the starts run 0, 1, 2, 3, 4, 0.
     */
    private int setStartCharacter(String text,int startValue,int state) {

        int newStartValue;

        if (state==0) {

            if (startValue<text.length()-1) {

                newStartValue = startValue +1;
            } else {

                newStartValue = 0;
            }
        }  else {

            newStartValue = startValue;
        }

        return newStartValue;
    }

    /**
     * Shrinks the paint's text size by 1 px at a time until the measured width fits maxWidth,
     * leaving the paint at that size. It only ever shrinks, so callers reset the size first.
     * Fitting several lines in turn leaves the paint small enough for the widest.
     */
    private float resizePaintTextSize(String text,float maxWidth,Paint textPaint) {

        boolean found=false;
        float currentSize=textPaint.getTextSize();
        float newWidth;

        while (!found) {

            newWidth=textPaint.measureText(text);

            if (newWidth>maxWidth) {

                currentSize=currentSize-1;
                textPaint.setTextSize(currentSize);
            } else {

                found=true;
            }
        }

        return currentSize;
    }

    /**
     * Draws a slot's backdrop centered on its geometry. The date slot uses the date window bitmap,
     * or its ambient variant in the ambient tint. Other slots use a two-layer plate tinted
     * background2 and highlight1, or in ambient a filled circle as wide as the plate top.
     */
    private void drawCompBackground(int complicationId,Canvas canvas) {

        if (complicationId==COMPLICATION_DATE) {
            if (drawAmbient) {

                canvas.drawBitmap(dateAmbientBitmap, compXCenterArray.get(complicationId) - (dateAmbientBitmap.getWidth()/2),
                        compYCenterArray.get(complicationId) - (dateAmbientBitmap.getHeight()/2), ambientColorTintPaint);

            } else {

                canvas.drawBitmap(dateBottomBitmap, compXCenterArray.get(complicationId) - (dateBottomBitmap.getWidth()/2),
                        compYCenterArray.get(complicationId) - (dateBottomBitmap.getHeight()/2), backgroundBitmapPaint);
            }
        } else {
            if (drawAmbient) {

                canvas.drawCircle(compXCenterArray.get(complicationId),compYCenterArray.get(complicationId),
                        plateTopBitmap.getWidth()*0.5F, ambientColorTintPaint);
            } else {

                canvas.drawBitmap(plateBottomBitmap, compXCenterArray.get(complicationId) - (plateBottomBitmap.getWidth()/2),
                        compYCenterArray.get(complicationId) - (plateBottomBitmap.getHeight()/2), background2ColorTintPaint);

                canvas.drawBitmap(plateTopBitmap, compXCenterArray.get(complicationId) - (plateTopBitmap.getWidth()/2),
                        compYCenterArray.get(complicationId) - (plateTopBitmap.getHeight()/2), colorHighlight1TintBitmapPaint);
            }
        }
    }

    /**
     * Counts from 0 to 4 and then wraps: 3 gives 4 and 4 gives 0.
     */
    private int updateLongTextRefresh (int value) {

        if (value <= 3) {

            return value + 1;
        } else {

            return 0;
        }
    }

    /**
     * Draws one slot. A slot shows the face's own content, unless its "isThirdPartyComp..." flag
     * is set; then it shows data from the slot's "COMPLICATION_..._DATA" preference. That string
     * splits on "_" into seven fields: hasIcon, text, short text, value, minimum, maximum,
     * isLongText. The icon, shortText and longText arguments are used only when fewer than seven
     * fields arrive.
     */
    private void drawComplications(int complicationId, Bitmap icon, String shortText,String longText, Canvas canvas) {

        String compText1 = "";
        String compText2 = "";

        // Null arguments become empty strings so they can stand in for the text fields and be
        // measured without null checks.
        if (shortText == null) {

            compText1 = "";
        } else {

            compText1=shortText;
        }

        if (longText == null) {

            compText2 = "";
        } else {

            compText2=longText;
        }

        float maxComplicationWidth = compWidthArray.get(complicationId);
        float maxComplicationHeight = compHeightArray.get(complicationId);
        float compXValue = compXCenterArray.get(complicationId);
        float compYValue = compYCenterArray.get(complicationId);
        String completeValue = compText1 + " " + compText2;

        switch (complicationId) {

            case COMPLICATION_DIGITAL:

                // Built-in digital slot: the plate, the hours and minutes, the seconds above them
                // and AM or PM below them. It draws nothing while "isDigitalSwitch" is off.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {

                        drawCompBackground(complicationId, canvas);

                        // Reads the clock again here rather than taking onDraw's timestamp.
                        // digitalCalendar carries the digital time zone, which may differ from the
                        // analog one.
                        long dateMillis = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(dateMillis);
                        date.setTime(dateMillis);

                        int second = digitalCalendar.get(Calendar.SECOND);
                        String secondString = formatTwoDigitNumber(second);

                        String hourString;
                        // 24-hour mode pads the hour ("09:05"). 12-hour mode shows 12 for hour 0
                        // and does not pad ("9:05").
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hourString = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            hourString = String.valueOf(hour == 0 ? 12 : hour);
                        }
                        int minute = digitalCalendar.get(Calendar.MINUTE);

                        String currentComplicationValue = hourString + ":" + formatTwoDigitNumber(minute);

                        // The text is re-fitted only when the displayed string changes, and
                        // tempDigital caches the last string, so the shrink loop runs about once a
                        // minute rather than every frame.
                        if (!currentComplicationValue.equals(tempDigital)) {

                            // Resets to the base size of 26 at the 300 px reference (about 34.7 px
                            // on a 400 px face), then shrinks it until the time fits the slot
                            // width.
                            resetTextPaint(digitalHourPaint, 155, 26);
                            resizePaintTextSize(currentComplicationValue, maxComplicationWidth, digitalHourPaint);
                            tempDigital = currentComplicationValue;
                        }

                        // The baseline sits 0.36 text heights below the center, so the digits
                        // appear vertically centered on the plate.
                        canvas.drawText(currentComplicationValue, compXValue, compYValue +
                                (digitalHourPaint.getTextSize()*0.36F), digitalHourPaint);

                        // Seconds are omitted in ambient and widget frames. They are drawn 0.70 of
                        // their own text size above the center.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {

                            canvas.drawText(secondString, compXValue, compYValue -
                                    (digitalSecondsPaint.getTextSize()*0.70F), digitalSecondsPaint);
                        }

                        // AM or PM appears only in 12-hour mode, 1.7 of its text size below the
                        // center.
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {

                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)),
                                    compXValue, compYValue + (digitalAmPmPaint.getTextSize() * 1.7F),
                                    digitalAmPmPaint);
                        }
                    }
                } else {

                    String complicationData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                    // Example: "true_42%_1_42_0_100_false" gives hasIcon true, text "42%", short
                    // text "1", value 42, range 0 to 100, and no long text.
                    String[] split = complicationData.split("_");
                    String iconString = compText1;
                    String shortString = compText2;
                    float minimumValue;
                    float value = -1;
                    float maximumValue = -1;
                    boolean hasIcon = false;
                    boolean isLongText = false;

                    // With fewer than seven fields the defaults stay, so value remains -1 and only
                    // the text layouts can apply. A non-numeric value field makes parseFloat throw
                    // NumberFormatException, which nothing catches between here and onDraw.
                    if (split.length>=7) {

                        hasIcon = Boolean.parseBoolean(split[0]);
                        isLongText = Boolean.parseBoolean(split[6]);
                        iconString = split[1];
                        shortString = split[2];
                        value = Float.parseFloat(split[3]);
                        minimumValue = Float.parseFloat(split[4]);
                        maximumValue = Float.parseFloat(split[5]);

                        // A minimum of exactly -1 means no range, and the value and maximum are
                        // left unshifted.
                        if (!((minimumValue) == -1)) {

                            // Both branches set maximumValue to maximum minus minimum, which is
                            // the span of the range: [-20, 80] gives 100 and [10, 60] gives 50.
                            if (minimumValue<0) {

                                maximumValue = maximumValue + ((-1)*minimumValue);

                            } else {

                                maximumValue = maximumValue - minimumValue;
                            }

                            // The value moves with the minimum, so the arc shows its place in that
                            // span. For example, -5 in [-20, 80] gives 15 of 100.
                            value = value - minimumValue;
                        }
                    }

                    // hasIcon replaces the icon argument with the user icon from external storage,
                    // which may be null.
                    if (hasIcon) {

                        icon = getIcon(complicationId);
                    }

                    // Layouts are tried in order: TYPE-ICON, TYPE-SMALL-IMAGE, long text, ranged
                    // value (value not -1), then plain text. The two image types also need a
                    // non-null icon. A TYPE-ICON image is fitted to 1.5 times the slot height and
                    // recolored by the weather icon paint.
                    if (iconString.equals("TYPE-ICON") && icon != null) {

                        drawCompBackground(complicationId,canvas);
                        if (icon != null) {

                            icon=scaleBitmap(icon,maxComplicationHeight*1.5F,true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                    compYValue - (icon.getHeight()/2), weatherBitmapPaint);
                        }

                    } else if (iconString.equals("TYPE-SMALL-IMAGE") && icon != null) {

                        drawCompBackground(complicationId,canvas);
                        if (icon != null) {


                            // Small images target 18% of the screen width, or three quarters of
                            // that unless the short text is "1". On a 400 px face that is 72 px or
                            // 54 px.
                            float targetBitmapSize=screenWidth*0.18004501F;

                            if (shortString.equals("1")) {

                                icon=scaleBitmap(icon,targetBitmapSize,true);
                            } else {

                                icon=scaleBitmap(icon,targetBitmapSize*0.75F,true);
                            }

                            // Ambient frames draw the image in grayscale through the
                            // zero-saturation paint.
                            if (drawAmbient) {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutBWPaint);
                            } else {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutPaint);

                            }
                        }
                    }  else if (isLongText) {

                        // Long text is wrapped by setLongText into up to three lines. With an
                        // icon, the icon sits above the center and only the first two lines appear
                        // below it. Without one, one to three lines are spaced around the center.
                        drawCompBackground(complicationId,canvas);
                        if (iconString.length()>=1) {

                            ArrayList<String> splitText = setLongText(iconString);

                            if (icon != null) {

                                icon = scaleBitmap(icon, maxComplicationHeight, true);
                                // The icon's bottom edge sits 0.2 icon heights above the slot
                                // center, leaving room for the text below.
                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2), compYValue - icon.getHeight()*1.2F, weatherBitmapPaint);

                                // Unused lines hold the "" literal from setLongText. String
                                // literals are interned, so the reference comparison separates
                                // them from the non-empty lines built with StringBuilder.
                                if (splitText.get(1)!="") {

                                    // Both lines share one paint, so after both fits the size
                                    // suits the wider line and the two lines match.
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.5F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*1.5F, complicationLongTextPaint);
                                } else {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);

                                }
                            } else {

                                // Without an icon, three lines get baselines 0.9 text sizes above,
                                // 0.35 below and 1.8 below the center; two lines use 0.3 above and
                                // 0.9 below.
                                if (splitText.get(2)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(2), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue - complicationLongTextPaint.getTextSize()*0.9F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(2), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*1.8F, complicationLongTextPaint);
                                } else if (splitText.get(1)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue - complicationLongTextPaint.getTextSize()*0.3F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.9F, complicationLongTextPaint);

                                } else {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);

                                }
                            }
                        }
                    } else if (value != -1) {

                        // Ranged value: a 340-degree grey track starts at -80 degrees, which is 10
                        // degrees clockwise past 12 o'clock, leaving a 20-degree gap centered on
                        // the top. The value arc sweeps 340 / span * value from the same start, so
                        // 42 of 100 sweeps 142.8 degrees.
                        drawCompBackground(complicationId,canvas);

                        // The drawArc overload that takes four float bounds needs API 21. Older
                        // devices show only the icon and text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            float newValue;

                            newValue = ((340/maximumValue)*value);

                            if (!drawAmbient) {

                                // The grey track is left out in ambient frames, so only the value
                                // arc shows.
                                canvas.drawArc(compXValue - (maxComplicationWidth * 0.45F), compYValue - (maxComplicationWidth * 0.45F),
                                        compXValue + (maxComplicationWidth * 0.45F), compYValue + (maxComplicationWidth * 0.45F),
                                        -80.0F, 340.0F, false, compRangedValue1Paint);
                            }

                            // The arc's bounding square is 0.9 of the slot width on each side: 55
                            // px on a 400 px face.
                            canvas.drawArc(compXValue - (maxComplicationWidth * 0.45F), compYValue - (maxComplicationWidth * 0.45F),
                                    compXValue + (maxComplicationWidth * 0.45F), compYValue + (maxComplicationWidth * 0.45F),
                                    -80.0F, newValue, false, compRangedValue2Paint);
                        }

                        if (hasIcon) {

                            icon = getIcon(complicationId);
                        }

                        // With an icon, the icon sits just above the center and the text below it.
                        // Without one, the text and short text stack around the center. Each is
                        // fitted to half the slot width so it stays inside the arc.
                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight*0.8F, true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2), compYValue - icon.getHeight()*1.0F, weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth*0.5F, complicationTextPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue + complicationTextPaint.getTextSize()*1.0F, complicationTextPaint);

                        } else {

                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth *0.5F, complicationTextPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue - complicationTextPaint.getTextSize()*0.3F, complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(shortString, maxComplicationWidth *0.5F, complicationTextPaint);
                            canvas.drawText(shortString, compXValue,
                                    compYValue + complicationTextPaint.getTextSize()*0.9F, complicationTextPaint);
                        }

                    } else if (iconString.length()>=1) {

                        // Plain text. Offsets here are fractions of the canvas height, not of the
                        // text size. On a 400 px face the text sits 8 px above and the short text
                        // 24 px below the center; with an icon, the icon is centered 20 px above
                        // and the text 20 px below.
                        drawCompBackground(complicationId,canvas);

                        if (hasIcon) {

                            icon = getIcon(complicationId);
                        }
                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight, true);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth, complicationTextPaint);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                    compYValue - (canvas.getHeight()*0.05F) - (icon.getHeight()/2), weatherBitmapPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue + (canvas.getHeight()*0.05F), complicationTextPaint);

                        } else {

                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth, complicationTextPaint);
                            resizePaintTextSize(shortString, maxComplicationWidth, complicationTextPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue - (canvas.getHeight()*0.02F), complicationTextPaint);
                            canvas.drawText(shortString, compXValue,
                                    compYValue + (canvas.getHeight()*0.06F), complicationTextPaint);
                        }
                    }
                }
                break;

            case COMPLICATION_DATE:

                // Built-in date slot: the date window, the day of month and the window top. It
                // draws nothing while "isDateSwitch" is off.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {

                        drawCompBackground(complicationId, canvas);

                        // The text is re-fitted only when the formatted day changes, and tempDate
                        // caches it, so the shrink loop runs about once a day.
                        if (!dateFormat.format(date).equals(tempDate)) {

                            resetTextPaint(datePaint, 75, 17);
                            resizePaintTextSize(dateFormat.format(date), maxComplicationWidth, datePaint);
                            tempDate = dateFormat.format(date);

                        }
                        // The date text is drawn before dateTopBitmap so the top layer frames it.
                        // In ambient the top layer is skipped.
                        canvas.drawText(dateFormat.format(date), compXValue,
                                compYValue + datePaint.getTextSize() * 0.4F, datePaint);

                        if (!drawAmbient) {

                            canvas.drawBitmap(dateTopBitmap, compXValue - (dateTopBitmap.getWidth()/2),
                                    compYValue - (dateTopBitmap.getHeight()/2), backgroundBitmapPaint);
                        }
                    }
                } else {

                    // Third-party date data is split the same way, but only the TYPE-ICON and
                    // TYPE-SMALL-IMAGE layouts are drawn for this slot. Any other data draws
                    // nothing, not even the date window.
                    String complicationData = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
                    String[] split = complicationData.split("_");

                    String iconString = compText1;
                    String shortString = compText2;
                    float value;
                    float minimumValue = -1;
                    float maximumValue = -1;
                    boolean hasIcon = false;
                    boolean isLongText = false;

                    int minimumSign = -1;
                    int valueSign = -1;

                    if (split.length >= 7) {

                        hasIcon = Boolean.parseBoolean(split[0]);
                        isLongText = Boolean.parseBoolean(split[6]);
                        iconString = split[1];
                        shortString = split[2];
                        value = Float.parseFloat(split[3]);
                        minimumValue = Float.parseFloat(split[4]);
                        maximumValue = Float.parseFloat(split[5]);

                        if (!((minimumValue) == -1)) {
                            if (minimumValue < 0) {

                                minimumSign = -1;
                            } else if ((minimumValue) == 0) {

                                minimumSign = 0;
                            } else {

                                minimumSign = 1;
                            }
                            if (value < 0) {

                                valueSign = -1;
                            } else if ((value) == 0) {

                                valueSign = 0;
                            } else {

                                valueSign = 1;
                            }
                        }
                    }

                    if (hasIcon) {

                        icon = getIcon(complicationId);
                    }

                    if (iconString.equals("TYPE-ICON") && icon != null) {

                        drawCompBackground(complicationId, canvas);
                        if (icon != null) {

                            // The date slot fits its icon to the slot height rather than 1.5
                            // times, and recolors it with the watch icon paint.
                            icon = scaleBitmap(icon, maxComplicationHeight, true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                    compYValue - (icon.getHeight()/2), watchBitmapPaint);

                            if (!drawAmbient) {

                                canvas.drawBitmap(dateTopBitmap, compXValue - (dateTopBitmap.getWidth()/2),
                                        compYValue - (dateTopBitmap.getHeight()/2), backgroundBitmapPaint);
                            }
                        }

                    } else if (iconString.equals("TYPE-SMALL-IMAGE") && icon != null) {

                        drawCompBackground(complicationId, canvas);
                        if (icon != null) {

                            // The date window is smaller, so small images target 7.4% of the
                            // width: about 29.7 px on a 400 px face, or 22.3 px at three quarters.
                            float targetBitmapSize=screenWidth*0.074268565F;

                            if (shortString.equals("1")) {

                                icon=scaleBitmap(icon,targetBitmapSize,true);
                            } else {

                                icon=scaleBitmap(icon,targetBitmapSize*0.75F,true);
                            }

                            if (drawAmbient) {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutBWPaint);
                            } else {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutPaint);
                            }

                            if (!drawAmbient) {

                                canvas.drawBitmap(dateTopBitmap, compXValue - (dateTopBitmap.getWidth()/2),
                                        compYValue - (dateTopBitmap.getHeight()/2), backgroundBitmapPaint);
                            }
                        }
                    }
                }
                break;

            case COMPLICATION_WATCH:

                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    // Built-in battery slot. It shows the watch and phone readings from
                    // preferences with their icons. With both switches off nothing is drawn, not
                    // even the plate.
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {

                        drawCompBackground(complicationId, canvas);

                        // With both readings, watch goes above the center and phone below. Text
                        // sits 0.54 icon widths right of the center, and the icon is shifted left
                        // by half the text width, so each pair is centered on the slot with a
                        // 0.08-icon-width gap.
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), compXValue + (watchIconBitmap.getWidth()*0.54F),
                                    compYValue - (watchBatteryTextPaint.getTextSize()*0.40F), watchBatteryTextPaint);

                            canvas.drawBitmap(watchIconBitmap, compXValue - (watchIconBitmap.getWidth()*0.54F) -
                                            (watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2),
                                    compYValue - (watchIconBitmap.getHeight()*1.35F), watchBitmapPaint);

                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), compXValue + (phoneIconBitmap.getWidth()*0.54F),
                                    compYValue + (phoneBatteryTextPaint.getTextSize()*1.0F), phoneBatteryTextPaint);

                            canvas.drawBitmap(phoneIconBitmap, compXValue - (phoneIconBitmap.getWidth()*0.54F) -
                                            (phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2),
                                    compYValue + (phoneIconBitmap.getHeight()*0.25F), phoneBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                            // A single reading is centered with its icon above it, the icon's
                            // bottom 0.4 icon heights above the center.
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), compXValue,
                                    compYValue + (watchBatteryTextPaint.getTextSize()*1.0F), watchBatteryTextPaint);

                            canvas.drawBitmap(watchIconBitmap, compXValue - (watchIconBitmap.getWidth()/2),
                                    compYValue - (watchIconBitmap.getHeight()*1.4F), watchBitmapPaint);

                        } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), compXValue,
                                    compYValue + (phoneBatteryTextPaint.getTextSize()*1.0F), phoneBatteryTextPaint);

                            canvas.drawBitmap(phoneIconBitmap, compXValue - (phoneIconBitmap.getWidth()/2),
                                    compYValue - (phoneIconBitmap.getHeight()*1.4F), phoneBitmapPaint);
                        }
                    }
                } else {

                    // Third-party watch data uses the same seven-field parsing and the same layout
                    // order as the digital slot. Icons are recolored by the watch icon paint.
                    String complicationData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
                    String[] split = complicationData.split("_");
                    String iconString = compText1;
                    String shortString = compText2;
                    float value = -1;
                    float minimumValue;
                    float maximumValue = -1;
                    boolean hasIcon = false;
                    boolean isLongText = false;

                    if (split.length >= 7) {

                        hasIcon = Boolean.parseBoolean(split[0]);
                        isLongText = Boolean.parseBoolean(split[6]);
                        iconString = split[1];
                        shortString = split[2];
                        value = Float.parseFloat(split[3]);
                        minimumValue = Float.parseFloat(split[4]);
                        maximumValue = Float.parseFloat(split[5]);

                        if (!((minimumValue) == -1)) {

                            if (minimumValue<0) {

                                maximumValue = maximumValue + ((-1)*minimumValue);

                            } else {

                                maximumValue = maximumValue - minimumValue;
                            }

                            value = value - minimumValue;
                        }
                    }

                    if (hasIcon) {

                        icon = getIcon(complicationId);
                    }

                    if (iconString.equals("TYPE-ICON") && icon != null) {

                        drawCompBackground(complicationId, canvas);
                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight*1.5F, true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                    compYValue - (icon.getHeight()/2), watchBitmapPaint);
                        }

                    } else if (iconString.equals("TYPE-SMALL-IMAGE") && icon != null) {

                        drawCompBackground(complicationId, canvas);
                        if (icon != null) {

                            float targetBitmapSize=screenWidth*0.18004501F;

                            if (shortString.equals("1")) {

                                icon=scaleBitmap(icon,targetBitmapSize,true);
                            } else {

                                icon=scaleBitmap(icon,targetBitmapSize*0.75F,true);
                            }

                            if (drawAmbient) {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutBWPaint);
                            } else {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutPaint);
                            }
                        }
                    }  else if (isLongText) {

                        drawCompBackground(complicationId,canvas);
                        if (iconString.length()>=1) {

                            ArrayList<String> splitText = setLongText(iconString);

                            if (icon != null) {

                                icon = scaleBitmap(icon, maxComplicationHeight, true);
                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - icon.getHeight()*1.2F, watchBitmapPaint);

                                if (splitText.get(1)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.5F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*1.5F, complicationLongTextPaint);
                                } else {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);

                                }
                            } else {

                                if (splitText.get(2)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(2), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue - complicationLongTextPaint.getTextSize()*0.9F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(2), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*1.8F, complicationLongTextPaint);
                                } else if (splitText.get(1)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue - complicationLongTextPaint.getTextSize()*0.3F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.9F, complicationLongTextPaint);

                                } else {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);

                                }
                            }
                        }
                    } else if (value != -1) {

                        drawCompBackground(complicationId, canvas);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            float newValue;

                            newValue = ((340/maximumValue)*value);

                            if (!drawAmbient) {

                                canvas.drawArc(compXValue - (maxComplicationWidth * 0.45F), compYValue - (maxComplicationWidth * 0.45F),
                                        compXValue + (maxComplicationWidth * 0.45F), compYValue + (maxComplicationWidth * 0.45F),
                                        -80.0F, 340.0F, false, compRangedValue1Paint);
                            }

                            canvas.drawArc(compXValue - (maxComplicationWidth * 0.45F), compYValue - (maxComplicationWidth * 0.45F),
                                    compXValue + (maxComplicationWidth * 0.45F), compYValue + (maxComplicationWidth * 0.45F),
                                    -80.0F, newValue, false, compRangedValue2Paint);
                        }

                        if (hasIcon) {

                            icon = getIcon(complicationId);
                        }

                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight*0.8F, true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2), compYValue - icon.getHeight()*1.0F, watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth*0.5F, complicationTextPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue + complicationTextPaint.getTextSize()*1.0F, complicationTextPaint);

                        } else {

                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth *0.5F, complicationTextPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue - complicationTextPaint.getTextSize()*0.3F, complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(shortString, maxComplicationWidth *0.5F, complicationTextPaint);
                            canvas.drawText(shortString, compXValue,
                                    compYValue + complicationTextPaint.getTextSize()*0.9F, complicationTextPaint);
                        }

                    } else if (iconString.length()>=1) {

                        drawCompBackground(complicationId,canvas);

                        if (hasIcon) {

                            icon = getIcon(complicationId);
                        }
                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight, true);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth, complicationTextPaint);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                    compYValue - (canvas.getHeight()*0.05F) - (icon.getHeight()/2), watchBitmapPaint);
                            canvas.drawText(iconString, compXValue, compYValue +
                                    (canvas.getHeight()*0.05F), complicationTextPaint);

                        } else {

                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth, complicationTextPaint);
                            resizePaintTextSize(shortString, maxComplicationWidth, complicationTextPaint);
                            canvas.drawText(iconString, compXValue, compYValue -
                                    (canvas.getHeight() * 0.02F), complicationTextPaint);
                            canvas.drawText(shortString, compXValue, compYValue +
                                    (canvas.getHeight() * 0.06F), complicationTextPaint);
                        }
                    }
                }
                break;

            case COMPLICATION_STEP:

                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    // Built-in weather and steps slot. With both switches off nothing is drawn,
                    // not even the plate.
                    if (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {

                        drawCompBackground(complicationId, canvas);

                        // With both, weather goes above the center and steps below, paired with
                        // their icons like the battery slot. Here the offset is 0.52 icon widths,
                        // which leaves a 0.04-icon-width gap.
                        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {

                            canvas.drawText(currentTemp, compXValue + (weatherIconBitmap.getWidth()*0.52F),
                                    compYValue - (weatherTextPaint.getTextSize()*0.36F), weatherTextPaint);

                            canvas.drawBitmap(weatherIconBitmap, compXValue -
                                            (weatherTextPaint.measureText(currentTemp) / 2) -
                                            (weatherIconBitmap.getWidth()*0.52F),
                                    compYValue - (weatherIconBitmap.getHeight()*1.1F), weatherBitmapPaint);

                            // The step total is read from preferences on every frame, so whatever
                            // writes "stepsTotal" updates the next frame.
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                            // Grouped for the default locale: 12345 shows as "12,345" in English
                            // locales.
                            String formattedSteps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                            canvas.drawText(formattedSteps, compXValue + (stepCounterBitmap.getWidth()*0.52F),
                                    compYValue + (stepTextPaint.getTextSize()*1.0F), stepTextPaint);

                            canvas.drawBitmap(stepCounterBitmap, compXValue -
                                            (stepTextPaint.measureText(formattedSteps) / 2) -
                                            (stepCounterBitmap.getWidth()*0.52F),
                                    compYValue + (stepCounterBitmap.getHeight()*0.25F), weatherBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isStepSwitch", false)) {

                            canvas.drawText(currentTemp, compXValue,
                                    compYValue + (weatherTextPaint.getTextSize()*1.0F), weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap, compXValue - (weatherIconBitmap.getWidth()/2),
                                    compYValue - (weatherIconBitmap.getHeight()*1.1F), weatherBitmapPaint);
                        } else if (!sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {

                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                            canvas.drawText(NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal),
                                    compXValue, compYValue + (stepTextPaint.getTextSize()*1.0F), stepTextPaint);

                            canvas.drawBitmap(stepCounterBitmap, compXValue -
                                    (stepCounterBitmap.getWidth()/2), compYValue -
                                    (stepCounterBitmap.getHeight()*1.4F), weatherBitmapPaint);
                        }
                    }
                } else {

                    // Third-party step data uses the same seven-field parsing and the same layout
                    // order as the digital slot. Icons are recolored by the weather icon paint.
                    String complicationData = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
                    String[] split = complicationData.split("_");
                    String iconString = compText1;
                    String shortString = compText2;
                    float value = -1;
                    float minimumValue;
                    float maximumValue = -1;
                    boolean hasIcon = false;
                    boolean isLongText = false;

                    if (split.length >= 7) {

                        hasIcon = Boolean.parseBoolean(split[0]);
                        isLongText = Boolean.parseBoolean(split[6]);
                        iconString = split[1];
                        shortString = split[2];
                        value = Float.parseFloat(split[3]);
                        minimumValue = Float.parseFloat(split[4]);
                        maximumValue = Float.parseFloat(split[5]);

                        if (!((minimumValue) == -1)) {

                            if (minimumValue<0) {

                                maximumValue = maximumValue + ((-1)*minimumValue);

                            } else {

                                maximumValue = maximumValue - minimumValue;
                            }

                            value = value - minimumValue;
                        }
                    }

                    if (hasIcon) {

                        icon = getIcon(complicationId);
                    }

                    if (iconString.equals("TYPE-ICON") && icon != null) {

                        drawCompBackground(complicationId, canvas);
                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight*1.5F, true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                    compYValue - (icon.getHeight()/2), weatherBitmapPaint);
                        }

                    } else if (iconString.equals("TYPE-SMALL-IMAGE") && icon != null) {

                        drawCompBackground(complicationId, canvas);
                        if (icon != null) {

                            float targetBitmapSize=screenWidth*0.18004501F;

                            if (shortString.equals("1")) {

                                icon=scaleBitmap(icon,targetBitmapSize,true);
                            } else {

                                icon=scaleBitmap(icon,targetBitmapSize*0.75F,true);
                            }

                            if (drawAmbient) {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutBWPaint);
                            } else {

                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - (icon.getHeight()/2), shortcutPaint);
                            }
                        }
                    }  else if (isLongText) {

                        drawCompBackground(complicationId,canvas);
                        if (iconString.length()>=1) {

                            ArrayList<String> splitText = setLongText(iconString);

                            if (icon != null) {

                                icon = scaleBitmap(icon, maxComplicationHeight, true);
                                canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                        compYValue - icon.getHeight()*1.2F, weatherBitmapPaint);

                                if (splitText.get(1)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.5F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*1.5F, complicationLongTextPaint);
                                } else {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);

                                }
                            } else {

                                if (splitText.get(2)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(2), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue - complicationLongTextPaint.getTextSize()*0.9F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(2), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*1.8F, complicationLongTextPaint);
                                } else if (splitText.get(1)!="") {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    resizePaintTextSize(splitText.get(1), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue - complicationLongTextPaint.getTextSize()*0.3F, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(1), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.9F, complicationLongTextPaint);

                                } else {

                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(splitText.get(0), maxComplicationWidth, complicationLongTextPaint);
                                    canvas.drawText(splitText.get(0), compXValue,
                                            compYValue + complicationLongTextPaint.getTextSize()*0.35F, complicationLongTextPaint);

                                }
                            }
                        }
                    } else if (value != -1) {

                        drawCompBackground(complicationId, canvas);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            float newValue;

                            newValue = ((340/maximumValue)*value);

                            if (!drawAmbient) {

                                canvas.drawArc(compXValue - (maxComplicationWidth * 0.45F), compYValue - (maxComplicationWidth * 0.45F),
                                        compXValue + (maxComplicationWidth * 0.45F), compYValue + (maxComplicationWidth * 0.45F),
                                        -80.0F, 340.0F, false, compRangedValue1Paint);
                            }

                            canvas.drawArc(compXValue - (maxComplicationWidth * 0.45F), compYValue - (maxComplicationWidth * 0.45F),
                                    compXValue + (maxComplicationWidth * 0.45F), compYValue + (maxComplicationWidth * 0.45F),
                                    -80.0F, newValue, false, compRangedValue2Paint);
                        }

                        if (hasIcon) {

                            icon = getIcon(complicationId);
                        }

                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight*0.8F, true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2), compYValue - icon.getHeight()*1.0F, weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth*0.5F, complicationTextPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue + complicationTextPaint.getTextSize()*1.0F, complicationTextPaint);

                        } else {

                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth *0.5F, complicationTextPaint);
                            canvas.drawText(iconString, compXValue,
                                    compYValue - complicationTextPaint.getTextSize()*0.3F, complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(shortString, maxComplicationWidth *0.5F, complicationTextPaint);
                            canvas.drawText(shortString, compXValue,
                                    compYValue + complicationTextPaint.getTextSize()*0.9F, complicationTextPaint);
                        }

                    } else if (iconString.length()>=1) {

                        drawCompBackground(complicationId,canvas);

                        if (hasIcon) {

                            icon = getIcon(complicationId);
                        }
                        if (icon != null) {

                            icon = scaleBitmap(icon, maxComplicationHeight, true);
                            canvas.drawBitmap(icon, compXValue - (icon.getWidth()/2),
                                    compYValue - (canvas.getHeight()*0.05F) - (icon.getHeight()/2), weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth, complicationTextPaint);
                            canvas.drawText(iconString, compXValue, compYValue +
                                    (canvas.getHeight()*0.05F), complicationTextPaint);

                        } else {

                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(iconString, maxComplicationWidth, complicationTextPaint);
                            resizePaintTextSize(shortString, maxComplicationWidth, complicationTextPaint);
                            canvas.drawText(iconString, compXValue, compYValue -
                                    (canvas.getHeight() * 0.02F), complicationTextPaint);
                            canvas.drawText(shortString, compXValue, compYValue +
                                    (canvas.getHeight() * 0.06F), complicationTextPaint);
                        }
                    }
                }
                break;
        }
    }

    // Splits text into three lines of words, up to 9 characters per line; unused lines are ""
    private ArrayList<String> setLongText(String text) {

        // Splitting on a single space keeps the empty strings between doubled spaces as words.
        ArrayList<String> words = new ArrayList<>(Arrays.asList(text.split(" ")));
        ArrayList<String> lines = new ArrayList<>();

        // Empty text returns an empty list. drawComplications calls this only for non-empty text,
        // and then the result always has three entries.
        if (text.length()>=1) {

            for (int line = 0; line < 3; line++) {

                StringBuilder builder = new StringBuilder();
                ArrayList<Integer> usedIndexes = new ArrayList<>();

                if (words.size()>=1) {

                    boolean canAppend = true;

                    // Greedy fill. The first remaining word always starts the line, even past nine
                    // characters. A later word joins while the line length plus that word stays
                    // within 9, not counting the joining space. Once one word fails, canAppend
                    // stops all later ones. "Heavy rain today" gives "Heavy rain", "today" and "".
                    for (int wordIndex = 0; wordIndex < words.size(); wordIndex++) {

                        if (builder.length()==0) {

                            builder.append(words.get(wordIndex));
                            usedIndexes.add(wordIndex);
                        } else if (builder.length() + words.get(wordIndex).length() <= 9 && canAppend) {

                            builder.append(" ");
                            builder.append(words.get(wordIndex));
                            usedIndexes.add(wordIndex);
                        } else {

                            canAppend = false;
                        }
                    }

                    // Indexes are removed from highest to lowest, so each removal leaves the
                    // positions still to be removed unchanged.
                    if (usedIndexes.size()>=1) {

                        Collections.reverse(usedIndexes);
                        for (Integer index : usedIndexes) {
                            // intValue selects the remove-by-position overload; passing the
                            // Integer itself would remove by equality instead.
                            words.remove(index.intValue());
                        }
                    }
                }

                // A line with no words becomes the "" literal, which drawComplications tests by
                // reference.
                if (builder.length()>=1) {
                    lines.add(builder.toString());
                } else {
                    lines.add("");
                }
            }
        }

        return lines;
    }

    /**
     * True unless inAmbientMode is set and isDrawCompsSwitch is off (it is on by default).
     * isAlwaysAmbient is not consulted.
     */
    private boolean drawComps() {

        if (!sharedPrefs.getBoolean("inAmbientMode",false) ||
                sharedPrefs.getBoolean("isDrawCompsSwitch",true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Updates the shared Date that the date slot formats, then draws the four slots in order:
     * digital, date, watch, step.
     */
    private void drawDigital(Canvas canvas, long dateMillis) {

        date.setTime(dateMillis);
        drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        drawComplications(COMPLICATION_STEP, null, null, null, canvas);

    }

    ///////// Analog /////////

    private void drawAnalog(Canvas canvas, Time time) {

        float secondsRotation;
        float minutesRotation;
        float hourRotation;

        // Reads the clock again, so the hands reflect the moment they are drawn, in
        // analogCalendar's zone.
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        // Fractional seconds: 15 s and 500 ms give 15.5.
        float seconds =
                (analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000f);

        // Smooth mode moves 6 degrees per second including milliseconds, so 15.5 s gives 93
        // degrees. Otherwise the hand steps in whole seconds, giving 90.
        if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {

            secondsRotation = seconds * 6f;
        } else {

            secondsRotation = analogCalendar.get(Calendar.SECOND) * 6f;
        }

        minutesRotation = analogCalendar.get(Calendar.MINUTE) * 6f + seconds * (6f / 60f);
        minutesRotation = analogCalendar.get(Calendar.MINUTE) * 6f;
        hourRotation = analogCalendar.get(Calendar.HOUR);

        if (sharedPrefs.getBoolean("isAnalogSwitch",true)) {

            int hours = analogCalendar.get(Calendar.HOUR);
            int minutes = analogCalendar.get(Calendar.MINUTE);
            int seconds2 = analogCalendar.get(Calendar.SECOND);

            // The hour hand turns 30 degrees per hour plus half a degree per minute. At 3:45 that
            // is 90 + 22.5 = 112.5, truncated to 112. Calendar.HOUR runs 0 to 11.
            int hourHandAngle = (int) ((hours * 30) + (minutes * 0.5F));
            // The minute hand steps 6 degrees per whole minute, so 45 minutes gives 270.
            int minuteHandAngle = minutes * 6;

            // Same branch structure as drawBackground, so the hands always match the background
            // style chosen for this frame.
            if (sharedPrefs.getBoolean("inAmbientMode",false)) {

                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                    analogAmbient(canvas, hourHandAngle, minuteHandAngle);

                } else {

                    analogNonAmbient(canvas, hourHandAngle, minuteHandAngle, secondsRotation);
                }
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {

                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                    analogAmbient(canvas, hourHandAngle, minuteHandAngle);
                } else {

                    analogNonAmbient(canvas, hourHandAngle, minuteHandAngle, secondsRotation);
                }
            } else {

                analogNonAmbient(canvas, hourHandAngle, minuteHandAngle, secondsRotation);
            }
        }
    }

    /**
     * Outline hands. Each ambient hand bitmap is positioned with the pivot and offsets of the
     * regular hand bitmap, so the ambient variants need the same dimensions. A small center dot is
     * drawn over the hands.
     */
    private void analogAmbient(Canvas canvas,int hourHandAngle,int minuteHandAngle) {

        /* HOUR */
        handHourMatrix.reset();
        // setRotate turns the bitmap about its pivot, (width/2, 0.841 of the height), and
        // postTranslate then moves that pivot onto the face center. A 20 x 200 hand on a 400 px
        // face has its pivot at (10, 168.2) moved to (200, 200).
        handHourMatrix.setRotate(hourHandAngle, hourHandBitmap.getWidth()/2, hourHandBitmap.getHeight()*0.84090906F);//centered hand top down
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth()/2), mCenterY - (hourHandBitmap.getHeight()*0.84090906F));
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        /* MINUTE */
        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minuteHandAngle, minuteHandBitmap.getWidth()/2, minuteHandBitmap.getHeight()*0.84090906F);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth()/2),mCenterY - (minuteHandBitmap.getHeight()*0.84090906F));
        canvas.drawBitmap(minuteHandAmbientBitmap,handMinuteMatrix, clockHandBitmapPaint);

        // The dot's radius is 3% of half the width, 6 px on a 400 px face, drawn as a black fill
        // and then a white outline.
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth()/2,canvas.getHeight()/2,
                (canvas.getWidth()/2)*0.03F, ambientColorTintPaint);

        // This second pass leaves ambientColorTintPaint as a white STROKE paint. Later draws that
        // use it take that style and color as they stand.
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth()/2,canvas.getHeight()/2,
                (canvas.getWidth()/2)*0.03F, ambientColorTintPaint);
    }

    /**
     * Full-color hands. For each hand, the shadow is drawn first, shifted down and right by the
     * scaled offset, and then the tinted hand over it. The seconds hand is left out in ambient and
     * widget frames, and the center cap goes on top of all hands.
     */
    private void analogNonAmbient(Canvas canvas,int hourHandAngle,int minuteHandAngle,float secondsRotation) {

        /* HOUR */
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hourHandAngle, hourHandShadowBitmap.getWidth()/2, hourHandShadowBitmap.getHeight()*0.84090906F);
        handHourMatrix.setRotate(hourHandAngle, hourHandBitmap.getWidth()/2, hourHandBitmap.getHeight()*0.84090906F);
        // Only the translation differs between shadow and hand, so the shadow rotates about the
        // same point and stays parallel, offset by (hourShadowX, hourShadowY).
        handHourMatrixShadow.postTranslate(mCenterX - (hourHandShadowBitmap.getWidth()/2) + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight()*0.84090906F + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth()/2),mCenterY - (hourHandBitmap.getHeight()*0.84090906F));
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        /* MINUTE */
        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minuteHandAngle, minuteHandShadowBitmap.getWidth()/2, minuteHandShadowBitmap.getHeight()*0.84090906F);
        handMinuteMatrix.setRotate(minuteHandAngle, minuteHandBitmap.getWidth()/2, minuteHandBitmap.getHeight()*0.84090906F);
        handMinuteMatrixShadow.postTranslate(mCenterX - (minuteHandShadowBitmap.getWidth()/2) + minuteShadowX,mCenterY - (minuteHandShadowBitmap.getHeight()*0.84090906F) + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth()/2),mCenterY - (minuteHandBitmap.getHeight()*0.84090906F));
        canvas.drawBitmap(minuteHandShadowBitmap,handMinuteMatrixShadow,clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        // Only this check controls the second hand; in isAlwaysAmbient frames it is still drawn.
        if (!sharedPrefs.getBoolean("inAmbientMode",false) && !isWidget) {

            /* SECOND */
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(secondsRotation, secondHandShadowBitmap.getWidth()/2, secondHandShadowBitmap.getHeight()*0.84090906F);
            handSecondMatrix.setRotate(secondsRotation, secondHandBitmap.getWidth()/2, secondHandBitmap.getHeight()*0.84090906F);
            handSecondMatrixShadow.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth()/2) + secondShadowX,mCenterY - (secondHandShadowBitmap.getHeight()*0.84090906F) + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - (secondHandBitmap.getWidth()/2),mCenterY - secondHandBitmap.getHeight()*0.84090906F);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }

        // The center cap, tinted background1, covers the hand pivots.
        canvas.drawBitmap(centerBitmap, mCenterX - (centerBitmap.getWidth()/2), mCenterY - (centerBitmap.getHeight()/2), background1ColorTintPaint);
    }

    private void drawNumbers(Canvas canvas) {

        if (sharedPrefs.getBoolean("inAmbientMode",false)) {

            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

            } else {

                if (sharedPrefs.getBoolean("isNumbersSwitch",true)) {

                }
            }
        } else {

            if (sharedPrefs.getBoolean("isNumbersSwitch",true)) {

            }
        }
    }

    /**
     * When visible, it registers the time-zone receiver (faces only) and rebuilds the date
     * formats; when hidden, it unregisters the receiver. Either way it marks the face ready. Calls
     * must alternate, because Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    public void onVisibilityChanged(boolean visible) {

        if (visible) {

            if (!isWidget) {
                registerReceiver();
            }
            // initFormats binds the formats to digitalCalendar, so this must follow
            // setupEverything.
            initFormats();
        } else {

            if (!isWidget) {
                unregisterReceiver();
            }
        }
        isWatchfaceReady = true;
    }

    /**
     * Only the time-zone change broadcast is received; frame timing comes from the Handler loop.
     */
    public void registerReceiver() {
        context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    /**
     * Must pair with an earlier registerReceiver on the same context.
     */
    public void unregisterReceiver() {
        context.unregisterReceiver(digitalTimeReceiver);
    }

    public void setNumbers() {
        // Hook for subclasses; does nothing here
    }

    /**
     * Builds new formats in the current default locale and binds them to digitalCalendar, so
     * calling it after a locale or zone change picks up the new settings. "EEEE" gives the full
     * weekday name.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);

        dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    /**
     * Only logs and resets stepsRequested; no drawing state depends on the connection.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    /**
     * Turns the dial counterclockwise by the speed in degrees on each call, because Canvas.rotate
     * treats negative angles as counterclockwise. Once the angle reaches -360 or below it returns
     * to 0: with speed 7, -357 becomes 0, not -364.
     */
    private void setBackgroundRotateDegree(int animationSpeedValue) {

        backgroundRotateDegree = backgroundRotateDegree - animationSpeedValue;

        if (backgroundRotateDegree <= -360) {

            backgroundRotateDegree = 0;
        }
    }

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Chooses the Celsius or Fahrenheit value according to "isCelciusRadio" (Celsius by default),
     * appends a degree sign, and also stores the result under "temp".
     */
    public void setTemp() {

        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {

            currentTemp = tempInCelcius +"°";
            prefEditor.putString("temp", currentTemp).commit();

        } else {

            currentTemp = tempInFahrenheit +"°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Builds the date lines with DateFormatter from dateLines, the "dateFormat" preference (2 by
     * default) and isAbrev. A null entry keeps the previous string.
     */
    public void setDateStrings() {

        DateFormatter dateFormatter = new DateFormatter(dateLines,sharedPrefs.getInt("dateFormat",2),isAbrev);
        String[] dateStringArray = dateFormatter.getDateStringArray();

        if (dateStringArray[0]!=null) {
            dateString1 = dateStringArray[0];
        }

        if (dateStringArray[1]!=null) {
            dateString2 = dateStringArray[1];
        }
    }

    /**
     * Reads the stored temperature as Fahrenheit and gets the Celsius value from
     * ConverterUtil.convertFahrenheitToCelsius. It then updates the text through setTemp and swaps
     * in a new weather icon scaled by the shared factor. drawClock is false in between, so onDraw
     * does not draw the recycled icon.
     */
    public void setWeather() {

        drawClock = false;

        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();

        // The previous icon is recycled before it is replaced. Widget frames call this every
        // frame, so each frame frees one icon and decodes another.
        recycleBitmap(weatherIconBitmap);
        weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1),context), screenWidth, false);
        drawClock = true;
    }

    /**
     * Sends MSG_UPDATE_TIME to mHandler after the update delay, if the handler exists.
     */
    public void updateSeconds() {
        if (mHandler!=null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime",20));
        }
    }

    /**
     * Applies each stored zone id, or the device default when the preference is "default".
     * TimeZone.getTimeZone returns GMT for an unrecognized id.
     */
    public void setTimeZones() {

        if (!sharedPrefs.getString("analogTimeZoneSelectedId","default").equals("default")) {

            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId","default")));
        } else {

            analogCalendar.setTimeZone(TimeZone.getDefault());
        }

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId","default").equals("default")) {

            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId","default")));
        } else {

            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Removes every pending post of the refresh runnable, which stops the loop; start posts it
     * again.
     */
    public void endWatchRefresh() {

        if (mHandler!=null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    /**
     * Frees a bitmap's pixels. Drawing a recycled bitmap later throws, so callers must reload
     * before the next frame.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the face images. Any draw after this needs scaleAllImages or the widget setup again.
     * palletBitmap, canvasMaskBitmap and widgetBitmap are not recycled here.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");

        recycleBitmap(backgroundBitmap);
        recycleBitmap(background2Bitmap);
        recycleBitmap(background3Bitmap);
        recycleBitmap(backgroundAmbientBitmap);
        recycleBitmap(largeMarkersBitmap);
        recycleBitmap(ticksBitmap);

        recycleBitmap(plateBottomBitmap);
        recycleBitmap(plateTopBitmap);

        recycleBitmap(dateBottomBitmap);
        recycleBitmap(dateTopBitmap);
        recycleBitmap(dateAmbientBitmap);

        recycleBitmap(centerBitmap);

        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(minuteHandAmbientBitmap);

        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(emptyWatch);

        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    // Returns the smaller of the two values
    private int smaller(int first, int second) {

        if (first > second) {
            return second;
        }
        return first;
    }

    /**
     * Set once by the constructor; every resource, preference and service lookup goes through it.
     */
    private Context context;

    //Animation
    private int backgroundRotateDegree;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;
    private Bitmap background2Bitmap;
    private Bitmap background3Bitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap hourHandAmbientBitmap;

    private Bitmap largeMarkersBitmap;
    private Bitmap centerBitmap;
    private Bitmap ticksBitmap;
    /**
     * Decorative frame around the face in widget and wallpaper output, loaded by setupWidgetImage.
     * It is null until that runs.
     */
    private Bitmap emptyWatch;

    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap dateTopBitmap;
    private Bitmap dateBottomBitmap;
    private Bitmap dateAmbientBitmap;
    private Bitmap weatherIconBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap plateBottomBitmap;
    private Bitmap plateTopBitmap;
    /**
     * Mask that onDraw applies last through canvasMaskPaint's DST_IN mode; recycleAllBitmaps
     * leaves it in place.
     */
    private Bitmap canvasMaskBitmap;
    /**
     * Reused on every frame to avoid allocations; each is reset before use.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();
    /**
     * Scaled shadow offsets in pixels, set in scaleAllImages and added to each shadow's
     * translation.
     */
    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;
    private int background1Color;
    private int background2Color;
    private int highlight1Color;
    private int highlight2Color;
    private int textColor;
    private int text2Color;
    private int numbersColor;
    private int hoursColor;
    private int ambientColor;
    private int handsColor;
    private int secondsColor;
    private int minutesColor;
    /**
     * Equal to screenSize after scaleAllImages and 0 before, which makes every text size computed
     * earlier 0.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Preference file name. getIcon also uses its part before the first underscore as the icon
     * file prefix.
     */
    private final String SHARED_PREF_NAME="ClassyElegance_Prefs";
    private int screenMode;

    //Steps
    private String steps;
    private int stepsTotal=0;

    //Date Variables
    private String dateString1;
    private String dateString2;
    private boolean isAbrev = false;
    private int dateLines = 2;

    private int weatherCondition;

    //Weather Variables
    private int tempInCelcius;
    private int tempInFahrenheit;

    //Bool Checkers
    private boolean stepsRequested;
    private boolean isRound;

    private Paint compRangedValue2Paint;
    private Paint compRangedValue1Paint;
    private PutDataRequest requestToSend;

    /**
     * The last strings fitted in the digital and date slots. Clearing them forces a re-fit on the
     * next frame.
     */
    private String tempDigital = "";
    private String tempDate = "";

    /**
     * On a time-zone broadcast, calendars left at "default" follow the new device zone while
     * chosen zones stay as they are. The formats are rebuilt so the date reflects the change.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (sharedPrefs.getString("digitalTimeZoneSelectedId",
                    "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId",
                    "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // When the broadcast carries a "time-zone" extra, time is cleared into that zone
            // before setToNow.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }

            time.setToNow();
            // Rebuilding the formats also picks up a locale that changed while the face was
            // running.
            initFormats();
        }
    };

    private Paint backgroundPaint;
    private Paint phoneBatteryTextPaint;
    private Paint watchBatteryTextPaint;
    private Paint stepTextPaint;
    private Paint weatherTextPaint;
    private Paint complicationLongTextPaint;
    private Paint complicationTextPaint;

    /**
     * Created on the main thread in onPostExecute, for non-widget faces only, so every posted run
     * draws on the main thread.
     */
    private Handler mHandler;

    /**
     * Separate calendars let the analog hands and the digital slot show different time zones.
     */
    private Calendar digitalCalendar;
    private Calendar analogCalendar;

    /**
     * Shared Date updated by drawDigital and the digital slot; dateFormat formats it in the date
     * slot.
     */
    private Date date;

    private float digital_mLineHeight;
    private float digital_time_xOffset;
    private float digital_time_yOffset;
    private float digital_amPm_xOffset;
    private float digital_amPm_yOffset;
    private float date_xOffset;
    private float date_yOffset;
    private String digital_mAmString;
    private String digital_mPmString;
    private boolean digitalMute;
    private boolean digital_mLowBitAmbient;

    /**
     * Self-rescheduling frame loop created in onPostExecute; start and endWatchRefresh post and
     * remove it.
     */
    private Runnable refreshWatchRunnable;

    private boolean drawClock;

    /**
     * Set by drawBackground on each frame and read by the complication drawing later in the same
     * frame.
     */
    private boolean drawAmbient;

    private ComponentName thisWidget;
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;

}
