package com.jallador.m2active.client.controls;

/**
 * List of views belonging to a view used to 
 * layout the views.
 *
 */
public interface ChildList {
    /**
     * Return the gap in pixels between cells
     * @param cell Cell number
     * @param dimension Dimension
     * @return Gap in pixels
     */
    double getGap(int cell, int dimension);
    int getCount();
    View2 getChild(int cell);
    /**
     * Returns the length of the requested dimension
     * @param dimension Dimension
     * @return Length in pixels
     */
    double getLength(int dimension);
    int getRowCount();
    
    /**
     * Looks up a child cell by coordinates
     * @param x x coordinate
     * @param y y coordinate
     * @return Resulting cell
     */
    View2 findChild(int x, int y);
    
    /**
     * Swaps two cells
     * @param cell First cell
     * @param lastCell Second cell
     */
    void swap(int cell, int lastCell);
}
