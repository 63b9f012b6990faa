/*
 * Time value that arrives both as a display string and as a timestamp in seconds. Both getters
 * multiply the timestamp by 1000 for java.util.Date and format it with a shared static
 * SimpleDateFormat, one full and one short month-day pattern. A timestamp of 0 returns null.
 * toString returns the raw date string, or empty when it is null.
 */
package com.renlario.hyapp.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public String date;
    public long timestamp;

    public String getDateTime(){
        if(timestamp != 0){
            // Seconds to milliseconds, e.g. timestamp 60 becomes Date(60000).
            Date date = new Date(timestamp * 1000);
            return simpleDateFormat.format(date);
        }else{
            return null;
        }
    }

    public String getShortDateTime(){
        if(timestamp != 0){
            Date date = new Date(timestamp * 1000);
            return shortDateFormat.format(date);
        }else{
            return null;
        }
    }

    @Override
    public String toString() {
        return date != null ? date : "";
    }
}
