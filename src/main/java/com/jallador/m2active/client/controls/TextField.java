/*
 * Implements a single-line editable text control that draws its text, or an asterisk mask when
 * secure, inside its padding with a clip and a horizontal scroll offset, and draws a caret line
 * while focused. Input arrives through handleInput as character messages, navigation and delete
 * flag messages, and touch points. Each edit goes through setText, which drops the cached layout,
 * repaints and notifies the listener; moveCaret and updateCaret then recompute caretX, textWidth
 * and scrollX. text and maskedText are edited together at the same index so caretIndex addresses
 * both, and getText picks the one to measure and draw. Focus handlers, showKeyboard and
 * hideKeyboard drive the keyboard manager and schedule root scroll view clamping 300 ms later.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FocusManager;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.TaskScheduler;

public class TextField extends Control implements ViewObserver, Runnable {
    /**
     * dragging is set by a drag point (index 2) and cleared on release; pressX holds the last
     * pointer X, updated on press and after each drag scroll step, so dragging scrolls by the
     * delta since the previous step.
     */
    private boolean dragging  = false;
    private double  pressX    = 0;
    String          text      = null;
    String          maskedText      = null;
    /**
     * align is 'l', 'c' or 'r' and valign is 'c', 't' or 'b', each taken from the first character
     * of the property value.
     */
    char            align     = 'l';
    char            valign    = 'c';

    double scrollLimit = 0;
    /**
     * Horizontal text offset added to the draw position; it goes negative as text scrolls left,
     * and dragging keeps it at most Screen.inverseScale.
     */
    double scrollX;
    /**
     * Caret X relative to the left padding, computed in updateCaret as the text offset plus the
     * width of the text before the caret, minus Screen.inverseScale.
     */
    double caretX;

    /**
     * Set when the last character message was flagged; the next character then replaces the
     * character before the caret.
     */
    private boolean      composing  = false;
    private boolean     secure;

    /**
     * inputConstraint is handed to showWithConstraint; capitalizationMode is 0, 1 or 2 as
     * registered in register(), and autoCapState 1 means the next typed character is uppercased in
     * mode 1.
     */
    private int                 inputConstraint     = 0;
    private int                 capitalizationMode  = 0;
    private int                 autoCapState        = 0;

    /**
     * Result of g.layoutText, reused on every paint until a change affecting layout sets it back
     * to null.
     */
    private Object              layoutCache;
    private Font                font                = FontManager.getInstance().getDefaultFont();		// load default font

    // caret offset
    double  caretOffset     = 0;
    /**
     * Ranges from 0 to the text length; moveCaret never steps past either end.
     */
    int     caretIndex      = 0;		//index position in string where caret is
    /**
     * textWidth is measured from getText; visibleWidth is width minus horizontal padding, minus a
     * further 3.8 while the clear button is reserved.
     */
    private double  textWidth           = 0;
    private double  visibleWidth        = 0;

	private String placeHolder;
	private String clearButtonMode;

	private b_2 textFieldListener;
	private Button clearButton; //x button

    /**
     * The clear button is configured here but only added as a subview once the clearButton
     * property is set.
     */
    public TextField() {
        super("TextField");

        focusable = true;
        layoutManager = LayoutManagers.borderLayout;

        // create clear button and add listener
		ImageManager.getInstance().loadImage(null, "Clear-button.326.png", Boolean.TRUE);
		ImageManager.getInstance().loadImage(null, "Clear-button_pressed.326.png", Boolean.TRUE);
      	clearButton = new Button();
      	clearButton.normalImageName = "Clear-button.326.png";
      	clearButton.pressedImageName = "Clear-button_pressed.326.png";
      	clearButton.preferredWidth = 3.8;
      	clearButton.preferredHeight = 3.8;
        clearButton.layoutHintValue = 3;
        clearButton.marginRight = 1.2;
        clearButton.focusable = false;
        // Button events arrive in onBegin, onMove and onEnd; onEnd empties the field.
        clearButton.setActionListener(this);	// add TextField as clear button controller
    }

    /**
     * Makes the class, its script methods and its local properties known to the runtime; the three
     * constants match the values localSet accepts for capitalization, and commitClass runs last.
     */
    public static final void register() {
        registerClass("TextField", TextField.class);
        registerParent("Control");
        registerMethod("setFont", new SetFontFunction());
        registerMethod("hideKeyboard", new HideKeyboardFunction());
        registerMethod("showKeyboard", new ShowKeyboardFunction());
        registerLocalProperty("secure");
        registerLocalProperty("inputConstraint");
        registerLocalProperty("text");
        registerLocalProperty("align");
        registerLocalProperty("valign");
        registerLocalProperty("capitalization");
        registerLocalProperty("placeHolder");
        registerLocalProperty("clearButton");
        registerLocalProperty("textFieldListener");

        registerConstant("TEXT_CAPITALIZATION_NONE", new Double(0));
        registerConstant("TEXT_CAPITALIZATION_FIRST", new Double(1));
        registerConstant("TEXT_CAPITALIZATION_ALL", new Double(2));

        commitClass();
    }


    /**
     * Expects the target at argument 0, then family, name, a Double size, a Boolean cache flag and
     * a Boolean bold flag; fewer than six arguments throws.
     */
    private static final class SetFontFunction implements i {
        @Override
        public int a(h args, int argc) {
            TextField target = ((TextField) args.a(0));
            if (argc < 6) {
                throw new RuntimeException("Incorrect number of arguments, expecting 4 arguments: destination, fontname, size, cache, bold");
            }
            else {
            	// A wrongly typed argument fails with ClassCastException in these casts.
            	target.loadFont((String) args.a(1), (String) args.a(2), ((Double) args.a(3)).doubleValue(), (Boolean) args.a(4), ((Boolean) args.a(5)).booleanValue());
            }
            return 0;
        }
    }

    /**
     * Accepts exactly one argument, the target field.
     */
    private static final class HideKeyboardFunction implements i {
        @Override
        public int a(h args, int argc) {
            if (argc != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting none");
            }
            TextField target = ((TextField) args.a(0));
            target.hideKeyboard();
            return 0;
        }
    }

    /**
     * Accepts exactly one argument, the target field.
     */
    private static final class ShowKeyboardFunction implements i {
        @Override
        public int a(h args, int argc) {
            if (argc != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting none");
            }
            TextField target = ((TextField) args.a(0));
            target.showKeyboard();
            return 0;
        }
    }

    /**
     * Draws the text through the cached layout inside the padded clip, grows preferredHeight when
     * resizing to content, and draws the caret while focused.
     */
    @Override
    protected void paintBackground(Graphics g) {
        super.paintBackground(g);
        updateVisibleWidth();
        String t = getText();

        // The placeholder is drawn only while unfocused and empty, using the same layout path as
        // real text.
        if (!focused && placeHolder != null && placeHolder.length() > 0 && (t == null || t.length() == 0))
			t = placeHolder;

        if (t != null && font != null) {
            g.setFont(font);

            double textAreaHeight = height - (paddingTop + paddingBottom);

            // Alignment maps to a layout flag: 'r' gives 8, 'l' gives 4, any other value 1.
            int flags = 1;
            if ('r' == align) {
                flags  = 8;
            }
            else if ('l' == align) {
                flags  = 4;
            }

            // Overflowing text always uses the left-align flag so that scrollX alone decides which
            // part is visible.
            if (textWidth > visibleWidth) {
                // text is wider than available width
                flags  = 4;
            }

            double yOffset = 0;
            // With resizeToContent the height is unbounded and the top flag, the same as valign
            // 't', is used so the measured height can set preferredHeight.
            if (resizeToContent) {
            	// Overrule preferred vertical dimension
            	textAreaHeight = Double.MAX_VALUE;
	            flags |= 0x10;
			}
            else if ('c' == valign) {
                flags |= 2;
            }
            else if ('t' == valign) {
                flags |= 0x10;
            }
            else if ('b' == valign) {
                flags |= 0x20;
                // For bottom alignment, when the baseline exceeds the font height, the difference
                // is taken off the layout height.
                if (font.getFontHeight() < font.getBaseline()) {
                    // ascent area is not used => correct offset
                    yOffset = font.getBaseline()-font.getFontHeight();
                }
            }

            // Layout is computed only when the cache is empty; 0x100 is added to every layout
            // request.
            if (layoutCache == null) {
                layoutCache = g.layoutText(t, visibleWidth, textAreaHeight-yOffset, flags | 0x100);
            }
            if (layoutCache != null) {
                g.pushState();
                // The clip limits drawing to the visible width, so scrolled text does not draw
                // over the padding or the reserved clear button area.
                g.reduceClip(paddingLeft, paddingTop, visibleWidth, height - paddingTop-paddingBottom);
                g.drawTextBlock(layoutCache, scrollX + paddingLeft, paddingTop);
                g.popState();
            }
            if (resizeToContent && layoutCache != null) {
            	double h = g.getLayedoutTextHeight(layoutCache) + (paddingTop + paddingBottom);
            	// preferredHeight only ever grows here; invalidateLayout leads to a later layout()
            	// call, which empties layoutCache.
            	if (0 != h && h > preferredHeight) {
					preferredHeight = h;
					invalidateLayout();
				}
            }
        }

        if (focused) {
            // caretX is recomputed on every paint, so paths that change caretIndex without
            // updating caretX still draw correctly.
            updateCaret(caretIndex);
            g.setForegroundColor(0xff000000);
            double caretY;
            if ('t' == valign) {
                caretY = paddingTop + font.getFontHeight()/2.0;
            }
            else if ('b' == valign) {
                caretY = paddingTop + (height - (paddingTop + paddingBottom) - font.getFontHeight()/2.0);
            }
            else {
                caretY = paddingTop + (height - (paddingTop + paddingBottom))/2.0;
            }
            double p1y = caretY - font.getFontHeight()/2.0;
            double p2y = caretY + font.getFontHeight()/2.0;
            double caretPosX = caretX + paddingLeft;
            double p1x = Screen.floorToPixel(caretPosX);
            // For 'c' or 'r' text that overflows, caretX includes the alignment offset, so it is
            // swapped for scrollX, which is the offset actually used while scrolling.
            if ('l' != align && textWidth > visibleWidth) {
                p1x = Screen.floorToPixel(caretPosX-getTextOffset()+scrollX);
            }
            // make sure carot is positioned nicely on screen
            if (0 >= p1x) {
                p1x += Screen.inverseScale;
            }

            // The caret is not drawn when it lies right of the visible width, or left of the
            // padding during a drag.
            if ((dragging && (p1x - paddingLeft < 0)) || (p1x - paddingLeft > visibleWidth)) {
            }
            else {
                g.drawLine(p1x, p1y, p1x, p2y);
            }
        }
    }

    public void loadFont(String fontFamily, String fontName, double size, Boolean cache, boolean bold) {
    	this.font = FontManager.getInstance().loadFont(fontFamily, fontName, size, cache, bold);
    }

    /**
     * Does not touch maskedText, caretIndex or caretX; callers update those themselves. Listeners
     * receive textDidChange with this field and the new text, even when it is null or unchanged.
     */
    public void setText(String txt) {
        text = txt;
        layoutCache = null;

        repaintView();
        
        runMethodOnObject(textFieldListener, "textDidChange", new Object[]{this, txt});
    }

	/**
	 * Non-empty text puts the caret index at the end, and the next paint recomputes caretX; empty
	 * or null text resets caret and scroll to the origin.
	 */
	private void resetText(String txt) {
		setText(txt);
		if (text != null && !text.equals("")) {
			caretIndex = text.length(); // when clicked in, place caret at end of text
		}
		else {
			caretIndex = 0;
			caretX = 0;
			scrollX = 0;
		}
	}

    /**
     * Produces one asterisk per character, so "abc" becomes "***"; null leaves maskedText as it
     * was.
     */
    public void updateMaskedText(String txt) {
        if(txt != null){
            StringBuffer sb = new StringBuffer(txt.length());
            for (int i = 0; i < txt.length(); i++) {
                sb.append('*');
            }
            maskedText = sb.toString();
        }
    }

    @Override
    public void layout() {
        // visibleWidth is set before super.layout; paint later narrows it for the clear button
        // through updateVisibleWidth.
        visibleWidth = width - paddingLeft - paddingRight;
        super.layout();
        layoutCache = null;
    }

    /**
     * Places the caret at the end of the text when focus is gained from any direction other than 256.
     * @param dir
     */
    @Override
    protected void onFocusGained(int dir) {
        // 256 is the direction this class passes to setFocusedChild itself; other directions put
        // the caret at the end, and moveCaret(8) cannot advance past it but recomputes caretX and
        // scrolling.
        if (!focused && null != text && 256 != dir) {
        	caretIndex = text.length(); // move caret to end of current text, movecaret(Right) will add 1 to caretIndex
        	moveCaret(8); //update caretX/Y (even if caretIndex doesn't advance)
        }

        // onEnter runs on every focus gain, while onFocusLost calls onExit only when the field was
        // focused.
        KeyboardManager.getInstance().onEnter();

        super.onFocusGained(dir);
        layoutCache = null;
        // The modal view registration is undone in onFocusLost and in dispose.
        FocusManager.setModalView(this);

        repaintView();
    }

    @Override
    public void dispose() {
        super.dispose();
        FocusManager.clearModalView(this);
    }

    @Override
    protected void onFocusLost(int dir) {
        // focused is read before super.onFocusLost runs.
        if(focused) {
            KeyboardManager.getInstance().onExit();
        }
        // Ends any composition so a flagged character does not replace text after refocusing.
        composing  = false;

        FocusManager.clearModalView(this);
        layoutCache = null;
        super.onFocusLost(dir);

        repaintView();
    }

	// dir 4 moves the caret left, dir 8 moves it right
	private void moveCaret(int dir) {
		boolean move_left = (dir == 4);
		boolean move_right = (dir == 8);

		// Any other dir value, or null text, leaves everything unchanged.
		if (text != null && (move_left || move_right)) {
			if (move_left && caretIndex > 0) {
				caretIndex -= 1;
			}
			else if (move_right && caretIndex < text.length()) {
				caretIndex += 1;
			}

			String t = getText();

			textWidth = font.stringWidth(t);
			updateCaret(caretIndex);

			caretX = Screen.floorToPixel(caretX);
			textWidth = Screen.floorToPixel(textWidth);
			double caretRelX = getCaretRelativeX();

			if (move_right) {
				if ((Screen.floorToPixel(caretRelX) >= Screen.floorToPixel(visibleWidth)) && (visibleWidth > 0)) {
					scrollX -= caretRelX-visibleWidth + Screen.inverseScale;
				}
				if (text != null && caretIndex+2 <= text.length()) {
					if (font.stringWidth(t.substring(caretIndex, caretIndex+2)) + caretRelX > visibleWidth) {
						double diff = font.stringWidth(t.substring(caretIndex, caretIndex+2)) + (caretRelX - visibleWidth);

						scrollX -= Screen.floorToPixel(diff);
					}
				}
			}
			else if (move_left) {
				// Moving left scrolls back right only when already scrolled and the caret is
				// closer to the left edge than the width of the two preceding characters, shifting
				// by the gap.
				if (caretIndex > 1 && scrollX != 0 && caretRelX < font.stringWidth(t.substring(caretIndex-2, caretIndex))) {
					double crx = font.stringWidth(t.substring(caretIndex-2, caretIndex));
					double diff = crx - caretRelX;
					scrollX += Screen.floorToPixel(diff);
				}
			}
		}
	}

    //handle event from locally generated event or touch virtual keyboard
    @Override
    public void handleInput(PoolItem msg) {
        // Handles three message kinds; consumed messages are marked with markInUse, and
        // super.handleInput runs afterwards in every case.
        if (msg instanceof PooledCharFlag) {
	        PooledCharFlag cm = (PooledCharFlag) msg;
            char ch = cm.getSymbol();

            // A newline is never inserted: it calls the listener's textFieldShouldReturn, or hides
            // the keyboard when there is no listener.
            if ('\n' == ch) {
            	if (textFieldListener != null)
            		runMethodOnObject(textFieldListener, "textFieldShouldReturn", this);
            	else
					hideKeyboard();
            }
            else {
	            // Check if text needs to be capitalized
	            if((capitalizationMode == 1 && autoCapState == 1) || capitalizationMode == 2) {
	                autoCapState = 0;
	                ch = Character.toUpperCase(ch);
                }

            	// Previous keypress was flagged - remove previous char from buffer before inserting the new one
	            if (composing && text != null && text.length() > 0 && caretIndex > 0) {
	                setText(text.substring(0, caretIndex-1) + text.substring(caretIndex));
	                maskedText = maskedText.substring(0, caretIndex-1) + maskedText.substring(caretIndex);
	                moveCaret(4);
	            }

	            // The character goes in at caretIndex; in maskedText a flagged character is stored
	            // as typed, any other as '*'.
	            if (text != null) {
                    String txt = text.substring(0, caretIndex) + ch + text.substring(caretIndex);
                    if(cm.isFlag()){
                        maskedText = maskedText.substring(0, caretIndex) + ch + maskedText.substring(caretIndex);
                    } else{  // only add a masked char
                        maskedText = maskedText.substring(0, caretIndex) + "*" + maskedText.substring(caretIndex);
                    }
	                // setText runs before moveCaret(8) because moveCaret checks caretIndex against
	                // the new, longer text.
	                setText(txt);
	                moveCaret(8);
	            } else { // Empty text field, no maskedText set
                    if(cm.isFlag()){
                        maskedText = "" + ch;
                    } else{ // only add a masked char
                        maskedText = "*";
                    }
	                setText("" + ch);
	                moveCaret(8);
	            }
            }
            // Records whether this character was flagged, for the next message.
            composing = cm.isFlag();
            cm.markInUse();
        }
        else if (msg instanceof PooledFlags) {
            PooledFlags flags = (PooledFlags) msg;  // For nav keys
            // Perform backspace/erase action
            if (flags.isDelete()) {
                if (text != null && text.length() > 0 && caretIndex > 0) {
                    if (scrollX < 0) {
                        scrollX = font.stringWidth(getText().substring(caretIndex-1, caretIndex)) + scrollX;
                        double width = Screen.floorToPixel(font.stringWidth(getText().substring(0, caretIndex - 1)));
                        if ('l' != align) {
                            if (scrollX > 0) {
                                scrollX = 0;
                            }
                        }
                        if ('l' == align) {
	                        if (caretX > width) {
	                            scrollX -= (caretX - width);
	                        }
                        }
                    }
                    setText(text.substring(0, caretIndex-1) + text.substring(caretIndex));
                    maskedText = maskedText.substring(0, caretIndex-1) + maskedText.substring(caretIndex);
                    // Deleting the first character in mode 1 arms uppercasing for the next
                    // character again.
                    if (caretIndex == 1 && capitalizationMode == 1) {
                        autoCapState = 1;
                    }

					// reset text when length equals zero
					if (getText().length() == 0) {
                    	resetText("");
                    	updateMaskedText("");
	                   	clearButton.visible = 1;
					}

                    // The caret moves left because the character before it has been removed.
                    moveCaret(4);
                    repaintView();
                }
                // The delete message is consumed even when nothing could be deleted.
                flags.markInUse();
            }

            if (flags.isLeft()) {
                // Left and right are consumed only when the caret can actually move.
                if (caretIndex > 0) {
                    if (caretIndex == 1 && capitalizationMode == 1) {
                        autoCapState = 1;
                    }
                    moveCaret(4);
                    repaintView();
                    flags.markInUse();
                }
            }
            else if (flags.isRight()) {
                //cursor moves right
                if (text != null && caretIndex < text.length()) {
                    // Moving right in mode 1 always cancels pending uppercasing.
                    if (capitalizationMode == 1) {
                        autoCapState = 0;
                    }
                    moveCaret(8);
                    repaintView();
                    flags.markInUse();
                }
            }
            else if (flags.isSelect()) {
             	// with pointer support and no keyboard shown, show the keyboard; otherwise finish editing
                if (!Platform.getInstance().getScreen().hasPointerSupport() || KeyboardManager.getInstance().isShown()) {
                    if(textFieldListener != null) {
                    	runMethodOnObject(textFieldListener, "textFieldShouldReturn", this);
                    }
                    else {
                        hideKeyboard();
                    }
                }
                else {
                    KeyboardManager.getInstance().showWithConstraint(1);
                    TaskScheduler.getInstance().postDelayed(this, 300L);
                }
                flags.markInUse();
            }
            // Every flags message ends by recomputing and flooring caretX.
            if (text != null) {
                updateCaret(caretIndex);
                caretX = Screen.floorToPixel(caretX);
            }
        }
        else if (msg instanceof PoolPoint) {    // Touch events: index 0 press, 1 release, 2 drag
            PoolPoint p = (PoolPoint) msg;
            double textoffsetX = 0;
            // Dragging scrolls only overflowing text in a focused field; inc means the pointer
            // moved left, so content scrolls left, and dec the reverse.
            if (p.getIndex() == 2) {
                dragging = true;
                textoffsetX  = getTextOffset();
                if (textWidth > visibleWidth) {
                    textoffsetX = scrollX;
                }
                boolean inc = pressX > p.getX(); // Pressed pointer X larger than current pointer X
                boolean dec = pressX < p.getX(); // Pressed pointer X smaller than current pointer X
                if(focused && (textWidth > visibleWidth) && (((Screen.floorToPixel(textoffsetX)<Screen.inverseScale) && (Screen.floorToPixel(textoffsetX)!=0) && dec) || inc) &&
                        (((textoffsetX + textWidth) > ((visibleWidth) + Screen.inverseScale)) && inc || dec)) {
                    scrollX -= (pressX - p.getX());
                    // Scrolling right stops at one device pixel past the origin.
                    if (scrollX>Screen.inverseScale && dec) {
                        scrollX  = Screen.inverseScale;
                    }
                    // Scrolling left stops with the text's right end at visibleWidth plus one
                    // pixel; scrollX -120, textWidth 300, visibleWidth 200 becomes -100 plus one
                    // pixel.
                    if ((scrollX + textWidth) < visibleWidth && inc) {
                        scrollX -= scrollX + textWidth - visibleWidth - Screen.inverseScale;
                    }
                    pressX = p.getX();
                    repaintView();
                }
            }
            // A release with no drag places the caret at the tapped character; dragging is cleared
            // only further down, so a drag release skips this.
            if (!dragging && p.getIndex() == 1) {
                if (focused && (text != null || (secure && maskedText != null))) {
                    textoffsetX  = getTextOffset();
                    if (textWidth > visibleWidth) {
                        textoffsetX = scrollX;
                    }
                    // Converts to text coordinates; with paddingLeft 4 and scrollX -20 on
                    // overflowing text, a tap at 50 gives x = 66.
                    double x = p.getX() - textoffsetX - paddingLeft;
                    boolean keepCaretVisible = false;

                    // Taps left of or right of the visible area clamp x to that edge, then
                    // keepCaretVisible pulls the caret back inside.
                    if (p.getX() < paddingLeft) {
                        // move outside of touch area => move cursor to left if possible
                        x = (paddingLeft - textoffsetX - paddingLeft);
                        keepCaretVisible = true;
                    }
                    else if (p.getX() > (visibleWidth + paddingLeft)) {
                        // move outside of touch area => move cursor to right if possible
                        x = (visibleWidth + paddingLeft - textoffsetX - paddingLeft);
                        keepCaretVisible = true;
                    }

                    // Secure fields hit-test maskedText, the string actually drawn.
                    if(secure){
                        caretIndex = font.coordinateToCharacterPosition(maskedText, x);
                    }else{
                        caretIndex = font.coordinateToCharacterPosition(text, x);
                    }
                    updateCaret(caretIndex);
                    if (keepCaretVisible) {
                        // caret moved outside of touch area => move it back into the visible area
                        keepCaretVisible();
                    }
                }
            }
            // A press records the start X and claims primary view status, released again on
            // pointer release.
            if(p.getIndex() == 0){
                pressX = p.getX();
                FocusManager.setPrimaryView(this);
            }
            // Release focuses the field with direction 256 and shows the keyboard with
            // inputConstraint; run() is posted only when the keyboard was not already shown.
            if(p.getIndex() == 1){
                if (dragging) {
                    // bring the caret back into the visible area after a drag
                    keepCaretVisible();
                }
                dragging = false;
                FocusManager.clearPrimaryView(this);
                if (parentView != null) {
                    parentView.setFocusedChild(this, 256);
                    if (!KeyboardManager.getInstance().isShown()) {
                        // need timer to schedule virtual keyboard loading are updating active container
                        KeyboardManager.getInstance().showWithConstraint(inputConstraint);
                        TaskScheduler.getInstance().postDelayed(this, 300L);
                    }
                    else {
                        KeyboardManager.getInstance().showWithConstraint(inputConstraint);
                    }
                }
            }
        }
        super.handleInput(msg);
    }

    @Override
    protected boolean localSet(String key, boolean value){
        // Toggling secure changes which string getText returns, so the cached layout is dropped.
        if("secure" == key) {
            this.secure = value;
            layoutCache = null;
            repaintView();
            return true;
        }
        return super.localSet(key, value);
    }

    @Override
    protected boolean localSet(String key, double value){
        if("inputConstraint" == key){
            inputConstraint = (int) value;
            return true;
        }else if("capitalization" == key) {
            // Values other than 0, 1 or 2 leave both fields unchanged but still report the key as
            // handled.
            int val = (int) value;
            if(val == 2) {
                autoCapState = -1;    // indicates all caps items
                capitalizationMode = 2;
            } else if(val == 1) {
                autoCapState = 1;    // indicates first character should be upped case
                capitalizationMode = 1;
            } else if(val == 0) {
                autoCapState = 0;
                capitalizationMode = 0;
            }
            return true;
        }else{
            return super.localSet(key, value);
        }
    }

    @Override
    protected boolean localSet(String key, String value) {
        // Setting text puts the caret at the end and rebuilds the mask as one asterisk per
        // character.
        if ("text" == key) {
            resetText(value);
            updateMaskedText(value);
            return true;
        }
        else if ("align" == key) {
            // An empty value throws StringIndexOutOfBoundsException from charAt.
            align = value.charAt(0);
            layoutCache = null;
            repaintView();
            return true;
        }
        else if ("valign" == key) {
            valign = value.charAt(0);
            layoutCache = null;
            repaintView();
            return true;
        }
        else if ("width" == key) {
			repaintView();
            return true;
        }
        else if ("placeHolder" == key) {
        	// setText(text) keeps the text but drops the cache, repaints and sends textDidChange.
        	placeHolder = value;
        	setText(text);
        	updateMaskedText(text);
        	return true;
        }
        else if ("clearButton" == key) {
        	// The mode is read by shouldShowClearButton on every paint; the key is also passed on
        	// to super.localSet.
        	clearButtonMode = value;
        	// only add on devices with pointer support; each paint shows or hides it for the mode
        	if (Platform.getInstance().getScreen().hasPointerSupport() && clearButton.parentView == null)
      			addSubView(clearButton);
        }

        return super.localSet(key, value);
    }

	@Override
	protected boolean localSet(String name, Object value) {
		// The listener receives textDidChange and textFieldShouldReturn through runMethodOnObject.
		if ("textFieldListener" == name) {
			textFieldListener = (b_2)value;
			return true;
		}
		else
			return super.localSet(name, value);
	}

    @Override
    protected Object localGet(String key){
        // Returns the real text even for secure fields.
        if("text" == key){
            return text;
        }
        else{
            return super.localGet(key);
        }
    }

    /**
     * onFocusGained(8) puts the caret at the end when not yet focused; run() is posted only if the
     * keyboard is still not shown after showWithConstraint.
     */
    public void showKeyboard() {
    	onFocusGained(8);

        if (parentView != null) {
            parentView.setFocusedChild(this, 256);
        }
        // need timer to schedule virtual keyboard loading and updating active container
        KeyboardManager.getInstance().showWithConstraint(inputConstraint);
		if (!KeyboardManager.getInstance().isShown()) {
		    TaskScheduler.getInstance().postDelayed(this, 300L);
		}
    }

    /**
     * Always schedules an animated vertical clamp of the root scroll view 300 ms later, whether or
     * not the keyboard was shown.
     */
    public void hideKeyboard() {
        if(KeyboardManager.getInstance().isShown()) {
            KeyboardManager.getInstance().hide();
        }
        TaskScheduler.getInstance().postDelayed(new ShowKeyboardTask(), 300L);
    }

    /**
     * Wraps clampVertical in a 300 ms animation between setAnimationDuration and commitAnimations.
     */
    private class ShowKeyboardTask implements Runnable {
        @Override
        public void run() {
	        ScrollView sv = TextField.this.getRootController();
	        if(sv != null) {
	            // animate clamping of the root scroll view
				AnimatorModule.getInstance().setAnimationDuration(300);
	            sv.clampVertical();
				AnimatorModule.getInstance().commitAnimations();
	        }
        }
    }

    /**
     * Posted after showing the keyboard; clamps and snaps back the root scroll view without
     * animation.
     */
    @Override
    public void run() {
        ScrollView sv = getRootController();
        if(sv != null) {
            sv.clampVertical();
			sv.snapBackIfOutOfBounds();
        }
    }

    /**
     * All measuring and hit-testing uses this, so widths match what is drawn.
     */
    private String getText() {
        return secure ? maskedText : text;
    }

    /**
     * With visibleWidth 200 and textWidth 120, 'c' gives 40 and 'r' gives 80; 'l' returns scrollX.
     */
    private double getTextOffset(){
        double textOffX = 0;
        if ('l' == align) {
            textOffX = scrollX;
        }
        else if ('c' == align) {
            textOffX = (visibleWidth - textWidth)/2.0;
        }
        else if ('r' == align) {
            textOffX = visibleWidth - textWidth;
        }

        return textOffX;
    }

    /**
     * Gives the caret's X within the visible area; for 'c' and 'r' the alignment offset is
     * replaced by scrollX.
     */
    private double getCaretRelativeX() {
        double caretRelX = caretX;
        if ('l' != align) {
            caretRelX = (caretX - getTextOffset())+scrollX;
        }

        return caretRelX;
    }

    /**
     * Acts only on overflowing text: steps the caret toward the visible area until inside, then
     * two characters further.
     */
    private void keepCaretVisible() {
        double caretRelX = getCaretRelativeX();

        if (textWidth > visibleWidth) {
            if (caretRelX > visibleWidth) {
                while (caretRelX > visibleWidth) {
                    moveCaret(4);
                    caretRelX = getCaretRelativeX();
                }
                for (int i = 0; i < 2; i++) {  // move 2 additional characters for usability
                    moveCaret(4);
                }
            }
            else if (0 > caretRelX) {
                while (0 > caretRelX) {
                    moveCaret(8);
                    caretRelX = getCaretRelativeX();
                }
                for (int i = 0; i < 2; i++) {  // move 2 additional characters for usability
                    moveCaret(8);
                }
            }
        }
    }

    /**
     * pos must lie between 0 and the text length or substring throws; left-aligned with scrollX
     * -10, prefix width 30 and inverseScale 0.5, caretX is 19.5.
     */
    private void updateCaret(int pos) {
        String t = getText();

        if (t != null) {
            textWidth = font.stringWidth(t);
        }
        else {
            textWidth = 0;
        }

        caretX = getTextOffset() + (t != null ? font.stringWidth(t.substring(0, pos)) : 0) - Screen.inverseScale;
    }

    /**
     * Runs on every paint, reserving 3.8, the clear button's preferred width, while it is shown
     * for non-empty text on pointer devices.
     */
    private void updateVisibleWidth() {
        visibleWidth = width - paddingLeft - paddingRight;
        if(Platform.getInstance().getScreen().hasPointerSupport() && shouldShowClearButton() && text != null && text.length() > 0){
            clearButton.visible = 0;
            visibleWidth -= 3.8;
        }
        else {
            clearButton.visible = 1;
        }
    }

    /**
     * Modes are "never", "always", "whileediting" and "unlessediting"; null or any other value
     * gives false, and "unlessediting" on a focused field with text also gives false.
     */
    private boolean shouldShowClearButton() {
        return clearButtonMode != null &&
                !clearButtonMode.equals("never") &&
                    (clearButtonMode.equals("always") ||
                     clearButtonMode.equals("whileediting") && focused == true && text != null && !text.equals("") ||
                     clearButtonMode.equals("unlessediting") && (focused == false || text == null || text.equals("")));
    }

	//
	// ViewObserver implementation
	//
	@Override
	public void onBegin(Button button) {
	}

	@Override
	public void onMove(Button button) {
	}

	/**
	 * Releasing the clear button empties text and mask, resets caret and scroll, and sends
	 * textDidChange with "".
	 */
	@Override
	public void onEnd(Button button) {
		resetText(""); //update model
		updateMaskedText(""); //update masked text (needed for secure TextFields)

		clearButton.visible = 1;
	}
}
