package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.controls.ImageListener;
import com.jallador.m2active.client.controls.TextOffset;

/**
 * Platform-specific implementation of fonts.
 */
public interface Font {
    /**
     * Get the current size of the font.
     */
    public double getSize();
    
    /**
     * Get the name of the font.
     */
    public String getFontName();
    
    /**
     * Set font loader listener
     * @param listener
     */
	public void setFontLoaderListener(ImageListener listener);
	
    /**
     * Get the width in pixels of a string as rendered by this font
     */
    public double stringWidth(String str);
    
    /**
     * Get the height in pixels of a string as rendered by this font
     */
    public double stringHeight(String str);
    
    /**
     * Gets the line height of the current font.
     * The line height is the distance between line baselines
     * i.e. the height of one line.
     */
    public double getFontHeight();
    
    /**
     * Gets the height of the baseline of the current font.
     * The baseline is the area on which characters sit.
     */
    public double getBaseline();
    
    /**
     * Return an instance of the font, but derived with the given color. 
     */
    public Font deriveColoredInstance(int newColor);
    
    /**
     * Get the {@code TextOffset} corresponding to the given offset within {@code layedout}.<br/>
     * Note: {@code offset} is not a coordinate but an index into the text that was layedout.
     * @param layedout the layedout text
     * @param offset the offset within the layedout text
     */
    public TextOffset offsetInLayedoutText(Object layedout, int offset);
    
    /**
     * Get the character position (offset) in a string given an x coordinate.
     * @param text the given text
     * @param coordinate the x coordinate
     */
    public int coordinateToCharacterPosition(String text, double coordinate);
    
    /**
     * Get the height of the given layedout text. 
     */
    public double getLayedoutHeight(Object layedout);
    
    /**
     * Get some text layedout (i.e. separated in lines where line breaks appear) according to {@code width} and {@code height}
     * @param text  the text to be layedout
     * @param width maximum line width
     * @param height maximum height
     * @param textStyle text style specifiers defining any text embellishments
     */
	public Object layoutText(String text, double width, double height, int textStyle);
	
	 /** 
     * Determine if the font has finished loading its resources in the background.
     */
    public boolean hasFinishedLoading();
	
	
}
