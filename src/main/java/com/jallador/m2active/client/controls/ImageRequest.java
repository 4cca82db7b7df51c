/*
 * Holds the URL and the preferred width and height of an image to fetch; ImageView builds one from
 * its own preferred size and passes it to ImageManager.loadHttpRequest.
 */
package com.jallador.m2active.client.controls;

/**
 * Describes an image to be loaded: its URL and
 * preferred size.
 *
 */
public class ImageRequest {
    
    private String url;
    private double width;
    private double height;
    private boolean ready;
    /**
     * Constructor
     */
    public ImageRequest(String url, double width, double height) {
        super();
        this.url = url;
        this.width = width;
        this.height = height;
        this.ready = true;
    }
    public String getUrl() {
        return url;
    }
    public double getWidth() {
        return width;
    }
    public double getHeight() {
        return height;
    }

}
