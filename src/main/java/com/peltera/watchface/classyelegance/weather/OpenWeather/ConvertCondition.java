/*
 * Translates an integer condition id into a different integer code by testing a chain of inclusive
 * ranges and single values, returning 3200 for any id that no branch covers.
 */
package com.peltera.watchface.classyelegance.weather.OpenWeather;

public class ConvertCondition {
    /**
     * The ranges never overlap, so the order of the tests does not change the result. For example,
     * 503 fails the 200–232, 300–321 and 500–501 tests, matches 502–504 and returns 12. Ids in the
     * gaps, such as 233, 510 or 613, reach the final else.
     */
    public static int ConvertConditionResult(int openWeatherId){
        if (openWeatherId >= 200 && openWeatherId <= 232) {
            return 4;
        }else if (openWeatherId >= 300 && openWeatherId <= 321){
            return 9;
        }else if (openWeatherId >= 500 && openWeatherId <= 501){
            return 11;
        }else if (openWeatherId >= 502 && openWeatherId <= 504){
            return 12;
        }else if (openWeatherId == 511){
            // 511 gives the same result, 10, as 621–622.
            return 10;
        }else if (openWeatherId >= 520 && openWeatherId <= 521){
            // 520–521 yields the same 11 as 500–501, and 522–531 gives the same 12 as 502–504.
            return 11;
        }else if (openWeatherId >= 522 && openWeatherId <= 531){
            return 12;
        }else if (openWeatherId == 600){
            return 14;
        }else if (openWeatherId == 601){
            return 16;
        }else if (openWeatherId == 602){
            return 41;
        }else if (openWeatherId >= 611 && openWeatherId <= 612){
            return 8;
        }else if (openWeatherId >= 615 && openWeatherId <= 620){
            return 5;
        }else if (openWeatherId >= 621 && openWeatherId <= 622){
            return 10;
        }else if (openWeatherId >= 701 && openWeatherId <= 771){
            return 15;
        }else if (openWeatherId == 781){
            return 2;
        }else if (openWeatherId == 800){
            return 32;
        }else if (openWeatherId >= 801 && openWeatherId <= 804){
            return 44;
        }else if (openWeatherId >= 900 && openWeatherId <= 902){
            return 2;
        }else if (openWeatherId == 903){
            return 25;
        }else if (openWeatherId == 904){
            return 36;
        }else if (openWeatherId == 905){
            return 24;
        }else if (openWeatherId == 906){
            return 17;
        }else if (openWeatherId == 951){
            return 44;
        }else if (openWeatherId >= 952 && openWeatherId <= 955){
            return 20;
        }else if (openWeatherId == 956){
            // 956 returns the same 24 as 905 and 957–959.
            return 24;
        }else if (openWeatherId >= 957 && openWeatherId <= 959){
            return 24;
        }else if (openWeatherId == 960){
            return 37;
        }else if (openWeatherId == 961 || openWeatherId == 962){
            return 2;
        }else {
            // Fallback for every id not listed, including zero, negative ids and values above 962.
            return 3200;
        }//end of else
    }//end of fun
}//end of class
