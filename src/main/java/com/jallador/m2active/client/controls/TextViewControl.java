package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FocusManager;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.TaskScheduler;

/**
 * This control enables you to display a string of multi-line text. The string
 * can be longer than the view bounds, so TextView can scroll the text for the
 * user. Once you have a handle to the TextView object, you can set text by
 * setting the <code>text</code> property. <br />
 * <b>properties & methods</b>:
 * <ul>
 * <li><code>text (String)</code> - Sets the text of the TextView.</li>
 * <li><code>align (String)</code> - Sets the horizontal alignment of the
 * text.</li>
 * <li><code>editable (Boolean)</code> - turns the edit mode for this TextView
 * on or off.</li>
 * <li><code>fontColor (Integer)</code> - sets the color of the text of the
 * TextView.</li>
 * <li><code>capitalization (integer)</code> - sets the capitalization value
 * of the keyboard.</li>
 * <li><code>placeHolder (String)</code> - sets the placeholder string.</li>
 * <li><code>setFont (String location, String name, Double size, Boolean cache, Boolean bold)</code>
 * - Sets the font used to render the text in the TextViewControl.</li>
 * <li><code>showKeyboard ()</code> - Shows the virtual keyboard.</li>
 * <li><code>hideKeyboard ()</code> - Hides the virtual keyboard.</li>
 * </ul>
 */
public class TextViewControl extends Control implements Runnable {
    /**
     * Register the class header.
     */
    public static final void register() {
        // The class is named and given its parent before methods, properties and constants are
        // attached; commitClass at the end adds it to the interpreter.
        registerClass("TextView", TextViewControl.class);

        registerParent("Control");

        // Define <setFont> method of class "TextView"
        registerMethod("setFont", new SetFontMethod());
        registerMethod("hideKeyboard", new HideKeyboardMethod());
        registerMethod("showKeyboard", new ShowKeyboardMethod());

        // Define <text> property of class "TextView"
        registerLocalProperty("text");
        registerLocalProperty("align");
        registerLocalProperty("editable");
        registerLocalProperty("fontColor");
        registerLocalProperty("capitalization");
        registerLocalProperty("placeHolder");

        // These values match capitalizationMode: 1 capitalizes one character while shiftPending is
        // 1, and 2 capitalizes every typed character.
        registerConstant("TEXT_CAPITALIZATION_NONE", new Double(0.0));
        registerConstant("TEXT_CAPITALIZATION_FIRST", new Double(1.0));
        registerConstant("TEXT_CAPITALIZATION_ALL", new Double(2.0));

        // Add class to interpreter
        commitClass();
    }

    // Text to be drawn into this TextViewControl object
    String text = null;

    // object describing the text's layout
    private Object layoutText;

    /**
     * Horizontal alignment of the text in the TextView.
     */
    char align = 'l';

    /**
     * Vertical alignment of the text in the TextView.
     */
    char valign = 'l';

    /**
     * Unused variable
     */
    double anchorX = 0;

    /**
     * Unused variable
     */
    double anchorY = 0;

    /**
     * color of the text within this TextViewControl
     */
    private int fontColorValue;
    // Value of the text cursor used for editing
    int cursor = 0;

    // Position of the cursor in the text
    TextOffset cursorOffset = new TextOffset(0.0, 0.0);

    /**
     * Vertical scroll offset of the text laid out within the TextView.
     */
    double scrollOffset = 0;

    // flag indicating if the control is in the process of receiving a composed
    // character
    private boolean composing = false;

    /**
     * flag to indicate if the TextViewControl accepts keyboard input.<br />
     * Note: - if set to true - the text can be edited by the keyboard - if set
     * to false - the text cannot be edited
     */
    private boolean editable = true;

    // Flag indicating if the Control has been pressed
    private boolean pointerPressed = false;

    // y-coordinate of the last pointer press
    private double pointerY = 0.0;

    /**
     * Current capitalization mode: 0 = none, 1 = first character, 2 = all
     */
    private int capitalizationMode = 0;

    /**
     * place holder text that gets disabled when the text view gets activated
     * (-> shows text)
     */
    private String placeHolder;

    // pending capitalization state of the next character
    private int shiftPending = 0;

    /**
     * edit Text Font
     */
    private Font font = FontManager.getInstance().getDefaultFont();

