package com.jallador.m2active.client.platform;

/**
 * Implement the ability to stretch (nine-patch style)
 * a bitmap.
 * 
 */
public interface StretchableBitmap {

	/**
	 * Paddings and minimum dimensions of the stretchable bitmap
	 */
	public double getPaddingTop();
	/**
	 * Left, bottom and right paddings follow the same pattern as getPaddingTop.
	 */
	public double getPaddingLeft();
	public double getPaddingBottom();
	public double getPaddingRight();
	/**
	 * Minimum height and width, as described above getPaddingTop.
	 */
	public double getMinimumHeight();
	public double getMinimumWidth();
	
	/**
	 * Get a stretched instance of this bitmap. 
	 * @param finalWidth
	 * @param finalHeight
	 * @return The stretched bitmap 
	 */
	public Bitmap2 getStretchedInstance(double finalWidth, double finalHeight);
	
	/**
	 * Free any platform-specific bitmap resources.
	 */
	public void cleanup();
}
