/*
 * Implements an on-screen keyboard key that draws its idle, pressed and popout states and turns
 * pointer events into character or key-code events posted to the TaskScheduler. A pointer index of
 * 0 is a press, 1 is a release and 2 is a move. Holding a key with several characters for 500 ms
 * calls run(), which opens a row of alternatives. In multitap mode, repeated taps cycle through
 * the characters as previews, and run() commits the current one 700 ms after the last tap. Bitmaps
 * are stretched to the key size and cached until the size or image names change; backspace
 * auto-repeats through one shared static task.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.h;
import a.a.a.a.b_2;
import a.a.a.a.i;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.StretchableBitmap;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FocusManager;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.ObjectPools;
import com.jallador.m2active.client.runtime.TaskScheduler;

/**
 * Posted to the TaskScheduler as the delayed hold or commit callback, and cancelled with
 * cancelTimed(this).
 */
public class KeyboardButton extends Control implements Runnable
{
protected String normalImageName;
protected String pressedImageName;
protected String imageName;
protected Bitmap2 normalBitmap;
protected Bitmap2 pressedBitmap;
protected Bitmap2 highlightBitmap;
protected Bitmap2 image;
protected Bitmap2 smallNormalBitmap;
protected Bitmap2 smallPressedBitmap;

/**
 * Receives buttonPressed, buttonClicked and keyInjected through runMethodOnObject.
 */
private b_2 buttonListener;

// 0 = idle, 1 = pressed, 2 = character popout shown, 3 = multitap long press already typed
private int pressState = 0;
public final static int TYPE_NORMAL = 0;
public final static int TYPE_DISMISS = 1;
public final static int TYPE_RETURN = 2;
public final static int TYPE_UP = 3;
public final static int TYPE_DOWN = 4;
public final static int TYPE_LEFT = 5;
public final static int TYPE_RIGHT = 6;
public final static int TYPE_BACKSPACE = 7;
private int type = TYPE_NORMAL;
private String text = null;
/**
 * Set to the first character of "characters"; a plain tap on a TYPE_NORMAL key types it.
 */
private char character = 0;
private String characters = null;
private Object textLayout = null;
private Font font = null;
private int fontColor = 0;
private boolean popout = true;
/**
 * Horizontal shift of the popout row in pixels, exposed as the animatable "popoutAdjust" property.
 */
private double popoutOffset = 0;
private int highlightIndex = 0;
private boolean multitap = false;
/**
 * A single instance is shared by every button, so cancelling it on any release stops the repeat
 * for all of them.
 */
private static AutoRepeatTask repeatTask = new AutoRepeatTask();

/**
 * Clipping is turned off: the pressed and popout drawing uses negative y, above the view's own
 * bounds.
 */
public KeyboardButton()
{
super("KeyboardButton");
font = FontManager.getInstance().getDefaultFont();
clipView = false;
}

/**
 * commitClass() comes last, after the class, parent, constants, method and properties are
 * registered. The constants are exposed as Double values.
 */
public static void register()
{
registerClass("KeyboardButton", KeyboardButton.class);
registerParent("Control");
registerConstant("TYPE_NORMAL",   new Double(TYPE_NORMAL));
registerConstant("TYPE_DISMISS",  new Double(TYPE_DISMISS));
registerConstant("TYPE_RETURN", new Double(TYPE_RETURN));
registerConstant("TYPE_UP", new Double(TYPE_UP));
registerConstant("TYPE_DOWN", new Double(TYPE_DOWN));
registerConstant("TYPE_LEFT", new Double(TYPE_LEFT));
registerConstant("TYPE_RIGHT", new Double(TYPE_RIGHT));
registerConstant("TYPE_BACKSPACE", new Double(TYPE_BACKSPACE));
registerMethod("setFont", new SetFontFunction());

registerLocalProperty("text");
registerLocalProperty("popout");
registerLocalProperty("type");
registerLocalProperty("fontColor");
registerLocalProperty("characters");
registerLocalProperty("normalImage");
registerLocalProperty("pressedImage");
registerLocalProperty("image");
registerLocalProperty("buttonListener");
registerLocalProperty("multitap");
registerLocalAnimatableProperty("popoutAdjust");

commitClass();
}

/**
 * In state 1 the tall pressed bitmap is bottom-aligned and rises above the key: with height 40 and
 * a bitmap 88 high it is drawn at y = -48.
 */
protected void paintBackground(Graphics g)
{
super.paintBackground(g);

Bitmap2 bmp = getCurrentBitmap();
g.setFont(font);
if (bmp != null && bmp.isValid())
{
	if (pressState == 0 || pressState == 3)
	{
		g.drawBitmap(bmp, width/2 - bmp.getWidth()/2, height/2 - bmp.getHeight()/2);
	}
	else if (1 == pressState)
	{
		g.drawBitmap(bmp, width/2 - bmp.getWidth()/2, height - bmp.getHeight());
	}
	else if (2 == pressState)
	{
		g.drawBitmap(bmp, width/2 - bmp.getWidth()/2, height/2 - bmp.getHeight()/2);
		Bitmap2 scaled = bmp;
		if (multitap)
		{
			scaled = smallNormalBitmap;
		}
		int len = characters.length();
		for (int ix = 0; ix < len; ix ++)
		{
			// Worked example with width 40, scaled width 40, offset 0 and ix 1: x = 0 + 40 + 20 -
			// 20 = 40, one cell to the right.
			double x = popoutOffset + ix*scaled.getWidth() + width/2 - scaled.getWidth()/2;
			// This equals 1 - 1.2*height: with height 40 the row sits at y = -47.
			double y = height - (2.2*height - 1);
			if (multitap)
			{
				// Multitap cells are shifted down by the gap between the key height and the small
				// bitmap's height.
				y += height - scaled.getHeight();
			}
			if (multitap && ix == highlightIndex)
			{
				g.drawBitmap(smallPressedBitmap, x, y);
			}
			else if (ix == highlightIndex)
			{
				g.drawBitmap(highlightBitmap, x, y);
			}
			else
			{
				g.drawBitmap(scaled, x, y);
			}
			g.drawString(characters.substring(ix, ix + 1), x, y, scaled.getWidth(), scaled.getHeight(), 3);
		}
	}
}

// The text layout is built lazily and reused. It is reset whenever the text, characters, font or
// size changes.
if (textLayout == null)
{
	if (text != null)
	{
		textLayout = g.layoutText(text, width, height, 3);
	}
	else if (character != 0)
	{
		textLayout = g.layoutText("" + character, width, height, 3);
	}
}
// When popout is off, the label stays centred even while pressed; in state 1 with popout on, it
// moves up into the tall pressed bitmap.
if ((2 == pressState || pressState == 0 || pressState == 3) || !popout)
{
	if (textLayout != null)
	{
		g.drawTextBlock(textLayout, 0, 0);
	}
	if (image != null)
	{
		g.drawBitmap(image, width/2 - image.getWidth()/2, height/2 - image.getHeight()/2);
	}
}
else if (1 == pressState)
{
	if (textLayout != null)
	{
		g.drawTextBlock(textLayout, 0, -2.2*height + height);
	}
	if (image != null)
	{
		g.drawBitmap(image, width/2 - image.getWidth()/2, -2.2*height + height);
	}
}
}

/**
 * The pressed image is shown only in state 1, and the normal image is used whenever no pressed
 * bitmap is loaded.
 */
protected Bitmap2 getCurrentBitmap()
{
Bitmap2 bmp = normalBitmap;
if (pressedBitmap != null && 1 == pressState)
{
	bmp = pressedBitmap;
}
return bmp;
}

/**
 * The normal and pressed bitmaps are stretched to the key size, so a size change drops them, and
 * loadBitmaps rebuilds them. The highlight bitmap is rebuilt together with the pressed one.
 */
public void layout()
{
super.layout();
if (width != lastWidth || height != lastHeight)
{
	lastWidth = width;
	lastHeight = height;
	
	normalBitmap = null;
	pressedBitmap = null;
	textLayout = null;
}
loadBitmaps();
}

protected boolean localSet(String name, boolean value)
{
boolean ret = true;
// Names are compared by reference (==), so callers must pass the same interned String instances as
// the literals.
if ("popout" == name)
{
	popout = value;
}
else if ("multitap" == name)
{
	multitap = value;
}
else
{
	ret = super.localSet(name, value);
}
return ret;
}

protected boolean localSet(String name, Object value)
{
boolean ret = true;

if ("buttonListener" == name)
{
	buttonListener = (b_2) value;
}
else
{
	ret = super.localSet(name, value);
}
return ret;
}

protected boolean localSet(String name, String value)
{
boolean ret = true;
if ("image" == name)
{
	imageName = value;
	image = null;
	loadBitmaps();
}
else if ("normalImage" == name)
{
	normalImageName = value;
	normalBitmap = null;
	loadBitmaps();
}
else if ("pressedImage" == name)
{
	pressedImageName = value;
	pressedBitmap = null;
	loadBitmaps();
}
else if ("characters" == name)
{
	textLayout = null;
	// An empty value throws StringIndexOutOfBoundsException before "character" and "characters"
	// change.
	character = value.charAt(0);
	characters = value;
	repaintView();
}
else if ("text" == name)
{
	textLayout = null;
	text = value;
	repaintView();
}
else
{
	ret = super.localSet(name, value);
}
return ret;
}

protected Object localGet(String name)
{
Object obj = null;
if ("characters" == name)
{
	obj = characters;
}
else if ("text" == name)
{
	obj = text;
}
else if ("type" == name)
{
	obj = new Double(type);
}
else if ("popoutAdjust" == name)
{
	obj = new Double(popoutOffset);
}
else
{
	obj = super.localGet(name);
}
return obj;
}

/**
 * A fontColor value is truncated to int and applied by deriving a colored copy of the current
 * font. Any type other than TYPE_NORMAL turns popout off.
 */
protected boolean localSet(String name, double value)
{
boolean ret = true;
if ("fontColor" == name)
{
	fontColor = (int) value;
	font = font.deriveColoredInstance((int) value);
	repaintView();
}
else if ("type" == name)
{
	type = (int) value;
	if (type != TYPE_NORMAL)
	{
		popout = false;
	}
}
else if ("popoutAdjust" == name)
{
	popoutOffset = value;
	repaintView();
}
else
{
	ret = super.localSet(name, value);
}
return ret;
}

/**
 * A stretchable image is preferred: it is stretched to the requested size and gets stretch padding
 * applied. Otherwise the plain bitmap is used, and a null name yields null.
 */
protected Bitmap2 loadBitmap(String name, double width, double height)
{
Bitmap2 bitmap = null;
if (name != null)
{
    StretchableBitmap stretchable = ImageManager.getInstance().getStretchable(name);
	if (stretchable != null)
	{
		bitmap = stretchable.getStretchedInstance(width, height);
		applyStretchPadding(bitmap);
	}
	else
	{
		bitmap = ImageManager.getInstance().getBitmap(name);
	}
}
return bitmap;
}

protected void loadBitmaps()
{
if (pressedBitmap == null)
{
	// With popout on, the pressed bitmap is 2.2 times the key height so it covers the popped-up
	// label. The highlight bitmap is key-sized; without popout, both fields share one bitmap.
	if (popout)
	{
		pressedBitmap = loadBitmap(pressedImageName, width, 2.2*height);
		highlightBitmap = loadBitmap(pressedImageName, width, height);
	}
	else
	{
		pressedBitmap = loadBitmap(pressedImageName, width, height);
		highlightBitmap = pressedBitmap;
	}
}
if (normalBitmap == null)
{
	normalBitmap = loadBitmap(normalImageName, width, height);
}
if (image == null)
{
	image = loadBitmap(imageName, width, height);
}
if (multitap && smallNormalBitmap == null)
{
	// The multitap cells are requested at 4 by 4 from the same image names.
	smallNormalBitmap = loadBitmap(normalImageName, 4, 4);
}
if (multitap && smallPressedBitmap == null)
{
	smallPressedBitmap = loadBitmap(pressedImageName, 4, 4);
}
}

/**
 * Three paths: in multitap popout state it commits the highlighted character and clears focus. A
 * multitap long press types the first character and enters state 3. Otherwise it opens the popout
 * row (state 2).
 */
public void run()
{
if (multitap && pressState == 2)
{
	if (highlightIndex >= 0 && highlightIndex < characters.length())
	{
		typeChar(characters.charAt(highlightIndex));
		pressState = 0;
		KeyboardManager.getInstance().setFocusView(null);
		repaintView();
	}
}
else
{
	if (multitap)
	{
		typeChar(characters.charAt(0));
		pressState = 3;
	}
	else
	{
		pressState = 2;
		double rootWidth = getRootView().width;
		double myWidth = width*characters.length();
		// keep the popout inside the root view
		if (translatedX + myWidth > rootWidth)
		{
			// Worked example with root 320, translatedX 280, width 40 and 3 characters: myWidth is
			// 120, and 400 exceeds 320, so the offset becomes -80.
			popoutOffset = rootWidth - myWidth - translatedX;
		}
		// Selects the cell under the finger: with offset -80 and width 40 the index is 2.
		highlightIndex = (int) (-popoutOffset/width);
	}
	repaintView();
}
}

/**
 * Every PoolPoint is marked in use at the end, whatever its index.
 */
public void handleInput(PoolItem item)
{
if (item instanceof PoolPoint)
{
	PoolPoint ev =  (PoolPoint) item;
	if (ev.getIndex() == 0)
	{
		FocusManager.setPrimaryView(this);
		if (multitap)
		{
			if (pressState == 0)
			{
				// The multitap hold timer starts only from idle, not while the character row is
				// already cycling.
				TaskScheduler.getInstance().postDelayed(this, 500);
			}
		}
		else
		{
			pressState = 1;
			// The long-press popout is scheduled only when there is more than one alternative.
			if (characters != null && characters.length() > 1)
			{
				TaskScheduler.getInstance().postDelayed(this, 500);
			}
			if (type == TYPE_BACKSPACE)
			{
				// Backspace acts on the press itself, then repeats after 500 ms and every 100 ms
				// after that until release or drag-off.
				sendKeyCode(type);
				TaskScheduler.getInstance().postDelayed(repeatTask, 500);
			}
		}
		runMethodOnObject(buttonListener, "buttonPressed", this);
		repaintView();
	}
	else if (ev.getIndex() == 1)
	{
		FocusManager.clearPrimaryView(this);
		TaskScheduler.getInstance().cancelTimed(this);
		if (multitap && pressState == 3)
		{
			pressState = 0;
		}
		else if (multitap)
		{
			if (pressState == 0)
			{
				// The first multitap tap opens the row with the second character highlighted and
				// the offset at -4.
				pressState = 2;
				highlightIndex = 1;
				popoutOffset = -4;
				KeyboardManager.getInstance().setFocusView(this);
			}
			else if (pressState == 2)
			{
				// Later taps advance the highlight and wrap to 0 after the last character.
				highlightIndex ++;
				if (highlightIndex >= characters.length())
				{
					highlightIndex = 0;
				}
			}
			// Worked example: index 2 gives -8. The value is animated over 200 ms through rawset
			// between the duration call and the commit.
			double newOffset = highlightIndex*-4;
			AnimatorModule.getInstance().setAnimationDuration(200);
			rawset("popoutAdjust", new Double(newOffset));
			AnimatorModule.getInstance().commitAnimations();
			// Injected as a preview only; run(), posted 700 ms later, types it for real unless
			// another tap cancels the timer first.
			injectChar(characters.charAt(highlightIndex), true);
			repaintView();
			TaskScheduler.getInstance().postDelayed(this, 700);
		}
		else
		{
			if (pressState == 1)
			{
				if (type == TYPE_NORMAL)
				{
					typeChar(character);
				}
				else if (type == TYPE_BACKSPACE)
				{
					TaskScheduler.getInstance().cancelTimed(repeatTask);
				}
				else
				{
					sendKeyCode(type);
				}
			}
			else if (pressState == 2 && highlightIndex >= 0 && highlightIndex < characters.length())
			{
				typeChar(characters.charAt(highlightIndex));
			}
			pressState = 0;
		}
		runMethodOnObject(buttonListener, "buttonClicked", this);
		repaintView();
	}
	else if (!multitap && ev.getIndex() == 2)
	{
		if (pressState != 1 && pressState != 0)
		{
			if (pressState == 2)
			{
				// Worked example with x 10, offset -80 and width 40: (10 + 80) / 40 = 2.
				highlightIndex = (int) ((ev.getX() - popoutOffset)/width);
				repaintView();
			}
		}
		else if ((ev.getX() < 0 || ev.getX() > width) ||
				(ev.getY() < height - (2.2*height) ||
						ev.getY() > height))
		{
			// Off the key: the hold timer and the backspace repeat stop with the press.
			pressState = 0;
			TaskScheduler.getInstance().cancelTimed(this);
			TaskScheduler.getInstance().cancelTimed(repeatTask);
			repaintView();
		}
		else
		{
			pressState = 1;
			repaintView();
		}
	}
	item.markInUse();
}
}

/**
 * Posts the same bit, 128, that the backspace key code uses, then reposts itself every 100 ms
 * until it is cancelled.
 */
private static class AutoRepeatTask implements Runnable
{
public void run()
{
PooledFlags flags = ObjectPools.acquireFlags();
flags.setBits(128);
TaskScheduler.getInstance().postEvent(flags);
TaskScheduler.getInstance().postDelayed(repeatTask, 100);
}
}

/**
 * Dismiss hides the keyboard and posts nothing. Each other type sets a single bit, and a type with
 * no case here posts flags with no bit set by this switch.
 */
private void sendKeyCode(int keyType)
{
if (TYPE_DISMISS == keyType)
{
	KeyboardManager.getInstance().hide();
}
else
{
	PooledFlags flags = ObjectPools.acquireFlags();
	switch (keyType)
	{
	case TYPE_UP:
		flags.setBits(1);
		break;
	case TYPE_DOWN:
		flags.setBits(2);
		break;
	case TYPE_LEFT:
		flags.setBits(4);
		break;
	case TYPE_RIGHT:
		flags.setBits(8);
		break;
	case TYPE_RETURN:
		flags.setBits(16);
		break;
	case TYPE_BACKSPACE:
		flags.setBits(128);
		break;
	}
	TaskScheduler.getInstance().postEvent(flags);
}
}

private void typeChar(char chr)
{
injectChar(chr, false);
}

/**
 * A zero character is ignored. Preview injections do not notify the listener with keyInjected.
 */
private void injectChar(char c, boolean preview)
{
if (c != 0)
{
	PooledCharFlag cf = ObjectPools.acquireChar();
	cf.set(c, preview);
	TaskScheduler.getInstance().postEvent(cf);
	if (!preview)
	{
		runMethodOnObject(buttonListener, "keyInjected", this);
	}
}
}

/**
 * Cancels any pending run() and types the highlighted character. characters must be non-null and
 * highlightIndex must be within its length.
 */
public void finishRepeat()
{
TaskScheduler.getInstance().cancelTimed(this);
typeChar(characters.charAt(highlightIndex));
pressState = 0;
}

/**
 * Requires at least six arguments: the target button followed by five values. It rebuilds the
 * font, reapplies a nonzero fontColor and clears the cached text layout.
 */
private final static class SetFontFunction implements i
{
public int a(h args, int numArgs)
{
KeyboardButton btn = (KeyboardButton) args.a(0);
if (numArgs < 6)
{
	throw new RuntimeException("Incorrect number of arguments, expecting 5 arguments: dest, fontname, size, cache, bold");
}
else
{
	btn.font = FontManager.getInstance().loadFont((String) args.a(1), (String) args.a(2),
			((Double) args.a(3)).doubleValue(),
			((Boolean) args.a(4)),
			((Boolean) args.a(5)).booleanValue());
	if (btn.fontColor != 0)
		btn.font = btn.font.deriveColoredInstance(btn.fontColor);
	btn.textLayout = null;
	btn.repaintView();
}
return 0;
}
}
}
