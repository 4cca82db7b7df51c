package com.jallador.m2active.client.platform;

/**
 * Provide a date / time picker
 */
public interface Picker {

	/**
	 * Pick a time
	 * @param time default time
	 * @param theme theme of the dialog
	 * @param flags picker flags
	 */
	public void pickTime(int time, String theme, int flags);
	
	/**
	 * Pick a date
	 * @param time
	 * @param minTime
	 * @param setMinTime
	 * @param maxTime
	 * @param setMaxTime
	 * @param theme
	 */
	public void pickDate(int time, int minTime, boolean setMinTime, int maxTime, 
			boolean setMaxTime, String theme);
	
	/**
	 * Pick a date combined with a time
	 * @param time
	 * @param minTime
	 * @param setMinTime
	 * @param maxTime
	 * @param setMaxTime
	 * @param theme
	 * @param flags
	 */
	public void pickDateTime(int time, int minTime, boolean setMinTime, int maxTime, 
			boolean setMaxTime, String theme, int flags);

	/**
	 * Dismiss the dialog
	 */
	public void dismiss();
}
