package com.jallador.m2active.client.platform;

/**
 * Platform-specific functionality such as creating bitmap objects
 * from byte arrays
 */
public interface BitmapFactory2 {

	/**
	 * Create a bitmap from a source
	 * @param sourceName a symbolic name (platform-specific)
	 * @param data an optional blob with the bitmap data
	 */
	public Object createBitmapFromSource(String sourceName, byte[] data);
	
	/**
	 * Create a stretchable bitmap
	 * @param data the bitmap data
	 * @param xStrech horizontal stretch regions
	 * @param yStrech vertical stretch regions
	 * @param paddingTop the top padding
	 * @param paddingLeft the left padding
	 * @param paddingBottom the bottom padding
	 * @param paddingRight the right padding
	 */
	public StretchableBitmap createStretchableBitmap(byte[] data, int[] xStrech, int[] yStrech, 
			int paddingTop, int paddingLeft, 
			int paddingBottom, int paddingRight);
	
	
	/**
	 * Create a bitmap from encoded image bytes.
	 */
	public Bitmap2 createBitmap(byte[] data);
	
	/**
	 * Create an empty bitmap of the given width and height, with no source data.
	 */
	public Bitmap2 createBitmap(double width, double height);
    
    /**
	 * Tile the source image over the given dimensions.
	 * @param sourceIcon
	 * @param width
	 * @param height
	 * @return the tiled bitmap
	 */
	public Bitmap2 tileImage(Bitmap2 sourceIcon, double width, double height);
	
	/**
	 * Create a bitmap from encoded image bytes, sized to the given width and height.
	 */
	public Bitmap2 createBitmap(byte[] data, double width, double height);
}
