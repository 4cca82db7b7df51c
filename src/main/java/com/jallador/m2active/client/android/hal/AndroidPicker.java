/*
 * Shows Android date and time dialogs for the client's DatePicker control and reports the chosen
 * moment. Every pick builds a Calendar from epoch seconds and hands it to show(), which posts
 * dialog creation to the UI thread. For a date-time pick, the date dialog's callback opens the
 * time dialog on the same Calendar, so both choices end in one notifyDatePicked call. Only the
 * latest dialog is remembered for dismiss.
 */
package com.jallador.m2active.client.android.hal;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.controls.DatePicker;
import com.jallador.m2active.client.platform.Picker;

import java.util.Calendar;

/**
 * The "DatePicker" native object: Android date and time dialogs (times in epoch seconds). The
 * picked moment goes to DatePicker.notifyDatePicked in milliseconds.
 */
class AndroidPicker implements Picker {

	private Dialog dialog;

	private static Calendar calendar(int time) {
		Calendar cal = Calendar.getInstance();
		// 1000L keeps the product in long: 1,500,000,000 seconds times 1000 is far beyond the int
		// range.
		cal.setTimeInMillis(time * 1000L);
		return cal;
	}

	private void show(final Calendar cal, final boolean date, final boolean time,
			final int minTime, final boolean setMinTime, final int maxTime, final boolean setMaxTime) {
		// Dialogs must be built on the UI thread. The caller returns at once, and the result
		// arrives later through the callbacks.
		M2ActiveClient.activeClient.runOnUiThread(new Runnable() {
			public void run() {
				if (date) {
					DatePickerDialog d = new DatePickerDialog(M2ActiveClient.activeClient,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
									// Calendar and the dialog both count months from 0, so the
									// values go in unchanged. The hour and minute stay those of
									// the start time.
									cal.set(year, month, day);
									if (time) {
										// The min and max limits are not passed on, so they bound
										// only the date.
										show(cal, false, true, 0, false, 0, false);
									} else {
										DatePicker.getInstance().notifyDatePicked(cal.getTimeInMillis());
									}
								}
							}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					if (setMinTime) d.getDatePicker().setMinDate(minTime * 1000L);
					if (setMaxTime) d.getDatePicker().setMaxDate(maxTime * 1000L);
					dialog = d;
				} else {
					// The clock shows 12 or 24 hours to match the device setting.
					dialog = new TimePickerDialog(M2ActiveClient.activeClient,
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
									cal.set(Calendar.HOUR_OF_DAY, hour);
									cal.set(Calendar.MINUTE, minute);
									// Seconds are zeroed. Milliseconds were already 0, since the
									// Calendar was built from whole seconds.
									cal.set(Calendar.SECOND, 0);
									DatePicker.getInstance().notifyDatePicked(cal.getTimeInMillis());
								}
							}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
							DateFormat.is24HourFormat(M2ActiveClient.activeClient));
				}
				dialog.show();
			}
		});
	}

	public void pickTime(int time, String theme, int flags) {
		show(calendar(time), false, true, 0, false, 0, false);
	}

	public void pickDate(int time, int minTime, boolean setMinTime, int maxTime, boolean setMaxTime, String theme) {
		show(calendar(time), true, false, minTime, setMinTime, maxTime, setMaxTime);
	}

	public void pickDateTime(int time, int minTime, boolean setMinTime, int maxTime,
			boolean setMaxTime, String theme, int flags) {
		show(calendar(time), true, true, minTime, setMinTime, maxTime, setMaxTime);
	}

	public void dismiss() {
		M2ActiveClient.activeClient.runOnUiThread(new Runnable() {
			public void run() {
				// There is nothing to close before the first dialog is shown.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}
}
