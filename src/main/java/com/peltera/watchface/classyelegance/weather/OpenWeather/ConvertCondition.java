package com.peltera.watchface.classyelegance.weather.OpenWeather;

public class ConvertCondition {
    /**
     * Maps an incoming weather condition code to a display condition code by numeric range; the
     * branches are checked in order and the ranges do not overlap. Any code outside every listed
     * range, including 0 and negatives, returns 3200.
     */
    public static int ConvertConditionResult(int yahooCode){
        if (yahooCode >= 200 && yahooCode <= 232) {
            return 4;
        }else if (yahooCode >= 300 && yahooCode <= 321){
            return 9;
        }else if (yahooCode >= 500 && yahooCode <= 501){
            return 11;
        }else if (yahooCode >= 502 && yahooCode <= 504){
            return 12;
        }else if (yahooCode == 511){
            return 10;
        }else if (yahooCode >= 520 && yahooCode <= 521){
            return 11;
        }else if (yahooCode >= 522 && yahooCode <= 531){
            return 12;
        }else if (yahooCode == 600){
            return 14;
        }else if (yahooCode == 601){
            return 16;
        }else if (yahooCode == 602){
            return 41;
        }else if (yahooCode >= 611 && yahooCode <= 612){
            return 8;
        }else if (yahooCode >= 615 && yahooCode <= 620){
            return 5;
        }else if (yahooCode >= 621 && yahooCode <= 622){
            return 10;
        }else if (yahooCode >= 701 && yahooCode <= 771){
            // One result covers the whole span from 701 to 771, so any new code inside that span
            // also maps to 15 unless a narrower branch is placed above this one.
            return 15;
        }else if (yahooCode == 781){
            return 2;
        }else if (yahooCode == 800){
            return 32;
        }else if (yahooCode >= 801 && yahooCode <= 804){
            return 44;
        }else if (yahooCode >= 900 && yahooCode <= 902){
            return 2;
        }else if (yahooCode == 903){
            return 25;
        }else if (yahooCode == 904){
            return 36;
        }else if (yahooCode == 905){
            return 24;
        }else if (yahooCode == 906){
            return 17;
        }else if (yahooCode == 951){
            return 44;
        }else if (yahooCode >= 952 && yahooCode <= 955){
            return 20;
        }else if (yahooCode == 956){
            return 24;
        }else if (yahooCode >= 957 && yahooCode <= 959){
            return 24;
        }else if (yahooCode == 960){
            return 37;
        }else if (yahooCode == 961 || yahooCode == 962){
            // 961 and 962 are tested one by one, so codes 963 and above still fall through to
            // 3200.
            return 2;
        }else {
            return 3200;
        }//end of else
    }//end of fun
}//end of class
