package com.peltera.watchface.classyelegance.watchface;

public class ConverterUtil {

    // Rounded to the nearest degree, for example 59 °F gives 15 °C.
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        // The F makes the division floating-point: 100 °F gives 37.78, rounded to 38.
        return Math.round((fahrenheit - 32) * 5 / 9F);
    }
}
