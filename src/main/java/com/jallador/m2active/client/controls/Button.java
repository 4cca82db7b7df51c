/*
 * A clickable control that draws a bitmap for its current state, optional text, and turns pointer
 * and key input into press and click events. After each size change, layout drops the cached state
 * bitmaps and text layout, and loadStateImages reloads the bitmaps at the new size.
 * applyStretchedPadding then raises padding and minimum size from a stretchable bitmap.
 * paintBackground uses currentBitmap to pick a bitmap and caches the text layout in layoutText,
 * which every text, font, alignment or focus change clears. handleInput moves through setPressed
 * and clearPressed and ends in performClick, which calls script listener methods by name.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.b_2;
import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.StretchableBitmap;
import com.jallador.m2active.client.runtime.FocusManager;
import com.jallador.m2active.client.runtime.FontManager;

/**
 * Base class for buttons (can be used for both text and graphical buttons
 * using bitmaps).
 * 
 */
public class Button extends Control {

	/**
	 * Zero means no color is set: loadFont and propagateStyle only recolor the font when this is
	 * non-zero.
	 */
	int fontColor;
	protected int focusedFontColor;
	protected int pressedFontColor;
	/**
	 * Image name drawn centered behind the content while the button is pressed.
	 */
	protected String pressedBackImage;

	/**
	 * Runs from performClick in context mode, and when a back key arrives in context mode.
	 */
	public MenuAction contextListener;

	/**
	 * Per-state bitmaps sized to the current bounds. They are nulled when the size changes and
	 * reloaded on demand.
	 */
	protected Bitmap2 normalBitmap;
	protected Bitmap2 pressedBitmap;
	protected Bitmap2 focusedBitmap;
	protected Bitmap2 disabledBitmap;

	/**
	 * Declares Button to the script runtime as a child of Control, with a setFont method and the
	 * listed property names.
	 */
	public static void register() {
		registerClass("Button", Button.class);
		registerParent("Control");
		registerMethod("setFont", new SetFontFunction());
		registerLocalProperty("text");
		registerLocalProperty("align");
		registerLocalProperty("valign");
		registerLocalProperty("fontColor");
		registerLocalProperty("focusedFontColor");
		registerLocalProperty("pressedFontColor");
		registerLocalProperty("disabledFontColor");
		registerLocalProperty("normalImage");
		registerLocalProperty("pressedImage");
		registerLocalProperty("focusedImage");
		registerLocalProperty("disabledImage");
		registerLocalProperty("pressedBackImage");
		registerLocalProperty("pressedBackColor");
		registerLocalProperty("pressedBackColorOpacity");
		registerLocalProperty("buttonListener");
		registerLocalProperty("contextualAction");
		registerLocalProperty("backButton");
		registerLocalProperty("toggle");
		registerLocalProperty("selected");
		commitClass();
	}

	private static final class SetFontFunction implements i {

		/**
		 * Argument 0 is the target Button, then font family, font name, size as a Double, a
		 * Boolean cache flag and a Boolean bold flag, read from slots 1 to 5. Fewer than six slots
		 * throws.
		 */
		@Override
		public int a(h args, int oldtop) {
			Button dest = (Button) args.a(0);
			if (oldtop >= 6)
				dest.loadFont((String) args.a(1), (String) args.a(2),
						((Double) args.a(3)).doubleValue(), (Boolean) args
								.a(4), ((Boolean) args.a(5)).booleanValue());
			else
				throw new RuntimeException(
						"Incorrect number of arguments, expecting 5 arguments: "
								+ "dest, fontname, size, cache, bold");
			return 0;
		}
	};

	/**
	 * resizeToContent lets paintBackground grow preferredHeight to fit the laid-out text.
	 */
	public Button() {
		super("Button");
		font = FontManager.getInstance().getDefaultFont();
		disabledFont = null;
		focusable = true;
		clickable = true;
		resizeToContent = true;
	}

	public Button(String name) {
		super(name);
		font = FontManager.getInstance().getDefaultFont();
		disabledFont = null;
		focusable = true;
		clickable = true;
		resizeToContent = true;
	}

	public void setText(String text) {
		this.text = text;
		this.layoutText = null;
	}

