package com.jallador.m2active.client.controls;

/**
 * Java data source of a TableView, answering what a script data source answers through its
 * functions of the same names. Rows and sections are 1-based.
 *
 */
public interface ChildList {
    /**
     * Return the height of a row
     * @param row Row number
     * @param section Section number
     * @return Height in pixels
     */
    double heightForRow(int row, int section);
    int getNumberOfRows();
    View2 getViewForSectionHeader(int section);
    /**
     * Returns the height of a section's header
     * @param section Section number
     * @return Height in pixels
     */
    double heightForSectionHeader(int section);
    int getNumberOfSections();
    
    /**
     * Looks up the view of a row
     * @param row Row number
     * @param section Section number
     * @return Resulting view
     */
    View2 getViewForRow(int row, int section);
    
    /**
     * Tells that a row was selected
     * @param row Row number
     * @param section Section number
     */
    void didSelectRow(int row, int section);
}
