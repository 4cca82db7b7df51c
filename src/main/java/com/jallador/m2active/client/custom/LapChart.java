/*
 * Draws a lap chart view: driver names in a left column, a lap-number header, and one stepped line
 * per driver tracing its position across laps, ending in a dot. The script calls registered in the
 * static block feed DriverInfo records into a hashtable keyed by driver id. paintBackground
 * derives the whole layout from the font, rebuilds the row order from lap 0 positions on the first
 * paint after a new driver or a clear, and caches lapColumnWidth and lapStep for hit-testing.
 * handleInput moves topIndex, the highlighted row drawn last in white, from button presses, clicks
 * and drags, and animateScroll eases the scrollPos property so that row sits centred.
 */
package com.jallador.m2active.client.custom;

import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.controls.Screen;
import com.jallador.m2active.client.controls.View2;
import com.jallador.m2active.client.platform.DisplayInfo;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledDoublePair;
import com.jallador.m2active.client.pool.PooledFlags;

import java.util.Enumeration;
import java.util.Hashtable;

public class LapChart extends View2 {
    /**
     * Number of lap columns; 0 is replaced by 56 and stored on the next paint.
     */
    private int maxLaps;

    /**
     * Driver ids indexed by row; null means the next paint must rebuild it.
     */
    private Double[] driverOrder;
    /**
     * Row of the highlighted driver; input handling never sets it below 0.
     */
    private int topIndex = 0;
    /**
     * Added to every row's y; once clamped it is 0 or negative, and it is exposed as the
     * animatable scrollPos property.
     */
    private double scrollOffset = 0;

    /**
     * Both are recomputed on each loaded-font paint: rows times line height, and the height below
     * the header.
     */
    private double contentHeight = 0;
    private double viewHeight = 0;

    // used to compute drag amount
    private double dragStartY = 0;

    // accumulated drag not yet applied to the top index
    private double dragOffset = 0;

    // set while dragging so the following release is not handled as a click
    private boolean dragging = false;

    /**
     * Kept from the last paint so clicks can map x to the legend column or to a lap.
     */
    private double lapColumnWidth = 0;
    private double lapStep = 0;

    /**
     * DriverInfo records keyed by their Double driver id.
     */
    private Hashtable drivers = new Hashtable();

    /**
     * Replaced on each paint by a white-coloured instance derived from itself.
     */
    private Font font;

    static {
        // Registers the class name, its parent, the scrollPos property and three script methods,
        // with commitClass following all of them.
        registerClass("LapChart", LapChart.class);
        registerParent("View");
        registerLocalAnimatableProperty("scrollPos");

        registerMethod("setMaximumLaps", new SetMaximumLaps());
        registerMethod("setDriverPosition", new SetDriverPosition());
        registerMethod("clear", new Clear());

        commitClass();
    }

    public LapChart() {
        super("LapChart");
        this.focusable = true;
        this.font = FontManager.getInstance().getDefaultFont();
    }

    @Override
    protected Object localGet(String propertyName) {
        // Identity comparison, so this matches only when the caller passes the same String
        // instance as the literal, such as an interned constant.
        if ("scrollPos" == propertyName) {
            return new Double(scrollOffset);
        } else {
            return super.localGet(propertyName);
        }
    }

    @Override
    protected boolean localSet(String propertyName, double propertyValue) {
        if ("scrollPos" == propertyName) {
            this.scrollOffset = propertyValue;
            return true;
        } else {
            return super.localSet(propertyName, propertyValue);
        }
    }

    public void setMaxLaps(int maxLaps) {
        this.maxLaps = maxLaps;
    }

    /**
     * The colour is only used when an id is first seen, while the name is refreshed on every call;
     * the position is 1-based here.
     */
    public void setDriverInfo(Double driverId, String name, int color, int position, int lap) {
        DriverInfo dInfo;
        if (!drivers.containsKey(driverId)) {
            dInfo = new DriverInfo(driverId, name, color);
            // a new driver invalidates the cached order
            driverOrder = null;
        } else {
            dInfo = (DriverInfo) drivers.get(driverId);
        }

        dInfo.name = name;
        dInfo.setPosition(lap, position);
        drivers.put(driverId, dInfo);
    }

