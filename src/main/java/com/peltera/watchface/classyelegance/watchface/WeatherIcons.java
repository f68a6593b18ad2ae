package com.peltera.watchface.classyelegance.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.classyelegance.R;

public class WeatherIcons {

    /**
     * The icon for a display condition code, grouped by the OpenWeather conditions that
     * ConvertCondition turns into it (2: tornado and hurricane, 15: mist, haze and fog, 20 and 24:
     * breezes and wind). -1 (no data yet), 3200 and any other code get the "not available" icon,
     * so a bitmap is always returned.
     */
    public static Bitmap getWeatherIcon(int conditionCode, Context context) {

        int iconId;
        // These are display codes from ConvertCondition, not raw OpenWeather ids, and several
        // codes share one drawable.
        switch (conditionCode) {
            case 2: case 4: case 37:
                iconId = R.drawable.weather_storm;
                break;
            case 9: case 10: case 11: case 12:
                iconId = R.drawable.weather_rain;
                break;
            case 5: case 8: case 14: case 16: case 17: case 41:
                iconId = R.drawable.weather_snow;
                break;
            case 15:
                iconId = R.drawable.weather_fog;
                break;
            case 20: case 24:
                iconId = R.drawable.weather_wind;
                break;
            case 32:
                iconId = R.drawable.weather_clear;
                break;
            case 44:
                iconId = R.drawable.weather_cloud;
                break;
            case 36:
                iconId = R.drawable.weather_hot;
                break;
            case 25:
                iconId = R.drawable.weather_cold;
                break;
            default:
                iconId = R.drawable.weather_na;
                break;
        }
        // A new bitmap is decoded on every call; nothing is cached.
        return BitmapFactory.decodeResource(context.getResources(), iconId);
    }
}