	/**
	 * The base font is recolored first, so the focused and pressed fonts derive from the colored
	 * base. Without a custom color they share the base instance. disabledFont is nulled so
	 * paintBackground derives it again from the new font.
	 */
	public void loadFont(String fontFamily, String fontName, double size, Boolean cache,
			boolean bold) {
		this.font = FontManager.getInstance().loadFont(fontFamily, fontName, size, cache,
				bold);

		if (fontColor != 0)
			font = font.deriveColoredInstance(fontColor);

		if (focusedColorSet)
			focusedFont = font.deriveColoredInstance(focusedFontColor);
		else
			focusedFont = font;

		if (pressedColorSet)
			pressedFont = font.deriveColoredInstance(pressedFontColor);
		else
			pressedFont = font;

		disabledFont = null;
		this.layoutText = null;
	}

	/**
	 * Focus may switch the text font to focusedFont, so the cached layout is dropped.
	 */
	@Override
	protected void onFocusGained(int fromFocusMode) {
		super.onFocusGained(fromFocusMode);
		layoutText = null;
	}

	@Override
	protected void onFocusLost(int toFocusMode) {
		super.onFocusLost(toFocusMode);
		layoutText = null;
	}

	/**
	 * Order of precedence: disabled, then pressed (or toggled while unfocused), then focused, then
	 * normal. A state whose bitmap is missing falls through to the next one. Example: a toggled,
	 * focused button with a focused bitmap shows that focused bitmap.
	 */
	protected Bitmap2 currentBitmap() {
		Bitmap2 bitmap = normalBitmap;

		if (this.enabled == false && disabledBitmap != null)
			bitmap = disabledBitmap;
		else if (((toggled == true && focused == false) || pressed)
				&& pressedBitmap != null)
			bitmap = pressedBitmap;
		else if (focused && focusedBitmap != null)
			bitmap = focusedBitmap;

		return bitmap;
	}

	/**
	 * A gone button (visible 2) or a disabled one never takes focus.
	 */
	@Override
	protected boolean isFocusable() {
		// visible 2 means gone
		return focusable
				&& enabled
				&& visible != 2
				&& (Platform.getInstance().getScreen().hasPointerSupport()
						|| (backButton == false && contextualAction == false)
						|| !Platform.getInstance().getScreen().hasPointerSupport());
	}

	@Override
	protected void paintBackground(Graphics dest) {
		// Without pointer support, back and contextual-action buttons paint nothing at all.
		if ((backButton == true || contextualAction == true)
				&& Platform.getInstance().getScreen().hasPointerSupport() == false)
			return;

		super.paintBackground(dest);
		if (pressed && pressedBackImage != null) {

			// The pressed background is scaled to the button's size and centered. Example: width
			// 100 and bitmap width 80 give x = 10.
			Bitmap2 phBitmap = ImageManager.getInstance().getScaledBitmap(
					pressedBackImage, width, height, 0);
			if (phBitmap != null && phBitmap.isValid())
				dest
						.drawBitmap(phBitmap, (width - phBitmap
								.getWidth()) / 2, (height - phBitmap
								.getHeight()) / 2);

			applyStretchPadding(phBitmap);
		}
		// Bitmaps and padding are refreshed before drawing, so a bitmap dropped by layout or
		// localSet is reloaded here.
		loadStateImages();
		applyStretchedPadding();

		Bitmap2 bitmap = currentBitmap();
		if (bitmap != null && bitmap.isValid()) {
			dest
					.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2,
							(height - bitmap.getHeight()) / 2);
		} else {
			// With no usable bitmap, an optional black rounded outline is drawn. setStyle returns
			// the previous style, which is restored afterwards.
			if (roundBorder) {
				dest.setForegroundColor(0xff000000);
				int st = dest.setStyle(1);
				dest.drawRoundRect(0, 0, width, height, 8, 8);
				dest.setStyle(st);
			}
		}

