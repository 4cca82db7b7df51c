/*
 * Draws a thin horizontal bar, centered vertically and filled from the left by the fraction set
 * through the "progress" script property; setting it repaints the view. The frame is drawn first,
 * then the fill, a lighter inner strip and a highlight line, and finally the frame again over
 * them.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.platform.Graphics;

/**
 * View that displays the progress of an ongoing
 * operation.
 *
 */
public class ProgressBar extends View2 {

    private double progress = 0.0;
    
    public ProgressBar() {
        super("ProgressBar");
    }

    public static final void registerProgressBar() {
        registerClass("ProgressBar", ProgressBar.class);
        registerParent("View");

        registerLocalProperty("progress");
        
        commitClass();
    }

    @Override
    protected boolean localSet(String name, double value) {
        if ("progress" == name) {
            progress = value;
            repaintView();
            return true;
        }
        return super.localSet(name, value);
    }
    /**
     * @see View2#paintBackground(Graphics)
     */
    @Override
    protected void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);

        graphics.setAntialias(true);

        // draw background frame
        graphics.setBackgroundColor(0xFFFFFFFF);
        graphics.setStyle(2);
        // The track is 1.5 high around the vertical center and inset by 1 at each side.
        graphics.drawRoundRect(1, height / 2 - 0.75, width - 2, 1.5, 0.5, 0.5);
            
        // At zero or below, only the frame is drawn.
        if (progress > 0.0) {
                
            // draw progress frame
            graphics.setForegroundColor(0xFF000000);;
            graphics.setBackgroundColor(0xFF0000FF);
            graphics.setStyle(3);
            // The fill scales the track width: width 102 with progress 0.5 gives a fill 50 wide.
            graphics.drawRoundRect(1, height / 2 -0.75, (width - 2) * progress, 1.5, 0.5, 0.5);
                
            // draw progress indication
            graphics.setStyle(2);
            graphics.setBackgroundColor(0xFF5050FF);
            graphics.drawRoundRect(1 + 0.5, height / 2 -0.5, (width - 2) * progress - 2 * 0.5, 1, 0.5, 0.5);

            graphics.setForegroundColor(0xFF7070FF);
            graphics.drawLine(1 + 2*0.5, height / 2, (width - 2) * progress - 4 * 0.5 + 2, height / 2);


            // redraw frame
            graphics.setStyle(1);
            // Drawn last so the outline sits over the edges of the fill.
            graphics.drawRoundRect(1, height / 2 - 0.75, width - 2, 1.5, 0.5, 0.5);
        }
        
    }

}