    /**
     * Being focusable is what lets the view take focus; onFocusGained then registers it with
     * FocusManager and notifies the keyboard.
     */
    public TextViewControl() {
        super("TextView");
        this.focusable = true;
    }

    /**
     * Paints the content of the text view.
     */
    @Override
    protected void paintBackground(Graphics g) {

        // The background is painted first so the text and cursor drawn below end up on top of it.
        super.paintBackground(g);

        // The placeholder replaces null or empty text only while unfocused, so gaining focus shows
        // the empty text with its cursor.
        String dispString = text;
        // get the text to display
        if ((!focused) && placeHolder != null && placeHolder.length() > 0
                && (dispString == null || dispString.length() == 0)) {
            dispString = placeHolder;
        }

        // check if we need to paint the text inside the text view
        if ((dispString != null) && (font != null)) {

            g.setFont(font);

            // default alignment
            int att = 1;

            // Set horizontal text alignment
            if ('r' == align) {
                // align right
                att = 8;
            } else if ('l' == align) {
                // align left
                att = 4;
            }
            // Any align other than 'r' or 'l' keeps the default value 1; the 0x10 bit is added for
            // every alignment.
            att = att | 0x10;

            // Layout and scroll are recomputed only after layoutText was cleared (text, font,
            // align, layout or focus change). Height is unbounded, so all lines are laid out and
            // scrolling is done by shifting the draw position.
            if (layoutText == null) {
                layoutText = g.layoutText(dispString,
                        width - paddingLeft - paddingRight,
                        Double.MAX_VALUE, att);

                // reposition cursor and scrolling offset
                cursorOffset = font.offsetInLayedoutText(layoutText, cursor);

                // check if enough room to render
                double hcheck = height - paddingBottom - paddingTop;
                // Views taller than one line scroll line by line below; shorter views take the
                // else branch, which pins the cursor line to the top.
                if (Screen.roundToPixel(hcheck) > Screen.roundToPixel(font.getFontHeight())) {
                    if (cursorOffset != null) {
                        // While the cursor lies within the first visible height, scrolling is
                        // reset to the top.
                        if (Screen.roundToPixel(cursorOffset.y) < Screen.roundToPixel(hcheck)) {
                            // user is on the first page
                            scrollOffset = 0;
                        }
                    }
                    // ensure cursor is within bounds
                    while (cursorOffset != null && Screen.roundToPixel(scrollOffset + paddingTop + cursorOffset.y +
                            font.getFontHeight()) > Screen.roundToPixel(height - paddingBottom)) {

                        // Each pass scrolls up by one line until the cursor line's bottom fits
                        // above the bottom padding.
                        double origPos = cursorOffset.y;

                        // check the cursor's distance from the bottom
                        double msdist = hcheck - cursorOffset.y - scrollOffset;
                        // A partial line of room below the cursor is added back first, so the
                        // cursor line ends flush with the bottom. With zero padding, hcheck 100,
                        // line height 20, cursor y 90, scroll 0: msdist is 10, scroll becomes 10 -
                        // 20 = -10, and -10 + 90 + 20 = 100 ends the loop.
                        if (Screen.roundToPixel(font.getFontHeight()) > Screen.roundToPixel(msdist) && Screen.roundToPixel(msdist) > 0) {
                            if (origPos + scrollOffset < hcheck && Screen.roundToPixel(hcheck) > Screen.roundToPixel(font.getFontHeight())) {
                                scrollOffset = scrollOffset + msdist;
                            }
                        }

                        // scroll one line
                        scrollOffset = scrollOffset - font.getFontHeight();
                    }
                    // ensure cursor is within bounds
                    while (cursorOffset != null && cursorOffset.y >= 0 &&
                            Screen.roundToPixel(scrollOffset + cursorOffset.y) < 0 &&
                            (Screen.roundToPixel(hcheck) > Screen.roundToPixel(font.getFontHeight()) || Screen.roundToPixel(cursorOffset.y) == 0)) {

                        // Scrolls back down one line at a time while the cursor line sits above
                        // the top edge. In views no taller than a line this runs only for a cursor
                        // on the first line.
                        scrollOffset = scrollOffset + font.getFontHeight();

                        double origPos = cursorOffset.y;
                        double msdist = hcheck - cursorOffset.y - scrollOffset;
                        if (Screen.roundToPixel(font.getFontHeight()) > Screen.roundToPixel(msdist) && Screen.roundToPixel(msdist) > 0) {
                            if (origPos + scrollOffset < hcheck && Screen.roundToPixel(hcheck) > Screen.roundToPixel(font.getFontHeight())) {
                                // The partial-line shift here mirrors the one in the loop above,
                                // in the opposite direction.
                                scrollOffset = scrollOffset - msdist;
                            }
                        }
                    }

                } else {
                    // for low heights
                    while (cursorOffset != null && Screen.roundToPixel(scrollOffset + cursorOffset.y) != 0) {
                        // Sets scrollOffset to minus the cursor's y, so the cursor line starts at
                        // the top; for example y 40 gives scrollOffset -40.
                        double tscr = (scrollOffset + cursorOffset.y);
                        scrollOffset = scrollOffset - tscr;
                    }
                }
            }

            if (layoutText != null) {
                // Saving the state keeps the content clip from applying to anything drawn after
                // popState.
                g.pushState();

                // clip to content area
                g.reduceClip(paddingLeft,
                        paddingTop,
                        width - paddingLeft - paddingRight,
                        height - paddingTop - paddingBottom);

                // A negative scrollOffset moves the text up inside the clipped area.
                g.drawTextBlock(layoutText,
                        paddingLeft,
                        scrollOffset + paddingTop);

                g.popState();
            }


            // check if we need to adjust preferredHeight

            if (this.resizeToContent && layoutText != null) {
                // preferredHeight only ever grows here; a zero measured height is ignored.
                double neededHeight = g.getLayedoutTextHeight(layoutText) + (paddingTop + paddingBottom);
                if (0.0 != neededHeight && neededHeight > preferredHeight) {
                    preferredHeight = neededHeight;
                    invalidateLayout();
                }
            }
        }

        // draw cursor if focused.
        if (editable && focused && cursorOffset != null) {
            // The cursor color is fixed at 0xFF000000 and does not follow fontColorValue.
            g.setForegroundColor(0xFF000000);

            double xc = Screen.roundToPixel(paddingLeft + cursorOffset.x);
            double yc = Screen.roundToPixel(scrollOffset + paddingTop + cursorOffset.y);

            // draw the cursor. in case the x = 0 - we need to move the
            // cursor a bit to the right
            if (0.0 == xc) {
                xc += Screen.inverseScale;
            }

            // The cursor is drawn after popState, outside the content clip, and spans one font
            // height from the top of its line.
            g.drawLine(xc, yc, xc, yc + font.getFontHeight());
        }
    }

