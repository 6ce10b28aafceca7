/*
 * Turns Unix-second timestamps into text for conversations: a 12-hour time, and a date prefix that
 * is empty for today.
 */
package com.valbetia.smp.common;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;

public class TimeFormat {

	public static String getTimeForConversation(int secondsSince1970){
		Calendar calendar = Calendar.getInstance();
		// Casting to long before multiplying keeps seconds times 1000 from overflowing int.
		calendar.setTimeInMillis((long)secondsSince1970*1000L);
		String amPm;
		if(calendar.get(Calendar.AM_PM) == Calendar.AM)
			amPm = "am";
		else
			amPm = "pm";
		int minute = calendar.get(Calendar.MINUTE);
		String min = minute < 10 ? "0" + minute : minute + "";
		// Minutes are zero-padded and hours are not, so 9:05 in the morning gives "9.05am".
		return calendar.get(Calendar.HOUR) + "." + min + amPm;
	}
	
	public static String getDateForConversation(Context context, int secondsSince1970){
		Calendar calendar = Calendar.getInstance();
		calendar.getTimeInMillis();
		
		int currentYear, currentMonth, currentDay, thenYear, thenMonth, thenDay;
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		calendar.setTimeInMillis( (long) secondsSince1970*1000L);
		
		thenYear = calendar.get(Calendar.YEAR);
		thenMonth = calendar.get(Calendar.MONTH);
		thenDay= calendar.get(Calendar.DAY_OF_MONTH);
		
		// Same calendar day in the default time zone gives an empty prefix, so only the time
		// shows.
		if(currentYear == thenYear && currentMonth == thenMonth && currentDay==thenDay){
			return "";
		}
		else{
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			// The locale's short date has its slashes turned into dots, and " at " is added so the
			// caller can append the time.
			return dateFormat.format(calendar.getTime()).replace("/", ".") + " at ";
			
		}
		
	}
}
