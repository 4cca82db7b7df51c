package com.jallador.m2active.client.platform;

/**
 * Display information and repaint operations
 */
public interface DisplayInfo {
	/**
	 * Get an approximate physical height of the display
	 */
	public double getPhysicalHeight();
	
	/**
	 * Get an approximate physical width of the display
	 */
	public double getPhysicalWidth();
	
	/**
	 * Scale factor of this display, as defined by the implementation.
	 */
	public double getScaleFactor();
	
	/**
	 * Treat this display as requiring soft key indicators or not
	 */
	public boolean requiresSoftkeyIndicators();
	
	/**
	 * Check if pointer support is desired for this platform.
	 */
	public boolean hasPointerSupport();
	
	/**
	 * Set a new DPI value.
	 * @param dpiValue the new DPI value
	 */
	public void setDPI(double dpiValue);	
	
	/**
	 * Return a value for this display's dpi.
	 */
	public int getDPI();
	
	/**
	 * Get whether the display requests the menu to be displayed always
	 */
	public boolean shouldAlwaysDisplayMenu();

	/**
	 * Draw an error message to the screen.
	 */
	public void drawError(String message);

	/**
	 * Check if this display is in portrait mode
	 */
	public boolean isPortrait();
	
	/**
	 * Check if this display is in landscape mode
	 */
	public boolean isLandscape();
	
	/**
	 * Reset the display state.
	 */
	public void reset();
	
	/**
	 * Request a repaint from the implementing platform
	 */
	public void requestRepaint();
	
	/**
	 * Set new orientation
	 * @param orientation the new orientation
	 */
	public void setOrientation(int orientation);
}