    /**
     * Method to set the font of the edit text.
     *
     * @param fontLocation Location of the font
     * @param fontName     Name of the font
     * @param fontSize     Size of the font
     * @param fontCache    whether the font is cached
     * @param fontBold     whether the font is bold
     */
    public void setFont(String fontLocation,
                        String fontName,
                        double fontSize,
                        Boolean fontCache,
                        boolean fontBold) {
        // The newly loaded font has no color applied yet; a stored nonzero color is reapplied
        // below, while a stored value of 0 is not.
        font = FontManager.getInstance().loadFont(fontLocation,
                fontName,
                fontSize,
                fontCache,
                fontBold);

        // check if a color for the font is set
        if (this.fontColorValue != 0) {
            font = font.deriveColoredInstance(fontColorValue);
        }
        // relayout text
        this.layoutText = null;
        // request repaint
        repaintView();
    }

    /**
     * Sets the text data to be rendered when the text view is painted.
     *
     * @param value new value of the text
     */
    public void setText(String value) {
        // The cursor is not changed here; the editing paths in handleInput adjust it after this
        // call.
        this.text = value;
        // lay out and render the text when needed
        this.layoutText = null;
        // request repaint
        repaintView();
    }

    /**
     * Lays out the control and discards the current text layout.
     */
    @Override
    public void layout() {
        super.layout();
        // Clearing the layout makes the next paint rebreak lines for the new width and re-place
        // the cursor.
        this.layoutText = null;
    }

    /**
     * Disposes the TextViewControl and removes it from the focus manager.
     */
    @Override
    public void dispose() {
        super.dispose();
        // remove object
        FocusManager.clearModalView(this);
    }

