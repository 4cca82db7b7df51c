/*
 * Supplies clock readings and launches the system viewer and dialer through the running activity.
 * When no app can take the intent, it reports false instead of failing.
 */
package com.jallador.m2active.client.android.hal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.platform.DeviceServices;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Clock and the viewer / dialer of the device.
 */
public class AndroidDevice implements DeviceServices {

	/** Milliseconds since local midnight. */
	public int getLocalTime() {
		Calendar cal = Calendar.getInstance();
		// Adds the zone offset to UTC milliseconds and keeps the remainder of a day (86,400,000).
		// At 23:30 UTC in a UTC+2 zone, the result is 5,400,000, that is 01:30.
		return (int) ((cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis()))
				% (24 * 60 * 60 * 1000));
	}

	public int getUnixTimestamp() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Offset of local time from UTC in milliseconds at the given UTC time. An int holds a
	 * present-day time only in seconds, so utcTime is taken as seconds.
	 */
	public int getLocalTimeOffsetAtUTCTime(int utcTime) {
		// 1000L widens the value before multiplying, so seconds above 2,147,483 do not overflow
		// int.
		return TimeZone.getDefault().getOffset(utcTime * 1000L);
	}

	/** Starts an activity; false when no app handles the intent. */
	static boolean start(Intent intent) {
		try {
			M2ActiveClient.activeClient.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean openUrl(String url) {
		return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public boolean callPhoneNumber(String phoneNumber) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		return start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}
}