    protected double clampScroll(double currentValue) {
        double value = currentValue;
        if (contentHeight < viewHeight) {
            value = 0;
        } else {
            if (font.hasFinishedLoading()) {
                double lineHeight = font.getFontHeight();
                // clamp value for scroll
                if (value > 0) {
                    value = 0;
                }
                value = value < -(contentHeight - viewHeight + lineHeight / 2) ?
                        -(lineHeight / 2 + (contentHeight - viewHeight)) : value;
            }
        }
        return value;
    }

    protected void animateScroll() {
        if (font.hasFinishedLoading()) {
            double lineHeight = font.getFontHeight();
            if (contentHeight > viewHeight) {
                // center the top line in the view
                double animateTo = -topIndex * lineHeight + viewHeight / 2 - lineHeight / 2;
                animateTo = clampScroll(animateTo);
                AnimatorModule.getInstance().setAnimationDuration(300);
                AnimatorModule.getInstance().queueAnimation(this, "scrollPos", new Double(animateTo));
                AnimatorModule.getInstance().commitAnimations();
            }
        }
    }

    @Override
    protected void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);

        graphics.setAntialias(true);
        font = font.deriveColoredInstance(0xFFFFFFFF);
        if (font.hasFinishedLoading()) {

            double legendWidth = font.stringWidth("WWW");
            double padding = font.stringWidth("W") / 2.0;
            double lineHeight = font.getFontHeight();

            // header height
            double hHeight = 1.5 * lineHeight;
            double pointsWidth = lineHeight * 2;
            // The lap area is the width left after the legend column and a points strip two lines
            // wide on the right.
            double lapsWidth = width - legendWidth - pointsWidth;
            double lapsHeight = height - lineHeight;


            // A zero lap count would divide by zero in lapStep below.
            if(maxLaps == 0){
                maxLaps = 56;
            }
            // Lap k sits at x = legendWidth + k * lapStep.
            double lapStep = lapsWidth / maxLaps;
            lapColumnWidth = legendWidth;
            this.lapStep = lapStep;

            contentHeight = drivers.size() * lineHeight;
            viewHeight = height - hHeight;

            graphics.setFont(font);
            graphics.drawString("Lap", 0, 0, legendWidth - padding, hHeight, 10);

            // Counts how many double-width "88" labels fit; labels step maxLaps / labelCount laps
            // apart and the last is forced to maxLaps. Example: lap area 400, "88" width 20, 50
            // laps gives labels 0, 5, ... 45 and then 50. With labelCount 0, only maxLaps is
            // drawn.
            double marks = lapsWidth / font.stringWidth("88") / 2.0;
            int labelCount = (int) marks;

            double labelIncr = 0;
            for (int k = 0; k < labelCount + 1; k++) {
                int valueToWrite = (int)labelIncr;
                if(k == labelCount) {
                    valueToWrite = maxLaps;
                }
                String value = String.valueOf(valueToWrite);
                // Centres each label on its lap's x.
                double position = legendWidth + valueToWrite * lapStep - font.stringWidth(value) / 2.0;
                graphics.drawString(value, position, 0, this.width, hHeight, 6);
                labelIncr += maxLaps / (double)labelCount;
            }
            // Everything after the header is clipped below it, so scrolled rows cannot draw over
            // the header.
            graphics.reduceClip(0, hHeight, this.width, this.height - hHeight);

            // The order comes from lap 0 only: each driver's zero-based lap-0 position is its
            // index. A position outside 1..driver count is left out, and a slot that no driver
            // fills (a missing or shared position) stays null and is skipped when drawing.
            if (driverOrder == null) {
                driverOrder = new Double[drivers.size()];
                for (Enumeration e = drivers.keys(); e.hasMoreElements();) {
                    int position = -1;
                    Double driverId = (Double) e.nextElement();
                    DriverInfo dInfo = (DriverInfo) drivers.get(driverId);
                    if (dInfo != null) {
                        position = dInfo.getPosition(0);
                    }

                    if (position >= 0 && position < driverOrder.length) {
                        // position are 0-based. If change this change initial value
                        driverOrder[position] = dInfo.driverId;
                    }
                }
            }

            // Each name goes at row i shifted by scrollOffset, and empty slots are skipped.
            for (int i = 0; i < driverOrder.length; i++) {
                Double driverId = driverOrder[i];
                if (driverId == null) {
                    continue;
                }

                DriverInfo dInfo = (DriverInfo) drivers.get(driverId);
                graphics.drawString(dInfo.name,0,i*lineHeight+hHeight+scrollOffset, legendWidth-padding,this.height, 24);
            }

            graphics.setStyle(2);
            graphics.setBackgroundColor(0xFF19321A);
            // A ten-row shaded block starts at the first row behind the laps; it is drawn only
            // while its bottom is still below the header line.
            if(10*lineHeight+scrollOffset>0) {
                graphics.drawRect(legendWidth, hHeight+scrollOffset,this.width - legendWidth,10*lineHeight);
            }
            double pointsLength = font.stringWidth("POINTS");
            // The y offset uses the string's width rather than its height, placing the text around
            // the middle of the ten-row block in the points strip.
            graphics.drawString("POINTS", this.width-pointsWidth+lineHeight/2  , scrollOffset+((10*lineHeight-pointsLength)/2)+hHeight + pointsLength, this.width, this.height, 8212);
            // lineHeight is passed twice, as both the row pitch and the half-line centring value.
            drawConnectors(graphics, driverOrder, topIndex, lapStep, lineHeight, legendWidth, hHeight, lineHeight);
        } else {
            // Until the font has loaded, the view is filled red and no layout is computed, so the
            // click mapping keeps the previous lapStep and lapColumnWidth.
            graphics.setBackgroundColor(0xFFFF0000);
            graphics.drawRect(0, 0, width, height);
        }
    }

    /**
     * Loops one past the row count: index topIndex is skipped in place and handled as the extra
     * last pass, so the highlighted driver's thicker white line and larger dot paint over the
     * others. The loop bound reads the field, while lookups use the parameter; paintBackground
     * passes the same array.
     */
    private final void drawConnectors(Graphics graphics, Double[] driverOrder, int topIndex, double lapStep, double rowHeight, double textWidth, double hHeight, double lineHeight) {
        DisplayInfo displayInfo = Platform.getInstance().getScreen();

        for (int i = 0; i < this.driverOrder.length +1; i++) {
            // the top driver is skipped here and drawn last, over the others
            if(i==topIndex){
                continue;
            }
            int row = i;
            boolean pickTop = false;
            if (i == this.driverOrder.length) {
                row = topIndex;
                pickTop = true;
            }
            Double driverId = driverOrder[row];
            if (driverId == null) {
                continue;
            }
            DriverInfo dInfo = (DriverInfo) drivers.get(driverId);

            int lapCount = dInfo.getLapCount();

            int incolor = 0xFF000000 | dInfo.color;
            if (pickTop == false) {
                graphics.setLineWidth(0);
            } else {
                // Three units divided by the screen scale factor give the highlighted line its
                // width.
                graphics.setLineWidth(3 / displayInfo.getScaleFactor());
                incolor = 0xFFFFFFFF;
            }

            graphics.setForegroundColor(incolor);

            int lastRow = dInfo.getPosition(0);
            double y;
            // A row's centre y is row * rowHeight + header height + half a line + scroll; the line
            // starts at lap 0's row.
            double startY = y = lastRow * rowHeight + hHeight + lineHeight / 2 + scrollOffset;
            double x = textWidth;
            double lastLineY = startY;
            double lastLineX = textWidth;

            // Draws a stepped line. While the position holds, x advances without drawing; on a
            // change it draws the flat run from the last change point to the previous lap, then a
            // slanted segment to this lap's point. Example: 0-based positions 2, 2, 1 with lapStep
            // 10 give a flat run from x 0 to 10 on row 2, then a segment from 10 to 20 up to row
            // 1. Each end x is extended by one physical pixel, 1 divided by the scale factor.
            for (int k = 0; k < lapCount; k++) {
                int value = dInfo.getPosition(k);
                double bx = k * lapStep + textWidth;
                double by = value * rowHeight + hHeight + lineHeight / 2 + scrollOffset;
                if (lastRow != value) {
                    //horizontal line since the last change
                    graphics.drawLine(Screen.roundToPixel(lastLineX), Screen.roundToPixel(lastLineY),
                            Screen.roundToPixel(x) + 1.0 / displayInfo.getScaleFactor(),
                            Screen.roundToPixel(y));

                    //vertical line
                    graphics.drawLine(Screen.roundToPixel(x), Screen.roundToPixel(y),
                            Screen.roundToPixel(bx) + 1.0 / displayInfo.getScaleFactor(),
                            Screen.roundToPixel(by));

                    lastRow = value;
                    lastLineY = by;
                    lastLineX = bx;
                }
                y = by;
                x = bx;

            }

            // Finishes the flat run after the last change up to the final lap, if any distance
            // remains.
            if(lastLineX != x || lastLineY != y){
            graphics.drawLine(Screen.roundToPixel(lastLineX), Screen.roundToPixel(lastLineY),
                    Screen.roundToPixel(x) + 1.0 / displayInfo.getScaleFactor(), Screen.roundToPixel(y));
            }


            // The value is used as the dot's width and height: 0.6 of a line for the highlighted
            // driver and 0.4 for the others, centred on the last lap's point.
            double radius = 0;
            // front diameter
            if (pickTop == true) {
                radius = Screen.floorToPixel(((double)6) / 10 * lineHeight);
            } else {
                radius = Screen.floorToPixel(((double)4) / 10 * lineHeight);
            }

            graphics.setBackgroundColor(0xFF000000);
            graphics.setForegroundColor((0xFF000000 | incolor));
            graphics.setStyle(3);
            graphics.drawArc(x - radius / 2, y - radius / 2, radius, radius, 0, 360);
        }
    }

    /**
     * PooledFlags buttons step the highlight. PoolPoint index 0 starts a gesture, 2 moves it and 1
     * ends it as a click or drag. Any PooledDoublePair only re-runs animateScroll and is not
     * marked in use.
     */
    @Override
    public void handleInput(PoolItem generalItem) {

        if (generalItem instanceof PooledFlags) {
            // set state when button is pressed
            PooledFlags buttonEvent = (PooledFlags) generalItem;
            // isDown moves the highlight to the next row, bounded by the last row; a button event
            // is marked in use only when the index changes.
            if (buttonEvent.isDown() && topIndex < drivers.size() - 1) {
                topIndex++;
                animateScroll();
                repaintView();
                buttonEvent.markInUse();
            }

            if (buttonEvent.isUp() && topIndex > 0) {
                topIndex--;
                animateScroll();
                repaintView();
                buttonEvent.markInUse();
            }
        }

        if (generalItem instanceof PoolPoint) {
            PoolPoint mouseEvent = (PoolPoint) generalItem;
            switch (mouseEvent.getIndex()) {
                case 0:
                    dragging = false;
                    dragOffset = 0;
                    dragStartY = mouseEvent.getY();
                    generalItem.markInUse();
                    break;
                case 1:
                    if (!dragging) {
                        // process click only if no previous drag existed
                        double x = mouseEvent.getX();
                        double y = mouseEvent.getY();
                        if (x < lapColumnWidth) {
                            double lineHeight = font.getFontHeight();
                            // var = (screen - scroll -hheight) / lineheight
                            int row = (int) ((y - scrollOffset - 1.5 * lineHeight) / lineHeight);
                            // ignore clicks outside the driver rows
                            if (row >= 0 && row < drivers.size()) {
                                topIndex = row;
                            }
                        } else {
                            // In the lap area, the clicked row is read as a position at the
                            // clicked lap. The first driver found in hashtable order with that
                            // position is located in driverOrder, and its row becomes topIndex.
                            double lineHeight = font.getFontHeight();
                            int positionClicked = (int) ((y - scrollOffset - 1.5 * lineHeight) / lineHeight);
                            int lapClicked = (int) ((x - lapColumnWidth) / lapStep);

                            Double driverAtLap = null;
                            //compute which driver at clicked position in current lap
                            for (Enumeration e = drivers.keys(); e.hasMoreElements() && driverAtLap == null;) {
                                Double driverId = (Double) e.nextElement();
                                DriverInfo dInfo = (DriverInfo) drivers.get(driverId);

                                if (dInfo.getPosition(lapClicked) == positionClicked) {
                                    driverAtLap = driverId;
                                }
                            }
                            // order may not be initialized
                            if (driverAtLap != null && driverOrder != null) {

                                // now get driver position in sorted order
                                boolean over = false;
                                for (int k = 0; k < driverOrder.length && over == false; k++) {
                                    if (driverAtLap.equals(driverOrder[k])) {
                                        topIndex = k;
                                        over = true;
                                    }
                                }
                            }
                        }
                    }
                    // Every release re-centres the top row, including after a drag, and repaints
                    // the highlight, which animateScroll leaves alone when all rows fit.
                    dragging = false;
                    animateScroll();
                    repaintView();
                    generalItem.markInUse();
                    break;
                case 2:
                    double delta = mouseEvent.getY() - dragStartY;
                    if (delta != 0) {
                        // we started dragging
                        dragging = true;
                        double lineHeight = font.getFontHeight();
                        dragOffset += delta;
                        // we compute how much we need to adjust the topindex
                        int deltaS = 0;
                        while (dragOffset > lineHeight) {
                            dragOffset -= lineHeight;
                            deltaS--;
                        }
                        while (dragOffset < -lineHeight) {
                            // Subtracting a negative line height adds a line back. Each whole line
                            // dragged moves topIndex one row against the drag direction, and the
                            // remainder stays in dragOffset for later moves.
                            dragOffset -= -lineHeight;
                            deltaS++;
                        }

                        // set scrollindex only if within bounds
                        int newIndex = topIndex;
                        // The new index is bounded to 0 to size - 1; with no drivers the upper
                        // branch gives -1, which Math.max lifts to 0.
                        if (newIndex + deltaS < 0) {
                            deltaS = -newIndex;
                            newIndex += deltaS;
                        } else if (newIndex + deltaS >= drivers.size()) {
                            deltaS = drivers.size() - 1 - newIndex;
                            newIndex += deltaS;
                        } else {
                            newIndex += deltaS;
                        }
                        topIndex = Math.max(0, newIndex);

                        //do not scroll outside of bounds
                        scrollOffset += delta;
                        scrollOffset = clampScroll(scrollOffset);
                        dragStartY = mouseEvent.getY();

                        repaintView();
                    }
                    // mark scrollevent as used
                    generalItem.markInUse();
                    break;
                default:
                    break;
            }
        }

        if (generalItem instanceof PooledDoublePair) {
            animateScroll();
        }
    }

    /**
     * Script call clear(): argCount includes the instance, so 1 means no script arguments. It
     * resets order, highlight and scroll, sets scrollPos to 0 through a zero-duration animation as
     * well as the field, then empties drivers.
     */
    private final static class Clear implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h args, int argCount) {
            LapChart lapchart = (LapChart)args.a(0);        // instance  pointer
            if (argCount == 1) {
                lapchart.driverOrder = null; //positions order
                lapchart.topIndex = 0; // top line index
                lapchart.scrollOffset = 0; // scroll variable
                AnimatorModule.getInstance().setAnimationDuration(0);
                AnimatorModule.getInstance().queueAnimation(lapchart, "scrollPos", new Double(0));
                AnimatorModule.getInstance().commitAnimations();
                lapchart.drivers.clear();
                lapchart.repaintView();
                return 0;
            } else {
                throw new RuntimeException("Incorrect number of arguments, expecting 0 arguments");
            }
        }
    }

    /**
     * Script call setMaximumLaps(maxLaps): the lap count arrives as a Double and intValue
     * truncates it.
     */
    private final static class SetMaximumLaps implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h args, int argCount) {

            LapChart lapchart = (LapChart)args.a(0);        // instance  pointer
            if (argCount == 2) {
                int maxLaps = ((Double)(args.a(1))).intValue();
                lapchart.setMaxLaps(maxLaps);                   // call it
                lapchart.repaintView();
                return 0;
            } else {
                throw new RuntimeException("Incorrect number of arguments, " +
                    "expecting 1 arguments: maxLaps");
            }
        }
    }

    /**
     * Script call with the instance plus id, name, colour, position and lap; the numeric values
     * arrive as Double and are truncated.
     */
    private final static class SetDriverPosition implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h args, int argCount) {
            LapChart lapchart = (LapChart)args.a(0); // instance  pointer
            if (argCount == 6) {
                Double driverId = (Double)(args.a(1));
                String name = (String)(args.a(2));
                int color = ((Double)(args.a(3))).intValue();
                // The position may be a Double or a numeric String, and parseInt throws on other
                // text. Any other type leaves it at 0, which is stored as -1; at lap 0 that leaves
                // the driver out of the row order.
                Object positionTemp = args.a(4);
                int position = 0;
                
                if (positionTemp instanceof Double){
                    position =((Double) positionTemp).intValue();
                }           
                else if (positionTemp instanceof String){
                    position = Integer.parseInt((String) positionTemp);
                }
                
                int lap = ((Double)(args.a(5))).intValue();
                lapchart.setDriverInfo(driverId, name, color, position, lap);
                lapchart.repaintView();

                return 0;
            } else {
                throw new RuntimeException("Incorrect number of arguments, expecting 5 arguments: id,driver, line color, position, lap");
            }
        }
    }
}