    /**
     * Override method to signal gained focus to focus manager.
     */
    @Override
    protected void onFocusGained(int arrow) {
        // notify keyboard manager: entering field
        KeyboardManager.getInstance().onEnter();
        // handle implementation
        super.onFocusGained(arrow);
        // add focus
        FocusManager.setModalView(this);

        // request new layout/paint
        this.layoutText = null;
        // Clearing the layout lets the next paint hide the placeholder and scroll to the cursor.
        repaintView();
    }

    /**
     * Override method to signal to focus manager that we lose focus.
     */
    @Override
    protected void onFocusLost(int arrow) {

        // The keyboard is told about leaving the field only while it is still focused, so repeated
        // loss of focus notifies it once.
        if (this.focused) {
            // notify keyboard manager: leaving field
            KeyboardManager.getInstance().onExit();
        }
        // remove composing
        composing = false;
        // handle implementation
        super.onFocusLost(arrow);
        // remove from focus manager
        FocusManager.clearModalView(this);

        // discard text layout
        this.layoutText = null;
        repaintView();
    }

    /**
     * Sets the color for the text.
     *
     * @param fontColor Font color (also known as pen color)
     */
    public void setFontColor(int fontColor) {
        // The color is stored even without a font so that setFont can apply it later.
        this.fontColorValue = fontColor;
        if (this.font != null) {
            this.font = this.font.deriveColoredInstance(fontColor);
            repaintView();
        }
    }

    /**
     * Moves the cursor to the given position.
     *
     * @param px Horizontal position in pixels of the TextView.
     * @param py Vertical position in pixels of the TextView.
     * @return false when no layout text is present
     */
    private boolean moveCursorTo(double px, double py) {
        // check if can move cursor
        if (text == null || layoutText == null) {
            // Returning false leaves the press flag unconsumed.
            return false;
        }
        // move cursor
        int j = 0; // move pointer to cursor
        // Scans from the first character for the first index on the tapped line whose x is at or
        // past px.
        int cursorEnd = text.length();
        TextOffset po = font.offsetInLayedoutText(layoutText, 0);
        if (po == null) {
            return false;
        }
        while (j < cursorEnd) {

            // po.y > py - lineHeight holds for a character whose line top lies less than one line
            // above py.
            if (po.y > py - font.getFontHeight() && po.x >= px) {
                break;
            } else {
                j++;
                po = font.offsetInLayedoutText(layoutText, j);

                // check if exceeding y parameters
                if (po.y > py) {
                    po = font.offsetInLayedoutText(layoutText, j);

                    // back one field
                    j--;
                    break;
                }
            }
        }

        // set last character
        if (j != cursorEnd && j > 0) {
            // Picks the nearer of two neighbours on the same line. For px 50, np.x 42 and po.x 60:
            // dr 8 < de 10, so the earlier index wins.
            TextOffset np = font.offsetInLayedoutText(layoutText, j - 1);
            if (po.y == np.y) {
                // check which character is closer
                double dr = px - np.x;
                double de = po.x - px;
                if (dr < de) {
                    j--;
                }
            }
        }

        cursor = j;
        repaintView();
        return true;
    }

