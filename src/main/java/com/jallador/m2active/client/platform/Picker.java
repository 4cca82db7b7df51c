package com.jallador.m2active.client.platform;

/**
 * Provide a date / time picker
 */
public interface Picker {

	/**
	 * Pick a time
	 * @param hour default hour
	 * @param format format for the time
	 * @param minute default minute
	 */
	public void pickTime(int hour, String format, int minute);
	
	/**
	 * Pick a date
	 * @param month
	 * @param day
	 * @param monthFirst
	 * @param year
	 * @param yearIsFirst
	 * @param format
	 */
	public void pickDate(int month, int day, boolean monthFirst, int year, 
			boolean yearIsFirst, String format);
	
	/**
	 * Pick a date combined with a time
	 * @param day
	 * @param month
	 * @param monthFirst
	 * @param year
	 * @param yearIsFirst
	 * @param format
	 * @param minute
	 */
	public void pickDateTime(int day, int month, boolean monthFirst, int year, 
			boolean yearIsFirst, String format, int minute);

	/**
	 * Dismiss the dialog
	 */
	public void dismiss();
}
