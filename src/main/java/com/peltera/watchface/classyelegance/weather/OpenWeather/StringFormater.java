/*
 * Title-cases a space-separated phrase, so "light RAIN" becomes "Light Rain".
 */
package com.peltera.watchface.classyelegance.weather.OpenWeather;

public class StringFormater {
    //---------split & capitalize String-----------
    public static String capitalize(String instr) {
        String[] words = instr.split(" ");
        StringBuilder sb = new StringBuilder();
        // If the input is empty or starts with a space, words[0] is empty and the whole result is
        // "".
        if (words[0].length() > 0) {
            sb.append(Character.toUpperCase(words[0].charAt(0)));
            sb.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i = 1; i < words.length; i++) {
                sb.append(" ");
                // Each later word must be non-empty: two spaces in a row yield an empty word, and
                // charAt(0) then throws.
                sb.append(Character.toUpperCase(words[i].charAt(0)));
                sb.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return  sb.toString();
    }
}