    /**
     * Performs the cursor movement within the TextView.
     *
     * @param direction 4 = left, 8 = right, 1 = up, 2 = down
     * @return false when nothing was done
     */
    private boolean moveCursor(int direction) {

        // check if can move cursor
        if (text == null) {
            return false;
        }
        // Directions: 4 left, 8 right, 1 up, 2 down. Left and right need a current layout,
        // otherwise they return false without moving.
        if (direction == 4) {
            if (cursor > 0) {
                if (layoutText != null) {

                    // decrease cursor
                    cursor--;

                    TextOffset po = font.offsetInLayedoutText(layoutText, cursor);

                    // If the new position is above the top edge, scrolling is set so that line
                    // starts at the top.
                    while (po != null && scrollOffset + po.y < 0) {

                        double tscr = (scrollOffset + po.y);
                        scrollOffset = scrollOffset - tscr;
                    }

                    repaintView();
                    return true;
                }
            }
        } else if (direction == 8) {
            if (layoutText != null) {
                if (cursor < text.length()) {

                    // increase cursor
                    cursor++;

                    TextOffset po = font.offsetInLayedoutText(layoutText, cursor);

                    double hcheck = height - paddingBottom - paddingTop;
                    while (po != null && Screen.roundToPixel(scrollOffset + paddingTop + po.y +
                            font.getFontHeight()) > Screen.roundToPixel(height - paddingBottom)) {

                        double origPos = po.y;

                        // check the cursor's distance from the bottom
                        double msdist = hcheck - po.y - scrollOffset;
                        // Unlike the paint pass, a gap of exactly one line height also gets the
                        // partial-line shift here.
                        if (Screen.roundToPixel(font.getFontHeight()) >= Screen.roundToPixel(msdist) && Screen.roundToPixel(msdist) > 0) {
                            if (origPos + scrollOffset < hcheck) {
                                scrollOffset = scrollOffset + msdist;
                            }
                        }

                        // scroll one line
                        scrollOffset = scrollOffset - font.getFontHeight();
                    }

                    repaintView();
                    return true;
                }
            }
        } else if (direction == 1) {
            // up
            // check if cursor data is available
            if (layoutText != null) {

                TextOffset loPosition = font.offsetInLayedoutText(layoutText, cursor);

                int j = cursor;
                TextOffset po = loPosition;

                // loop: position >0 &&
                //             position has larger/same y co-ord or further x-co-ord
                while (po != null && j > 0 && (po.y >= loPosition.y || po.x > loPosition.x)) {
                    j--;
                    po = font.offsetInLayedoutText(layoutText, j);

                    // check if going one line up
                    if (j > 0 && po.y < loPosition.y) {
                        // check if more than one line up
                        TextOffset newP = font.offsetInLayedoutText(layoutText, j - 1);
                        // The previous character is on an even higher line, so j is the first
                        // character of the line above; stop there.
                        if (newP != null && newP.y < po.y) {
                            break;
                        }
                    }
                }

                // set last character
                if (j != 0 && j < text.length() - 1) {

                    // Chooses between j and j + 1 by distance from cursorOffset.x, the x from the
                    // last paint or refresh.
                    TextOffset np = font.offsetInLayedoutText(layoutText, j + 1);
                    if (np == null || po == null) {
                        // do nothing
                    } else if (po.y == np.y) {
                        // check which character is closer
                        double dr = (cursorOffset.x - po.x);
                        double de = (np.x - cursorOffset.x);
                        if (dr > de) {
                            j++;
                        }
                    }
                }

                // scroll according to new position
                while (po != null && scrollOffset + po.y < 0) {
                    double tscr = (scrollOffset + po.y);
                    scrollOffset = scrollOffset - tscr;
                }

                // Scrolling may have changed even when false is returned; false leaves the flag
                // unconsumed.
                if (j != cursor) {
                    cursor = j;

                    repaintView();
                    return true;
                }

                return false;
            }
        } else if (direction == 2) {
            // check if cursor data is available
            if (layoutText != null) {

                TextOffset loPosition = font.offsetInLayedoutText(layoutText, cursor);

                int j = cursor;
                int cursorEnd = text.length();
                TextOffset po = loPosition;

                // loop: position <cursorEnd &&
                //             position has smaller/same y co-ord or smaller x-co-ord
                while (po != null && j < cursorEnd && (po.y <= loPosition.y || po.x < loPosition.x)) {
                    // Walks forward until it passes the current line and reaches the original x on
                    // the next line.
                    j++;
                    po = font.offsetInLayedoutText(layoutText, j);

                    // check if going one line down

                    if (po.y > loPosition.y) {
                        // check if more than one line down
                        TextOffset newP = font.offsetInLayedoutText(layoutText, j + 1);
                        // The following character starts yet another line, so j is the last
                        // character of the line below; stop there.
                        if (newP != null && newP.y > po.y) {
                            break;
                        }
                    }
                }

                // set last character
                if (j != cursorEnd && j > 0) {

                    // Chooses between j - 1 and j by distance from the cursor's previous x.
                    TextOffset np = font.offsetInLayedoutText(layoutText, j - 1);
                    if (np == null || po == null) {
                        // do nothing
                    } else if (po.y == np.y) {
                        // check which character is closer
                        double dr = (cursorOffset.x - np.x);
                        double de = (po.x - cursorOffset.x);
                        if (dr < de) {
                            j--;
                        }
                    }
                }

                //
                // Check if we need to scroll the field to make room for the cursor
                //
                while (po != null && Screen.roundToPixel(scrollOffset + paddingTop + po.y +
                        font.getFontHeight()) > Screen.roundToPixel(height - paddingBottom)) {

                    // check if skip a page
                    double hcheck = height - paddingBottom - paddingTop;
                    double msdist = hcheck - po.y - scrollOffset;
                    if (Screen.roundToPixel(font.getFontHeight()) > Screen.roundToPixel(msdist) && Screen.roundToPixel(msdist) > 0) {
                        if (po.y + scrollOffset < hcheck) {
                            scrollOffset = scrollOffset + msdist;
                        }
                    }

                    scrollOffset = scrollOffset - font.getFontHeight();
                }

                if (j != cursor) {
                    cursor = j;

                    repaintView();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Overridden function. Checks for flags indicating that input is being
     * received by the control and process it.
     */
    @Override
    public void handleInput(PoolItem flag) {

        // input only on enabled textboxes
        if (editable) {
            // check if we're looking at a flag
            if (flag instanceof PooledCharFlag) {

                PooledCharFlag cflag = (PooledCharFlag) flag;
                char c = cflag.getSymbol();

                // check if need to capitalize character
                // first after shift or all
                if ((capitalizationMode == 1 && shiftPending == 1) ||
                        capitalizationMode == 2) {

                    // uppercase character and reset state
                    shiftPending = 0;
                    c = Character.toUpperCase(c);
                }


                // check if we are receiving a composed character
                if (composing && text != null && text.length() > 0 && cursor > 0) {
                    // remove last character
                    setText(text.substring(0, cursor - 1) + text.substring(cursor));

                    // move cursor back one to insert overriding last character
                    cursor--;
                    // setText just cleared layoutText, so this call returns false without moving;
                    // the decrement above is the only move, and scrolling is redone at the next
                    // paint.
                    moveCursor(4);
                }

                // mind that input was received on the control
                if (text != null) {
                    setText(text.substring(0, cursor) + c + text.substring(cursor));
                    // move one charater right
                    cursor++;
                    // As above, the layout was just cleared, so only the cursor++ takes effect and
                    // the next paint scrolls to the cursor.
                    moveCursor(8); // right
                } else {
                    setText("" + c);
                    // move one charater right
                    cursor++;
                    moveCursor(8); // right
                }

                // remember whether the next character is composed
                composing = cflag.isFlag();
                // mark flag
                cflag.markInUse();

            } else if (flag instanceof PooledFlags) {

                // get the pooled flag
                PooledFlags intFlag = (PooledFlags) flag;

                // check if delete/backspace
                if (intFlag.isDelete()) {
                    // remove one character left of cursor if text available
                    if (text != null && text.length() > 0 && cursor > 0) {
                        setText(text.substring(0, cursor - 1) + text.substring(cursor));
                        cursor--;

                        // check if need to capitalize next character
                        if (cursor == 1 && capitalizationMode == 1) {
                            this.shiftPending = 1;
                        }
                        moveCursor(4);
                    }
                    // mark flag
                    intFlag.markInUse();
                }

                //
                // Handle single flags
                //
                if (intFlag.isLeft()) {
                    // Arrow flags are marked only when the cursor actually moved.
                    if (moveCursor(4)) {

                        // check if need to capitalize next character
                        if (cursor == 1 && capitalizationMode == 1) {
                            this.shiftPending = 1;
                        }
                        // mark flag
                        intFlag.markInUse();
                    }
                } else if (intFlag.isRight()) {
                    if (moveCursor(8)) {

                        // check if need to reset the shift state
                        if (capitalizationMode == 1) {
                            this.shiftPending = 0;
                        }
                        // mark flag
                        intFlag.markInUse();
                    }
                } else if (intFlag.isUp()) {
                    if (moveCursor(1)) {
                        intFlag.markInUse();
                    }
                } else if (intFlag.isDown()) {
                    if (moveCursor(2)) {
                        intFlag.markInUse();
                    }
                } else if (intFlag.isSelect()) {
                    // on pointer devices with a hidden keyboard only show the keyboard,
                    // otherwise insert a line break
                    if (Platform.getInstance().getScreen().hasPointerSupport()
                            && !KeyboardManager.getInstance().isShown()) {
                        // The delayed run() clamps the root controller's scrolling after the
                        // keyboard has had time to appear.
                        KeyboardManager.getInstance().showWithConstraint(1);

                        TaskScheduler.getInstance().postDelayed(this, 300L);
                    } else {

                        KeyboardManager.getInstance().showWithConstraint(1);
                        if (text != null) {
                            // After the line break is inserted, the same cursor update as for
                            // typed characters follows.
                            setText(text.substring(0, cursor) + "\n" + text.substring(cursor));
                            // move one charater right
                            cursor++;
                            moveCursor(8); // right
                        } else {
                            setText("\n");
                            // move one charater right
                            cursor++;
                            moveCursor(8); // right
                        }
                    }
                    intFlag.markInUse();
                }

                // refresh cursor position - layout might have changed.
                if (this.layoutText != null) {
                    // The edit paths cleared layoutText, so this refresh takes effect only after
                    // pure cursor moves.
                    cursorOffset = font.offsetInLayedoutText(layoutText, cursor);
                }

            } else if (flag instanceof PoolPoint) {

                PoolPoint pflag = (PoolPoint) flag;

                // refresh cursor position - layout might have changed.
                if (this.focused && this.layoutText != null) {
                    cursorOffset = font.offsetInLayedoutText(layoutText, cursor);
                }

                // pressed
                if (pflag.getIndex() == 0) {

                    // remember pressed position
                    this.pointerY = pflag.getY();


                    // set cursor: in case pressed
                    if (!pointerPressed && moveCursorTo(pflag.getX() - paddingLeft,
                            pflag.getY() - paddingTop - scrollOffset)) {

                        // flag consumed
                        pflag.markInUse();
                    }

                    // signal focusmanager of pression
                    FocusManager.setPrimaryView(this);
                } // drag
                else if (pflag.getIndex() == 2) {

                }

                // released
                if (pflag.getIndex() == 1) {
                    FocusManager.clearPrimaryView(this);

                    // "consume" released if it was previously pressed
                    if (pointerPressed) {
                        pointerPressed = false;
                    } else {
                        // redirect focus to the control.

                        // check if the parent is set
                        if (parentView != null) {
                            // A release that does not end a recorded press moves focus to this
                            // view and shows the keyboard.
                            parentView.setFocusedChild(this, 256);

                            // show the keyboard and adjust scrolling once it is shown
                            if (!KeyboardManager.getInstance().isShown()) {

                                KeyboardManager.getInstance().showWithConstraint(1);

                                TaskScheduler.getInstance().postDelayed(this, 300L);
                            } else {
                                KeyboardManager.getInstance().showWithConstraint(1);
                            }

                        }
                    }
                }
            }

        }
        // The superclass always receives the flag as well, whether it was marked here or not.
        super.handleInput(flag);
    }

    /**
     * Overridden function to set the <code>fontColor</code> and
     * <code>capitalization</code> properties.
     */
    @Override
    protected boolean localSet(String sym, double value) {
        // Symbols are compared by reference, so sym must be the same String instance as the
        // literal.
        if (sym == "fontColor") {
            this.setFontColor((int) value);
            return true;
        } else if (sym == "capitalization") {
            // check value
            int capit = (int) value;
            if (capit == 2) {
                this.shiftPending = -1;
                this.capitalizationMode = 2;
            } else if (capit == 1) {
                this.shiftPending = 1;
                this.capitalizationMode = 1;
            } else if (capit == 0) {
                this.shiftPending = 0;
                this.capitalizationMode = 0;
            }
            return true;
        } else {
            // Any other numeric property falls through to the superclass.
            return super.localSet(sym, value);
        }
    }

    /**
     * Overridden function to set the <code>editable</code> property.
     *
     * @param sym   Name of the property
     * @param value value of the property.
     * @return <code>false</code> if failed to set the property.
     */
    @Override
    protected boolean localSet(String sym, boolean value) {
        if (sym == "editable") {
            this.editable = value;
            repaintView();
            return true;
        } else {
            return super.localSet(sym, value);
        }
    }

    /**
     * Overridden function to set the <code>text</code> property
     *
     * @param sym   Name of the property
     * @param value value of the property.
     * @return <code>false</code> if failed to set the property.
     */
    @Override
    protected boolean localSet(String sym, String value) {
        if (sym == "text") {
            setText(value);
            return true;
        } else if (sym == "align") {
            // The first character is used, so "right" works like "r"; an empty or null value
            // throws.
            align = value.charAt(0);
            layoutText = null;
            repaintView();
            return true;
        } else if (sym == "valign") {
            valign = value.charAt(0);
            layoutText = null;
            repaintView();
            return true;
        } else if (sym == "width") {
            // A width change only repaints; lines are rebroken only once layout() clears
            // layoutText.
            repaintView();
            return true;
        } else if (sym == "placeHolder") {
            // No repaint is requested; the placeholder appears at the next paint.
            this.placeHolder = value;
            return true;
        } else {
            return super.localSet(sym, value);
        }
    }

    /**
     * Gets the property called sym of the view
     */
    @Override
    protected Object localGet(String sym) {
        if (sym == "text") {
            return text;
        }

        return super.localGet(sym);

    }

    /**
     * Method to hide the keyboard
     */
    public void hideKeyboard() {
        KeyboardManager.getInstance().hide();
        // adjust scrolling like the keyboard changed height
        TaskScheduler.getInstance().postDelayed(new DelayedRefresh(), 300L);
    }

    /**
     * method to show the keyboard
     */
    public void showKeyboard() {
        // when showing the keyboard - move the cursor to the end of the text
        this.cursor = text != null ? text.length() : 0;
        // The cursor is already at the end, so this returns without moving; the layout cleared by
        // onFocusGained redoes scrolling at the next paint.
        this.moveCursor(8);
        // go focus
        this.onFocusGained(256);
        KeyboardManager.getInstance().showWithConstraint(0);
        // Scrolling is adjusted only after a delay, and only if the keyboard is not reported as
        // shown.
        if (!KeyboardManager.getInstance().isShown()) {
            TaskScheduler.getInstance().postDelayed(this, 300L);
        }

    }

    /**
     * Adjusts the vertical scrolling of the root controller.
     */
    @Override
    public void run() {
        ScrollView rootCtrl = this.getRootController();
        // There is no root controller to adjust while the view is detached.
        if (rootCtrl != null) {
            // check if we have to adjust vertical scrolling
            rootCtrl.clampVertical();
            rootCtrl.snapBackIfOutOfBounds();
        }
    }

    /**
     * Clamps the vertical scrolling of the root controller with an animation.
     */
    private class DelayedRefresh implements Runnable {

        @Override
        public void run() {
            ScrollView rootCtrl = TextViewControl.this.getRootController();
            if (rootCtrl != null) {
                // The clamp runs inside a 300 ms animation instead of jumping.
                AnimatorModule.getInstance().setAnimationDuration(300);
                rootCtrl.clampVertical();
                AnimatorModule.getInstance().commitAnimations();
            }
        }
    }

    /**
     * Method to show the keyboard
     */
    private static final class ShowKeyboardMethod implements a.a.a.a.i {

        @Override
        public int a(a.a.a.a.h arguments, int nargs) {
            // all arguments supplied
            if (nargs != 1) {
                // nargs counts the receiver at index 0, so 1 means no script arguments.
                throw new RuntimeException("Incorrect number of arguments, expecting none");
            }
            // do execution
            TextViewControl self = (TextViewControl) arguments.a(0);

            self.showKeyboard();

            // done
            return 0;
        }
    }

    /**
     * Method to hide the keyboard
     */
    private static final class HideKeyboardMethod implements a.a.a.a.i {

        @Override
        public int a(a.a.a.a.h arguments, int nargs) {
            // all arguments supplied
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting 4 arguments: destination, fontname, size, cache");
            }
            // do execution
            TextViewControl self = (TextViewControl) arguments.a(0);

            self.hideKeyboard();

            // done
            return 0;
        }
    }

    /**
     * Command to sets a new font
     */
    private static final class SetFontMethod implements a.a.a.a.i {

        @Override
        public int a(a.a.a.a.h arguments, int nargs) {
            // all arguments supplied
            TextViewControl self = (TextViewControl) arguments.a(0);
            // The receiver plus five arguments are required; argument 3 must be a Double and
            // argument 5 a non-null Boolean, or the cast or unboxing throws.
            if (nargs < 6) {
                throw new RuntimeException("Incorrect number of arguments, expecting 4 arguments: destination, fontname, size, cache, bold");
            }
            // do execution
            self.setFont((String) arguments.a(1),
                    (String) arguments.a(2),
                    ((Double) arguments.a(3)).doubleValue(),
                    (Boolean) arguments.a(4),
                    ((Boolean) arguments.a(5)).booleanValue());

            // done
            return 0;
        }
    }

}
