package com.jallador.m2active.client.platform;

/**
 * Platform-specific bitmap implementation.
 */
public abstract class Bitmap2 {
	
	/** the stretch info data object, if any */
	private StretchableBitmap stretch = null;
	
	/** 
	 * Check if this bitmap is stretched or not
	 * @return {@code true} if it's a stretched bitmap, {@code false} otherwise
	 */
	public boolean isStretched() {
		// A bitmap counts as stretched exactly when stretch info is attached.
		return stretch != null;
	}
	
	/**
	 * Sets the stretch info for this bitmap instance
	 * @param info the info object
	 */
	public void setStretchedBitmap(StretchableBitmap info) {
		// Passing null detaches the info, so isStretched() returns false.
		this.stretch = info;
	}
	
	/**
	 * Get the stretch info instance for this bitmap
	 * @return the info object or {@code null}
	 */
	public StretchableBitmap getStretchedBitmap() {
		return stretch;
	}
	
	/**
	 * Get graphics-object for drawing on this bitmap 
	 */
	public abstract Graphics getGraphics();
	
	/**
	 * Get width of bitmap in pixels
	 */
	public abstract double getWidth();
	
	/**
	 * Get height of bitmap in pixels
	 */
	public abstract double getHeight();
	
	/**
	 * Free any bitmap-specific resources
	 */
	public abstract void cleanup();
	
	/**
	 * Check if this bitmap is valid
	 */
	public abstract boolean isValid();
	
}
