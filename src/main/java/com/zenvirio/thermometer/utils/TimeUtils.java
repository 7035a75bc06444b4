/*
 * Produces current-time strings in several date patterns, epoch milliseconds, and clock strings
 * built from a number of seconds. Every formatter except parseTime2 uses the JVM default time
 * zone, and getCurTime sets that default to GMT+8 for the whole process, so the other methods'
 * output depends on whether getCurTime has already run.
 */
package com.zenvirio.thermometer.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

	public static String getCurTime(){
        // This changes the default zone process-wide, not only for this formatter.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateformat1.format(new Date(System.currentTimeMillis()));
	}

	public static long getCurTimeM(){
        return Calendar.getInstance().getTimeInMillis();
	}
	
    public static String getCurTimeYMD() {

        SimpleDateFormat fomart = new SimpleDateFormat("yyyy-MM-dd");

        return fomart.format(new Date());
    }

    public static String getCurTimeYMD2() {

        SimpleDateFormat fomart = new SimpleDateFormat("yyyyMMdd");
        return fomart.format(new Date());
    }
    
    public static String getCurTimeYMD3() {

        SimpleDateFormat fomart = new SimpleDateFormat("yyyyMMddHHmmss");
        return fomart.format(new Date());
    }
    
    public static String getCurTimeYMD4() {
        SimpleDateFormat fomart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return fomart.format(new Date());
    }
	public String parseTime(long remainTime, Date curTime) {	
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");		
		// remainTime is in seconds: a curTime of 10:00:00 with 90 gives 10:01:30, which prints as
		// 10:01 because the pattern drops seconds.
		long endTime = curTime.getTime() + remainTime * 1000;		
		return format.format(endTime);
	}

	public String parseTime2(long remainTime) {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		// Formatting in GMT keeps the local offset out of a duration, so 3725 gives 01:02:05;
		// values of a day or more wrap, so 90000 gives 01:00:00.
		format.setTimeZone(tz);
		return format.format(new Date(remainTime * 1000));
	}
}
