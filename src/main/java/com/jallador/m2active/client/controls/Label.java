/*
 * Displays a text string in a view by laying it out once into a cached block with the current
 * font, then drawing that block while painting. Setters and script property writes such as
 * setText, setFont, align, valign, fontColor, truncate and singleLine clear the cache through
 * invalidateTextBlock, which also requests a new layout and a repaint. layout rebuilds the block
 * from alignment flags. When resizeToContent is set, it writes the measured size back into
 * preferredHeight or preferredWidth. paintBackground only draws the block that layout left behind,
 * so text appears only after a layout pass with a loaded font and a positive inner width.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.runtime.FontManager;

import a.a.a.a.h;
import a.a.a.a.i;

public class Label extends View2 {

    /**
     * Registers the script class name, its parent, the setFont script method and the local
     * properties. commitClass runs last, after every registration.
     */
    public static final void register() {
        registerClass("Label", Label.class);
        registerParent("View");
        registerMethod("setFont", new SetFontFunction());
        registerLocalProperty("text");
        registerLocalProperty("align");
        registerLocalProperty("valign");
        registerLocalProperty("fontColor");
        registerLocalProperty("resizeHeight");
        registerLocalProperty("truncate");
        registerLocalProperty("singleLine");
        commitClass();
    }

    String text = null;
    /**
     * layout recognises 'l', 'r' and 'c' here, and treats any other character like 'c'.
     */
    public char align = 'l';
    /**
     * 'c', 't' and 'b' are the recognised vertical settings. Any other character adds no vertical
     * flag in layout.
     */
    public char valign = 'c';
    /**
     * Cached result of font.layoutText. Null means it must be rebuilt on the next layout.
     */
    private Object layoutBlock = null;
    double lastWidth = 0.0d;
    double lastHeight = 0.0d;
    /**
     * Zero means no color override: setFont keeps the loaded font's color while this is 0.
     */
    int fontColor = 0;
    public boolean resizeHeight = true;
    public boolean truncate = false;
    public boolean singleLine = false;
    private Font font =
            FontManager.getInstance().getDefaultFont();

    public Label() {
        super("Label");
    }

    protected void paintBackground(Graphics g) {
        g.setFont(font);
        super.paintBackground(g);
        double offsetY = paddingTop;
        if (layoutBlock != null) {
            if (resizeToContent && resizeHeight) {
                double layoutBlockHeight = font.getLayedoutHeight(layoutBlock);
                double heightToUse = height - (paddingTop + paddingBottom);
                // Vertical alignment is applied here by shifting the draw offset. This happens
                // only when the label sizes its own height and the block height differs from both
                // the inner height and preferredHeight. Example: height 50, padding 5 and 5 and
                // block height 20 give offsetY 5 + 10 = 15 for 'c', and 5 + 20 = 25 for 'b'.
                if (0 != layoutBlockHeight &&
                    heightToUse != layoutBlockHeight &&
                    layoutBlockHeight != preferredHeight) {
                    if ('c' == valign) {
                        offsetY += (heightToUse - layoutBlockHeight) / 2.0d;
                    }
                    else if ('b' == valign) {
                        offsetY += (heightToUse - layoutBlockHeight);
                    }
                }
            }
            g.drawTextBlock(layoutBlock,
                            Screen.roundToPixel(paddingLeft),
                            Screen.roundToPixel(offsetY));
        }
    }
    
    public void setFont(String fontFamily,
                        String fontName,
                        double size,
                        Boolean cache,
                        boolean bold) {
        font =
                FontManager.getInstance().loadFont(fontFamily,
                                                   fontName,
                                                   size,
                                                   cache,
                                                   bold);
        // The stored color is applied to the newly loaded font. A color of 0 is not applied.
        if (0 != fontColor) {
            font = font.deriveColoredInstance(fontColor);
        }
        invalidateTextBlock();
    }

    /**
     * Only repaints: the cached text block is kept, unlike the fontColor property write, which
     * also invalidates it. If font is null, the color is only stored, and a later setFont applies
     * it when it is non-zero.
     */
    public void setFontColor(int newColor) {
        fontColor = newColor;
        if (font != null) {
            font = font.deriveColoredInstance(newColor);
            repaintView();
        }
    }

    public void setText(String s) {
        text = s;
        invalidateTextBlock();
    }

    // Create a new text block and resize to the content when needed
    public void layout() {
        super.layout();
        if (width != lastWidth || height != lastHeight) {
            layoutBlock = null;
        }
        if (text != null && font != null) {
            double heightToUse = height - (paddingTop + paddingBottom);
            // Alignment is a bit mask passed to font.layoutText. One horizontal flag and at most
            // one vertical flag are ORed in, plus the optional truncate and single-line flags.
            int alignment = 0;
            double layoutOffsetY = 0.0d;
            // When the label grows in width to fit its text, the horizontal flag is forced to the
            // one used for 'l', whatever align holds.
            if (resizeToContent && !resizeHeight) {
                alignment = alignment | 4;
            }
            else if ('r' == align) {
                alignment = alignment | 8;
            }
            else if ('l' == align) {
                alignment = alignment | 4;
            }
            else if ('c' == align) {
                alignment = alignment | 1;
            }
            else {
                alignment = alignment | 1;
            }
            // When the label grows in height to fit its text, the height limit is lifted to
            // Double.MAX_VALUE and the vertical flag matches 't'. paintBackground then applies
            // valign itself.
            if (resizeToContent && resizeHeight) {
                heightToUse = Double.MAX_VALUE;
                alignment = alignment | 0x10;
            }
            else if ('c' == valign) {
                alignment = alignment | 2;
            }
            else if ('t' == valign) {
                alignment = alignment | 0x10;
            }
            else if ('b' == valign) {
                alignment = alignment | 0x20;
                // For bottom alignment, if the font's baseline exceeds its height, the difference
                // is subtracted from the layout height passed below.
                if (font.getFontHeight() < font.getBaseline()) {
                    layoutOffsetY = font.getBaseline() - font.getFontHeight();
                }
            }
            if (truncate) {
                alignment = alignment | 0x80;
            }
            if (singleLine) {
                alignment = alignment | 0x100;
            }
            // An existing block is reused; only invalidateTextBlock or a size change forces a new
            // layout.
            if (layoutBlock == null) {
                layoutBlock = layoutText(text,
                                         width - (paddingLeft + paddingRight),
                                         heightToUse - layoutOffsetY,
                                         alignment);
            }
            // Growing in width needs no block: at zero inner width there is none yet.
            if (resizeToContent &&
                (layoutBlock != null || !resizeHeight)) {
                // preferredHeight changes only when the measured height differs from it. This
                // stops invalidateLayout from triggering new layouts once the size has settled.
                if (resizeHeight) {
                    double newHeight = font.getLayedoutHeight(layoutBlock);
                    newHeight += paddingTop + paddingBottom;
                    if (0 != newHeight && newHeight != preferredHeight) {
                        preferredHeight = newHeight;
                        invalidateLayout();
                    }
                }
                else {
                    // Example with inverseScale 0.5: a text width of 40.3 plus padding 4 is 44.3,
                    // which rounds to 44.5 and becomes 45.0 after the extra pixel.
                    double newWidth = font.stringWidth(text);
                    newWidth += paddingLeft + paddingRight;
                    newWidth = Screen.roundToPixel(newWidth);
                    // Add one pixel to the rounded width
                    newWidth += Screen.inverseScale;
                    if (0 != newWidth && newWidth != preferredWidth) {
                        preferredWidth = newWidth;
                        invalidateLayout();
                    }
                }
            }
        }
    }

    /**
     * Clears the cached block, requests a layout so the block is rebuilt, and requests a repaint
     * so it is shown.
     */
    private void invalidateTextBlock() {
        layoutBlock = null;
        invalidateLayout();
        repaintView();
    }

    private Object layoutText(String s,
                              double w,
                              double h,
                              int alignment) {
        // Returning null leaves layoutBlock empty, so the next layout tries again once the font
        // has loaded and the inner width is positive.
        if (font == null || !font.hasFinishedLoading() ||
                w <= 0) {
            return null;
        }
        return font.layoutText(s, w, h, alignment);
    }

    protected boolean localSet(String member, String s) {
        boolean match = false;

        // Members are compared by reference, so the name passed in must be the same String
        // instance as the literal, as interned strings are.
        if ("text" == member) {
            setText(s);
            match = true;
        }
        else if ("align" == member) {
            // Only the first character is stored, so "right" gives 'r'. An empty string throws
            // StringIndexOutOfBoundsException.
            align = s.charAt(0);
            invalidateTextBlock();
            match = true;
        }
        else if ("valign" == member) {
            valign = s.charAt(0);
            invalidateTextBlock();
            match = true;
        }
        else if ("width" == member) {
            invalidateTextBlock();
            match = true;
        }
        else {
            match = super.localSet(member, s);
        }

        return match;
    }

    protected boolean localSet(String member, double d) {
        boolean match = false;

        if ("fontColor" == member) {
            // The double is truncated to an int color. Unlike setFontColor, this write also
            // invalidates the text block.
            fontColor = (int)d;
            if (font != null) {
                font = font.deriveColoredInstance((int)d);
            }
            invalidateTextBlock();
            match = true;
        }
        else {
            match = super.localSet(member, d);
        }

        return match;
    }

    protected boolean localSet(String member, boolean b) {
        boolean match = false;

        // Changing resizeHeight does not invalidate the block, so it takes effect only on the next
        // layout that something else triggers.
        if ("resizeHeight" == member) {
            resizeHeight = b;
            match = true;
        }
        else if ("truncate" == member) {
            // truncate and singleLine invalidate the block only when the value actually changes.
            boolean oldValue = truncate;
            truncate = b;
            if (truncate != oldValue) {
                invalidateTextBlock();
            }
            match = true;
        }
        else if ("singleLine" == member) {
            boolean oldValue = singleLine;
            singleLine = b;
            if (singleLine != oldValue) {
                invalidateTextBlock();
            }
            match = true;
        }
        else {
            match = super.localSet(member, b);
        }

        return match;
    }

    protected Object localGet(String member) {
        Object result = null;

        if ("text" == member) {
            result = text;
        }
        else {
            result = super.localGet(member);
        }

        return result;
    }

    private final static class SetFontFunction implements i {
        public int a(h args, int argCount) {
            Label lbl = (Label)args.a(0);
            // Six arguments are needed: the label, then font family, font name, size, the cache
            // flag and the bold flag. Argument 5 must be a non-null Boolean.
            if (argCount < 6) {
                throw new RuntimeException("Incorrect number of arguments, expecting 5 arguments: " +
                    "destination, fontname, size, cache, bold");
            }
            // Arguments 1 and 2 must be Strings and argument 3 a Double. Other types fail the
            // casts with ClassCastException.
            lbl.setFont((String)args.a(1),
                        (String)args.a(2),
                        ((Double)args.a(3)).doubleValue(),
                        (Boolean)args.a(4),
                        ((Boolean)args.a(5)).booleanValue());
            return 0;
        }
    }

}
