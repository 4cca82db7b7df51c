package com.jallador.m2active.client.platform;

/**
 * Fairly simple interface for 2d-graphics operations.
 */
public interface Graphics {
    
    /**
     * Translate the xy coords.
     * @param x
     * @param y
     */
    public void translate(double x, double y);
	
    /**
     * Get the current translated x coordinate.
     */
    public double getTranslatedX();

    /**
     * Get the current translated y coordinate.
     */
    public double getTranslatedY();
	
	/**
     * Draw a scrollbar. If the boolean {@code vertical} is {@code true} a vertical scrollbar is to be drawn
     * otherwise an horizontal one.
     * @param start start coordinate
     * @param pos position of the handle
     * @param length the length of the handle
     * @param vertical orientation of the scrollbar.
     */
	public void drawScrollBar(double start, double pos, double length, boolean vertical);
	
	/**
	 * Fill a rectangle with a gradient from {@code startColor} to {@code endColor}.
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param startColor
	 * @param endColor
	 */
	public void fillGradient(double x, double y, double width, double height, int startColor, int endColor);
    
    /**
     * Draw a rounded-edge rectangle.
     * @param x
     * @param y
     * @param width
     * @param height
     * @param arcWidth the horizontal diameter of the arc at the four corners
     * @param arcHeight the vertical diameter of the arc at the four corners
     */
    public void drawRoundRect(double x, double y, double width, double height,
                              double arcWidth, double arcHeight);

    /**
     * Set the style of subsequent string draws.
     * @param style the style
     * @return the old style
     */
    public int setStyle(int style);
    
    /**
     * Draw an arc.
     * @param x
     * @param y
     * @param width
     * @param height
     * @param startAngle
     * @param arcAngle
     */
    public void drawArc(double x, double y, double width, double height, double startAngle, double arcAngle);
    
    /**
     * Sets the background color.
     * @param color
     */
    public void setBackgroundColor(int color);

    /**
     * Sets the foreground color.
     * @param color
     */
    public void setForegroundColor(int color);
    
    /**
     * Save current graphic state.
     */
    public void pushState();
    
    /**
     * Load previously saved state above.
     */
    public void popState();
	
    /**
     * Draw a bitmap onto target context.
     * @param b Bitmap2 to use
     * @param x
     * @param y
     */
    public void drawBitmap(Bitmap2 b, double x, double y);
	
    /**
     * Draw a scaled Bitmap2
     * @param b
     * @param x
     * @param y
     * @param width
     * @param height
     * @param transform
     */
	public void drawScaledBitmap(Bitmap2 b, double x, double y, double width, double height, int transform);
    
    /**
     * Draw a line.
     * @param start_x
     * @param start_y
     * @param end_x
     * @param end_y
     */
    public void drawLine(double start_x, double start_y, double end_x, double end_y);
	
	/**
	 * Draw a triangle using its three vertices coordinates {@code (x1, y1), (x2, y2), (x3, y3)}
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 */
	public void drawTriangle(double x1, double y1, double x2, double y2, double x3, double y3);
	
    /**
     * Set the line width.
     * @param aLineWidth
     */
    public void setLineWidth(double aLineWidth);
	
    /**
     * Set the current clip-rectangle.
     * @param start_x
     * @param start_y
     * @param clip_width
     * @param clip_height
     */
    public void setClip(double start_x, double start_y,
                        double clip_width, double clip_height);

    /**
     * Reduce the clip-rectangle to the supplied rectangle.
     * @param start_x
     * @param start_y
     * @param clip_width
     * @param clip_height
     */
    public void reduceClip(double start_x, double start_y,
                        double clip_width, double clip_height);
	
    /**
     * Draw a rectangle. 
     */
	public void drawRect(double x, double y, double width, double height);
	
	
	/**
	 * Indicate whether antialiasing should be used
	 * @param isAntialias a boolean indicating whether to switch antialiasing on
	 */
	public void setAntialias(boolean isAntialias);
    
    /**
     * Get some text layedout (i.e. separated in lines where line breaks appear) according to {@code width} and {@code height}
     * @param text  the text to be layedout
     * @param width maximum line width
     * @param height maximum height
     * @param textStyle text style specifiers defining any text embellishments
     */
	public Object layoutText(String text, double width, double height, int textStyle);
    
    /**
     * Set the current font to be used by further drawing calls.
     * @param aFont
     */
    public void setFont(Font aFont);
    
    /**
     * Check whether the given rectangle is visible in the current drawing area, so callers can
     * skip drawing that would not show.
     */
    public boolean rectVisible(double start_x, double start_y, double width, double height);
	
    /**
     * Perform a bitmap operation on the target bitmap using a source bitmap and an operation.
     */
    public Bitmap2 bitmapOperation(Bitmap2 target, Bitmap2 source,
                                       int operation);

    /**
     * Draw (layedout) text block on the given xy coordinates.
     * @param theTextBlock
     * @param x
     * @param y
     */
    public void drawTextBlock(Object theTextBlock,
                                  double x, double y);
    
    /**
     * Get the height of the given layedout text. 
     */
    public double getLayedoutTextHeight(Object theTextBlock);
    
    /**
     * Draw text
     * @param str
     * @param x
     * @param y
     * @param maxLineWidth
     * @param maxHeight
     * @param textStyle
     */
    public void drawString(String str, double x, double y, double maxLineWidth, double maxHeight, int textStyle);
    
}