		if (text != null && font != null) {
			// The focused color wins over the pressed color. A disabled button overrides both with
			// a lazily derived grey-by-default font.
			Font f = font;
			if (focusedColorSet && focused)
				f = focusedFont;
			else if (pressedColorSet && pressed)
				f = pressedFont;

			if (enabled == false) {
				if (disabledFont == null)
					disabledFont = font.deriveColoredInstance(disabledFontColor);
				f = disabledFont;
			}

			dest.setFont(f);

			// horizontal alignment: 1 center, 8 right, 4 left
			int flags = 1;
			if ('r' == align)
				flags = 8;
			else if ('l' == align)
				flags = 4;

			double translatey = 0;

			// vertical alignment: 2 center, 0x10 top, 0x20 bottom
			if ('c' == valign)
				flags |= 2;
			else if ('t' == valign)
				flags |= 0x10;
			else if ('b' == valign) {
				flags |= 0x20;
				// When the baseline sits below the font height, the difference shrinks the layout
				// box. Example: baseline 14 and height 12 give translatey 2.
				if (f.getFontHeight() < f.getBaseline())
					translatey = f.getBaseline() - f.getFontHeight();
			}

			flags |= 0x80;
			// The layout is computed once, inside the padded box, and is reused until something
			// clears layoutText.
			if (layoutText == null) {
				layoutText = dest
						.layoutText(text, width - (paddingLeft + paddingRight),
								height
										- (translatey + (paddingTop + paddingBottom)),
								flags);
			}

			if (layoutText != null)
				dest.drawTextBlock(layoutText, paddingLeft, paddingTop);

			// preferredHeight only grows, never shrinks. Example: text height 30 with padding 5 +
			// 5 gives 40, which replaces a preferredHeight of 32 and invalidates the layout.
			if (resizeToContent && layoutText != null) {
				double ptheight = dest.getLayedoutTextHeight(layoutText)
						+ (paddingTop + paddingBottom);

				if (0 != ptheight && ptheight > this.preferredHeight) {
					preferredHeight = ptheight;
					invalidateLayout();
				}
			}

		}
	}

	/**
	 * Same lookup as loadFilteredBitmap without a filter. A null path yields null.
	 */
	protected Bitmap2 loadBitmap(String path) {
		return loadFilteredBitmap(path, null, 0);
	}

	/**
	 * The image is loaded first. A stretchable version is preferred and stretched to the current
	 * width and height, otherwise the plain bitmap is used. The filter runs last, on whichever
	 * bitmap was found.
	 */
	protected Bitmap2 loadFilteredBitmap(String path, BitmapFilter filter,
			int color) {
		Bitmap2 result = null;
		if (path != null) {
			ImageManager.getInstance().loadImage(null, path, Boolean.TRUE);

			if (path != null) {
				StretchableBitmap sbitmap = ImageManager.getInstance()
						.getStretchable(path);
				if (sbitmap != null) {
					result = sbitmap.getStretchedInstance(width, height);
				} else {
					result = ImageManager.getInstance().getBitmap(path);
				}

				if (filter != null && result != null) {
					result = filter.apply(result, color);
				}
			}
		}
		return result;
	}

	/**
	 * Start from the runtime's default image names and are replaced by the image properties in
	 * localSet.
	 */
	protected String pressedImageName = getString("defaultPressedImage");
	protected String normalImageName = getString("defaultNormalImage");
	protected String focusedImageName = getString("defaultFocusedImage");
	protected String disabledImageName = getString("defaultDisabledImage");

	/**
	 * Reloads only bitmaps that are missing or invalid. A valid cached bitmap is kept as it is.
	 */
	protected void loadStateImages() {
		if (this.disabledBitmap != null && this.disabledBitmap.isValid())
			;
		else
			this.disabledBitmap = loadBitmap(disabledImageName);

		if (this.focusedBitmap != null && this.focusedBitmap.isValid())
			;
		else
			this.focusedBitmap = loadBitmap(focusedImageName);

		if (this.pressedBitmap != null && this.pressedBitmap.isValid())
			;
		else
			this.pressedBitmap = loadBitmap(pressedImageName);

		if (this.normalBitmap != null && this.normalBitmap.isValid())
			;
		else
			this.normalBitmap = loadBitmap(normalImageName);
	}

	/**
	 * Adapts the control to the current stretchable bitmap. Minimum width or height are enforced
	 * only once the size is known (non-zero) and both the actual and preferred sizes are smaller.
	 * Each padding side only grows, to at least the bitmap's padding. Example: paddingLeft 2 and
	 * bitmap padding 6 give 6. Any change triggers a single invalidateLayout.
	 */
	protected void applyStretchedPadding() {
		Bitmap2 bitmap = currentBitmap();

		if (bitmap != null && bitmap.isStretched()) {
			StretchableBitmap sbitmap = bitmap.getStretchedBitmap();

			if (sbitmap != null) {
				boolean invalid = false;
				if (0 != height && height < sbitmap.getMinimumHeight()
						&& preferredHeight < sbitmap.getMinimumHeight()) {
					preferredHeight = sbitmap.getMinimumHeight();
					invalid = true;
				}

				if (0 != width && width < sbitmap.getMinimumWidth()
						&& preferredWidth < sbitmap.getMinimumWidth()) {
					preferredWidth = sbitmap.getMinimumWidth();
					invalid = true;
				}

				if (paddingLeft < sbitmap.getPaddingLeft()) {
					paddingLeft = sbitmap.getPaddingLeft();
					invalid = true;
				}

				if (paddingRight < sbitmap.getPaddingRight()) {
					paddingRight = sbitmap.getPaddingRight();
					invalid = true;
				}

				if (paddingTop < sbitmap.getPaddingTop()) {
					paddingTop = sbitmap.getPaddingTop();
					invalid = true;
				}

				if (paddingBottom < sbitmap.getPaddingBottom()) {
					paddingBottom = sbitmap.getPaddingBottom();
					invalid = true;
				}

				if (invalid)
					invalidateLayout();
			}
		}
	}

	/**
	 * Start at -1 so the first layout always counts as a size change.
	 */
	protected double lastWidth = -1;
	protected double lastHeight = -1;

	@Override
	public void layout() {
		super.layout();
		// Stretched bitmaps and the text layout depend on width and height, so both are rebuilt at
		// the new size.
		if (width != lastWidth || height != lastHeight) {
			lastWidth = width;
			lastHeight = height;

			// need to creta the scaled images now
			// need to recreate layedout text
			normalBitmap = null;
			pressedBitmap = null;
			focusedBitmap = null;
			disabledBitmap = null;
			layoutText = null;
		}

		// todo... think about situations in which the width/height can be the
		// same
		// but things have changed (remove from ui manager, etc.)

		loadStateImages();
		applyStretchedPadding();
	}

	/**
	 * Pressed and focused exclude each other. The text layout is dropped because the font may
	 * change.
	 */
	private void setPressed() {
		this.pressed = true;
		this.pressing = true;
		this.focused = false;
		this.layoutText = null;
	}

	private void clearPressed() {
		this.focused = false;
		this.pressed = false;
		this.pressing = false;
		this.layoutText = null;
	}

	protected ViewObserver actionListener = null;
	protected boolean focusedColorSet = false;
	protected boolean pressedColorSet = false;
	/**
	 * Color used to derive the disabled font when the button is disabled.
	 */
	protected int disabledFontColor = 0x9a9a9a;

	protected boolean pressed = false;
	protected boolean clickable = false;
	/**
	 * Set on pointer down or an in-range drag. A pointer up produces a click only while this is
	 * true.
	 */
	protected boolean pressing = false;
	/**
	 * Pointer-down position, used as the origin of the drag threshold.
	 */
	private double pressX = 0;
	private double pressY = 0;

	protected boolean contextualAction = false;
	protected boolean backButton = false;
	protected int pressedBackColor = 0xffffffff;
	protected int pressedBackColorOpacity = 0xff;
	public String contextActionName = null;
	public boolean contextMode = false;

	@Override
	public void handleInput(PoolItem item) {
		if (enabled && item instanceof PoolPoint) {
			PoolPoint point = (PoolPoint) item;
			// 3: ends the press without a click
			if (point.getIndex() == 3) {
				// Toggle state flips here as well, before the press is cleared.
				FocusManager.clearPrimaryView(this);

				if (toggleable)
					toggled = !toggled;
				clearPressed();
				repaintView();
				item.markInUse();
			}

			// 0: pointer down
			if (point.getIndex() == 0) {
				FocusManager.setPrimaryView(this);

				// Recorded so a later drag can tell whether the pointer left the button.
				pressX = point.getX();
				pressY = point.getY();

				if (parentView != null) {
					// Tells the parent this child now holds focus and reports the focus loss, both
					// with mode 256.
					parentView.setFocusedChild(this, 256);
					notifyFocusLost(this, 256);
				}
				setPressed();
				repaintView();

				if (!contextMode)
					runMethodOnObject(buttonListener, "buttonPressed", this);
				
				// onBegin here pairs with the onMove and onEnd that performClick sends.
				if (actionListener != null)
					actionListener.onBegin(this);
				
				item.markInUse();
			}

			// 1: pointer up, 2: pointer drag
			if (point.getIndex() == 1) {
				FocusManager.clearPrimaryView(this);

				focused = false;
				if (pressing) {
					// The toggle flips before performClick, so listeners see the new state.
					if (toggleable)
						toggled = !toggled;
					clearPressed();
					repaintView();
					item.markInUse();

					performClick();
				}
			} else if (point.getIndex() == 2) {
				// A move of more than 3 units on either axis cancels the press. Example: pressX 10
				// and drag x 14 differ by 4, so the press is cleared. Otherwise the press is
				// restored.
				if (point.getX() - pressX < -3 || point.getX() - pressX > 3
						|| point.getY() - pressY < -3
						|| point.getY() - pressY > 3) {
					FocusManager.clearPrimaryView(this);

					if (pressed) {
						repaintView();
						if (!this.contextMode)
							runMethodOnObject(buttonListener,
									"buttonReleasedOutside", this);
					}

					clearPressed();
				} else {
					if (!pressed) {
						FocusManager.setPrimaryView(this);
						repaintView();
					}
					setPressed();
				}
			}
		}

		if (enabled && item instanceof PooledFlags) {
			PooledFlags flags = (PooledFlags) item;
			// In context mode a back key runs contextListener but does not mark the item in use,
			// so it still reaches the parent handler below.
			if (this.contextMode == true && flags.isBack()) {
				if (contextListener != null)
					contextListener.perform();
			} else if (flags.isSelect()) {
				item.markInUse();

				performClick();
			}
			if (isFocusable() && !focused) {
				this.layoutText = null;
			}
		}

		// Anything not consumed here, such as a pointer up without a prior press, goes to
		// Control's handling.
		if (!item.isInUse()) {
			super.handleInput(item);
		}
	}

	public void setActionListener(ViewObserver listener) {
		this.actionListener = listener;
	}

	/**
	 * In context mode the script receives contextAction with contextActionName instead of
	 * buttonClicked. Otherwise the action listener gets onMove, then onEnd, and a back button also
	 * hides the keyboard.
	 */
	public void performClick() {
		if (this.contextMode) {
			if (contextListener != null)
				contextListener.perform();

			runMethodOnObject(buttonListener, "contextAction", this.contextActionName);
		} else {
			runMethodOnObject(buttonListener, "buttonClicked", this);
			
			if (actionListener != null) {
				actionListener.onMove(this);
				actionListener.onEnd(this);
			}
			
			if (this.backButton)
				KeyboardManager.getInstance().hide();
		}		
	}

	/**
	 * Adopts an inherited font and reapplies this button's own color when one is set.
	 */
	public void propagateStyle(Font font) {
		this.font = font;
		if (this.fontColor != 0)
			this.font = this.font.deriveColoredInstance(fontColor);

		this.layoutText = null;
		repaintView();
	}

	/**
	 * Recolors the current font instance in place of reloading it.
	 */
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
		if (font != null)
			font = font.deriveColoredInstance(fontColor);
		repaintView();
	}

	protected String text = null;
	protected Object layoutText = null;
	/**
	 * Alignment letters: 'c', 'l' or 'r' for align, and 'c', 't' or 'b' for valign.
	 */
	protected char align = 'c';
	protected char valign = 'c';
	protected Font font = null;
	protected Font focusedFont = null;
	protected Font pressedFont = null;
	protected Font disabledFont = null;
	protected boolean roundBorder = false;
	protected boolean transparent = false;
	protected boolean toggled = false;
	protected boolean toggleable = false;

	/**
	 * Keys are compared with ==, so a key matches only when it is the same interned string
	 * instance as the literal.
	 */
	@Override
	protected boolean localSet(String key, String value) {
		if ("text" == key) {
			setText(value);
			repaintView();
			return true;
		} else if ("normalImage" == key) {
			// Only the changed state's bitmap is nulled, so loadStateImages reloads just that one.
			this.normalImageName = value;
			normalBitmap = null;
			loadStateImages();
			repaintView();
			return true;
		} else if ("pressedImage" == key) {
			this.pressedImageName = value;
			pressedBitmap = null;
			loadStateImages();
			repaintView();
			return true;
		} else if ("focusedImage" == key) {
			this.focusedImageName = value;
			focusedBitmap = null;
			loadStateImages();
			repaintView();
			return true;
		} else if ("disabledImage" == key) {
			this.disabledImageName = value;
			disabledBitmap = null;
			loadStateImages();
			repaintView();
			return true;
		} else if ("align" == key) {
			// Only the first character is kept. An empty value throws
			// StringIndexOutOfBoundsException.
			this.align = value.charAt(0);
			this.layoutText = null;
			repaintView();
			return true;
		} else if ("valign" == key) {
			this.valign = value.charAt(0);
			this.layoutText = null;
			repaintView();
			return true;
		} else if ("pressedBackImage" == key) {
			this.pressedBackImage = value;
			repaintView();
			return true;
		}

		return super.localSet(key, value);
	}

	@Override
	protected boolean localSet(String key, double value) {
		// Numeric values are truncated to int colors. The focused and pressed fonts derive from
		// the font current at the time of the call. Setting their flag also makes later loadFont
		// calls recolor them.
		if ("fontColor" == key) {
			fontColor = (int) value;
			this.font = this.font.deriveColoredInstance((int) value);
			this.layoutText = null;
			repaintView();
			return true;
		} else if ("focusedFontColor" == key) {
			focusedFontColor = (int) value;
			focusedColorSet = true;
			focusedFont = this.font.deriveColoredInstance((int) value);
			this.layoutText = null;
			repaintView();
			return true;
		} else if ("pressedFontColor" == key) {
			pressedFontColor = (int) value;
			pressedColorSet = true;
			pressedFont = this.font.deriveColoredInstance((int) value);
			this.layoutText = null;
			repaintView();
			return true;
		} else if ("disabledFontColor" == key) {
			disabledFontColor = (int) value;
			disabledFont = null;
			this.layoutText = null;
			repaintView();
			return true;
		} else if ("pressedBackColor" == key) {
			pressedBackColor = (int) value;
			repaintView();
			return true;
		} else if ("pressedBackColorOpacity" == key) {
			pressedBackColorOpacity = (int) value;
			repaintView();
			return true;
		}
		return super.localSet(key, value);
	}

	@Override
	protected boolean localSet(String key, boolean value) {
		if ("border" == key) {
			roundBorder = value;
			repaintView();
			return true;
		} else if ("contextualAction" == key) {
			// A back button or contextual-action button is not focusable. Clearing both flags
			// restores focus.
			contextualAction = value;
			focusable = !backButton && !contextualAction;
			return true;
		} else if ("backButton" == key) {
			backButton = value;
			focusable = !backButton && !contextualAction;
			return true;
		} else if ("toggle" == key) {
			toggleable = value;

			// Turning toggling off also clears any selected state.
			if (toggleable == false)
				toggled = false;

			repaintView();
			return true;
		} else if ("selected" == key) {
			this.toggled = value;

			repaintView();
			return true;
		}

		return super.localSet(key, value);
	}

	/**
	 * Script object whose buttonPressed, buttonClicked, buttonReleasedOutside and contextAction
	 * methods are called by name.
	 */
	public b_2 buttonListener;

	@Override
	protected boolean localSet(String key, Object value) {
		if ("buttonListener" == key) {
			buttonListener = (b_2) value;
			return true;
		}
		return super.localSet(key, value);
	}

	@Override
	protected Object localGet(String key) {
		if ("text" == key) {
			return text;
		} else if ("toggle" == key) {
			return this.toggleable ? Boolean.TRUE : Boolean.FALSE;
		} else if ("selected" == key) {
			return this.toggled ? Boolean.TRUE : Boolean.FALSE;
		}

		return super.localGet(key);
	}

	public boolean isBackButton() {
		return this.backButton;
	}

	/**
	 * Only a back button reports itself as a last leaf. Every other button returns null.
	 */
	@Override
	public View2 findLastLeaf() {
		return isBackButton() ? this : null;
	}
};
