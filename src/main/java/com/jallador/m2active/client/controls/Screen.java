/*
 * Holds the static display state of the client: a root view, a stack of pushed screens, popup and
 * alert views above them, and the softkey label settings. render lays these views out and paints
 * them from bottom to top, with the softkey labels last. redraw sends size events from the top
 * down, and dispatchEvent routes input from the alert view downward. pushScreen, popScreen and
 * removeScreen change the stack and refresh the softkey labels for whatever is now on top.
 * setDisplay must run before rounding, pushing or popping, since these read display or
 * inverseScale. register must create the singleton before redraw or buildMenu use it.
 */
package com.jallador.m2active.client.controls;

import java.util.Stack;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PooledDoublePair;
import com.jallador.m2active.client.platform.DisplayInfo;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.ObjectPools;
import com.jallador.m2active.client.runtime.TaskScheduler;

import a.a.a.a.b_2;
import a.a.a.a.f;

public class Screen extends BaseOperation {

    protected static DisplayInfo display;
    /**
     * One device pixel in layout units, equal to 1 divided by the display scale factor. A scale
     * factor of 2 gives 0.5.
     */
    protected static double inverseScale;
    protected static Screen instance;
    /**
     * Follows the registered constants. Mode 0 shows softkeys when a menu or an active menu
     * exists, mode 1 always shows them, and mode 2 shows them only while an active menu exists.
     */
    protected static int softkeyMode = 0;
    protected static boolean menuAvailable = false;
    protected static String menuLabel = "Menu";
    protected static String selectLabel = null;
    protected static String backLabel = null;
    protected static String defaultLabel = null;
    protected static String alternateLabel = null;
    protected static String exitLabel = "Exit";
    protected static int labelColor = 0xFFFFFF;
    protected static int labelBackgroundColor = 0;
    protected static int labelBackgroundAlpha = 255;
    protected static double labelMargin = 0.75;
    /**
     * Height of the label bar as last computed by render.
     */
    protected static double softkeyHeight = 0;
    protected static boolean rotationAllowed = true;
    protected static boolean useAlternateLabel = false;
    protected static View2 rootScreen = new View2();
    static {
        // Each of the three base views is marked as a root, attached and displayed once when the
        // class loads.
        rootScreen.setRoot(true);
        rootScreen.attach();
        rootScreen.onDisplay();
    }
    protected static Stack screenStack = new Stack();
    protected static View2 popupScreen = new View2();
    static {
        popupScreen.setRoot(true);
        popupScreen.attach();
        popupScreen.onDisplay();
    }
    protected static View2 alertScreen = new View2();
    static {
        alertScreen.setRoot(true);
        alertScreen.attach();
        alertScreen.onDisplay();
    }
    protected static ObjectList buffer = new ObjectList(0, 1);
    protected static Button activeMenu = null;
    private f sizeChangedHandler = null;

    public Screen() {
        super("Screen");
    }

    public static void register() {
        registerClass("Screen", Screen.class);
        registerLocalProperty("skLabelColor");
        registerLocalProperty("skLabelBackgroundColor");
        registerLocalProperty("skLabelBackgroundAlpha");
        registerLocalProperty("skLabelMargin");
        registerLocalProperty("showSoftkeyIndicators");
        registerLocalProperty("isLandscape");
        registerLocalProperty("isPortrait");
        registerLocalProperty("screenSizeChanged");
        registerLocalProperty("isTouchscreen");
        registerLocalProperty("closeMenuLabel");
        registerLocalProperty("pixelDensity");
        registerLocalProperty("allowRotation");
        registerConstant("SOFTKEYS_SHOW_WHEN_NEEDED",
            new Double(0.0));
        registerConstant("SOFTKEYS_SHOW",
            new Double(1.0));
        registerConstant("SOFTKEYS_HIDE",
            new Double(2.0));
        instance = new Screen();
        commitStaticClass(instance);
    }

    public static void setDisplay(DisplayInfo d) {
        display = d;
        setScaleFactor(d.getScaleFactor());
    }

    public static void setScaleFactor(double f) {
        inverseScale = 1.0d / f;
    }

    /**
     * Rounds half away from zero to a multiple of inverseScale. With inverseScale 0.5, 3.3 becomes
     * 6.6 + 0.5 = 7.1, which truncates to 7 and gives 3.5; -3.3 gives -3.5.
     */
    public static double roundToPixel(double f) {
        return (f >= 0) ? ((int)((f / inverseScale) + 0.5)) * inverseScale : -(((int)((-f / inverseScale) + 0.5)) * inverseScale);
    }

    /**
     * Converts a value to a number that is between the requested
     * value and 0 and that is evenly divisible by the inverse
     * scale factor (e.g. devices with display scaling).
     */
    public static double floorToPixel(double f) {
        return ((int)(f / inverseScale)) * inverseScale;
    }

    public static double getVisibleInset() {
        DisplayInfo platformDisplay = Platform.getInstance().getScreen();
        double visibleHeight = platformDisplay.getPhysicalHeight();

        // Takes the smallest non-zero y among the alert children that lie above the physical
        // bottom. With height 480 and a child at y 400, the inset is 80. Children at y 0, or no
        // children at all, leave the inset at 0.
        if (alertScreen.children != null && alertScreen.children.size() > 0) {
            int size = alertScreen.children.size();
            for (int j = 0; j < size; j++) {
                View2 view = (View2)alertScreen.children.elementAt(j);
                if (view.y < visibleHeight && view.y != 0) {
                    visibleHeight = view.y;
                }
            }
        }

        return platformDisplay.getPhysicalHeight() - visibleHeight;
    }

    public static void render(Graphics graphics) {
        // Layout last active screen (so we can check whether
        // to render lower screens)
        boolean completeOverlap = false;
        if (screenStack.size() > 0) {
            View2 lastScreen =
                (View2)screenStack.peek();
            // The top screen is laid out until it is clean, with no pass limit, so its final size
            // is known before the overlap check.
            while (lastScreen.isLayoutDirty()) {
                lastScreen.layout();
            }
            // Determine if we are fully overlapping
            // previous screen and background
            completeOverlap =
                ((lastScreen.opaque ||
                  (lastScreen.focused &&
                   lastScreen.focusedBackColorOpacity == 255) ||
                  (!lastScreen.focused &&
                   lastScreen.backColorOpacity == 255)) &&
                 0 == lastScreen.x && 0 == lastScreen.y &&
                 lastScreen.width >= rootScreen.width &&
                 lastScreen.height >= rootScreen.height);

        }

        // Layout root screen (if still required)
        int layoutCount = 0;
        // The other views get at most five layout passes per frame, so a view that keeps marking
        // itself dirty cannot stall rendering.
        while (rootScreen.isLayoutDirty() &&
               layoutCount < 5) {
            rootScreen.layout();
            ++layoutCount;
        }

        // Layout popup screen (if still required)
        layoutCount = 0;
        while (popupScreen.isLayoutDirty() &&
               layoutCount < 5) {
            popupScreen.layout();
            ++layoutCount;
        }

        // Layout alert screen (if still required)
        layoutCount = 0;
        while (alertScreen.isLayoutDirty() &&
               layoutCount < 5) {
            alertScreen.layout();
            ++layoutCount;
        }

        DisplayInfo display = Platform.getInstance().getScreen();

        // Paint root view when needed
        if (!completeOverlap && screenStack.size() <= 1) {
            rootScreen.paint(graphics);
        }

        if (screenStack.size() > 0) {
            if (screenStack.size() > 1) {
                // Paint previous screen
                View2 previousScreen = (View2)screenStack.elementAt(screenStack.size() - 2);
                if (!completeOverlap) {
                    // Make sure layout is active
                    if (previousScreen.isLayoutDirty()) {
                        previousScreen.layout();
                    }
                    // Paint previous screen
                    double translateX = previousScreen.x;
                    double translateY = previousScreen.y;
                    // Screens paint in their own coordinates, so graphics is shifted by the screen
                    // position and shifted back afterwards.
                    graphics.translate(translateX, translateY);
                    previousScreen.paint(graphics);
                    graphics.translate(-translateX, -translateY);
                }
            }

            // Paint last screen with offset
            View2 lastScreen = (View2)screenStack.peek();
            double translateX = lastScreen.x;
            double translateY = lastScreen.y;
            graphics.translate(translateX, translateY);
            lastScreen.paint(graphics);
            graphics.translate(-translateX, -translateY);
        }

        // Popup and alert views are painted after the stack so they appear above every screen.
        popupScreen.paint(graphics);
        alertScreen.paint(graphics);

        // Paint the softkey labels at the bottom of the screen
        if (display.requiresSoftkeyIndicators() && softkeysShown()) {
            double screenWidth = display.getPhysicalWidth();
            double screenHeight = display.getPhysicalHeight();
            // Undoes any remaining translation and clips to the whole display, so the label bar is
            // drawn in absolute coordinates.
            graphics.translate(-graphics.getTranslatedX(), -graphics.getTranslatedY());
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Font labelFont = FontManager.getInstance().getDefaultFont();
            // A new listener is set on the default font each time this runs. The bar is drawn only
            // once the colored font has finished loading.
            labelFont.setFontLoaderListener(new RepaintListener());
            Font coloredFont = labelFont.deriveColoredInstance(labelColor);
            if (coloredFont.hasFinishedLoading()) {
                double fontHeight = coloredFont.getFontHeight();
                double menuWidth = 0;
                if (menuLabel != null) {
                    menuWidth = coloredFont.stringWidth(menuLabel);
                }
                String labelToPaint = selectLabel;
                double selectWidth = 0;
                boolean exitAvailable = isExitAvailable();
                if (labelToPaint != null) {
                    selectWidth = coloredFont.stringWidth(labelToPaint);
                }
                else if (Platform.getInstance().getPlatform().requiresExitKey() && exitAvailable) {
                    labelToPaint = exitLabel;
                    selectWidth = coloredFont.stringWidth(labelToPaint);
                }
                // Both labels share one slot width: the wider label plus two margins. Example:
                // widths 30 and 24 with margin 0.75 give labelWidth 31.5, and a font height of 12
                // gives softkeyHeight 13.5.
                double centerWidth = (selectWidth > menuWidth) ? selectWidth : menuWidth;
                double padding = 2.0d * labelMargin;
                double labelWidth = centerWidth + padding;
                softkeyHeight = fontHeight + padding;
                graphics.setFont(coloredFont);
                int originalStyle = graphics.setStyle(2);
                // Alpha goes into the top byte and the color keeps its low 24 bits, so alpha 128
                // with 0x123456 gives 0x80123456. The same value is used as both background and
                // foreground color.
                graphics.setBackgroundColor((labelBackgroundAlpha << 24) + (labelBackgroundColor & 0xFFFFFF));
                graphics.setForegroundColor((labelBackgroundAlpha << 24) + (labelBackgroundColor & 0xFFFFFF));
                graphics.drawRect(0, screenHeight - softkeyHeight, screenWidth, softkeyHeight);
                graphics.setStyle(originalStyle);

                // Without pointer support, refresh whether a menu is available
                if (!Screen.display.hasPointerSupport()) {
                    refreshMenuState();
                }

                if (menuAvailable && menuLabel != null) {
                    // The menu label goes into the left slot and the select or exit label into the
                    // right slot, each offset by half of its slot's unused width.
                    graphics.drawString(menuLabel,
                                        (labelWidth - menuWidth) / 2.0d,
                                        0,
                                        labelWidth,
                                        screenHeight - labelMargin,
                                        36);
                }
                if (labelToPaint != null) {
                    graphics.drawString(labelToPaint,
                         screenWidth - labelWidth + ((labelWidth - selectWidth) / 2.0d),
                         0,
                         labelWidth,
                         screenHeight - labelMargin,
                         36);
                }
            }
        }
    }

    public static boolean isExitAvailable() {
        View2 topScreen = null;
        if (screenStack.size() > 0) {
            topScreen = (View2)screenStack.peek();
        }
        else {
            topScreen = rootScreen;
        }

        // The exit option is read from the top pushed screen, or from the root view when nothing
        // is pushed.
        return Platform.getInstance().getPlatform().requiresExitKey() &&
                topScreen.hasExitOption();
    }

    public static void setSoftkeyMode(int mode) {
        int oldMode = softkeyMode;
        softkeyMode = mode;
        // A new size is requested only when the mode change alters whether softkeys are shown,
        // since only then does the usable height change.
        if (softkeysShownFor(oldMode) != softkeysShownFor(mode)) {
            refreshSize();
        }
    }

    public static double getSoftkeyHeight() {
        if (Platform.getInstance().getScreen().requiresSoftkeyIndicators() && softkeysShown()) {
            Font labelFont = FontManager.getInstance().getDefaultFont();
            if (labelFont.hasFinishedLoading()) {
                // Uses the same formula as the bar height in render. It returns zero while the
                // font is loading or the bar is hidden.
                return labelFont.getFontHeight() + (2.0d * labelMargin);
            }
        }
        return 0;
    }

    public static void refreshSize() {
        DisplayInfo displayInfo = Platform.getInstance().getScreen();
        double requestWidth = displayInfo.getPhysicalWidth();
        // The usable size excludes the softkey bar. It is posted to the task scheduler as a pooled
        // width and height pair instead of being applied directly.
        double requestHeight = displayInfo.getPhysicalHeight() - getSoftkeyHeight();
        PooledDoublePair event =
            ObjectPools.acquireDoublePair();
        event.set(requestWidth, requestHeight);
        TaskScheduler.getInstance().postEvent(event);
    }

    public static void setMenuLabel(String s) {
        menuLabel = s;
    }

    public static void setSelectLabel(String s) {
        selectLabel = s;
    }

    public static void setBackLabel(String s) {
        backLabel = s;
    }

    public static void setDefaultLabel(String s) {
        defaultLabel = s;
    }

    public static void setAlternateLabel(String s) {
        alternateLabel = s;
    }

    public static void setExitLabel(String s) {
        exitLabel = s;
    }

    public static void setLabelBackgroundColor(int i) {
        labelBackgroundColor = i;
    }

    public static void setLabelBackgroundAlpha(int alpha) {
        // Clamped to fit the alpha byte used in render, so -5 becomes 0 and 300 becomes 255.
        labelBackgroundAlpha = (alpha < 0) ? 0 :
                               ((alpha > 255) ? 255 : alpha);
    }

    public static void setLabelColor(int i) {
        labelColor = i;
    }

    public static void setLabelMargin(double i) {
        labelMargin = i;
    }

    public static View2 getRootScreen() {
        return rootScreen;
    }

    public static View2 getPopupScreen() {
        return popupScreen;
    }

    public static View2 getAlertScreen() {
        return alertScreen;
    }

    public static Button getActiveMenu() {
        return activeMenu;
    }

    public static boolean hasActiveMenu() {
        return activeMenu != null;
    }

    public static View2 popScreen() {
        View2 lastScreen = null;
        // Does nothing and returns null on an empty stack.
        if (screenStack.size() > 0) {
            lastScreen = (View2)screenStack.peek();
            // The screen is detached, popped, disposed and unmarked as root, in that order.
            // Softkeys then follow the new top screen, or the root view if the stack is now empty.
            lastScreen.onDetach();
            screenStack.pop();
            lastScreen.dispose();
            lastScreen.setRoot(false);
            View2 topScreen = rootScreen;
            if (screenStack.size() > 0) {
                topScreen = (View2)screenStack.peek();
            }
            updateSoftkeys(topScreen);
            display.requestRepaint();
        }
        return lastScreen;
    }

    public static void removeScreen(View2 screen) {
        // onDetach is called even when the screen is not on the stack. The remaining steps run
        // only for stacked screens.
        screen.onDetach();
        int stackIndex = screenStack.indexOf(screen);
        if (stackIndex != -1) {
            screenStack.removeElement(screen);
            screen.dispose();
            screen.setRoot(false);
            // After removal, the index equals the new size only if the screen was on top. Example:
            // removing index 2 from a stack of 3 leaves size 2, so softkeys are refreshed;
            // removing index 0 does not refresh them.
            if (stackIndex == screenStack.size()) {
                View2 topScreen = rootScreen;
                if (screenStack.size() > 0) {
                    topScreen = (View2)screenStack.peek();
                }
                updateSoftkeys(topScreen);
            }
            display.requestRepaint();
        }
    }

    public static View2 peekScreen() {
        return (screenStack != null && !screenStack.empty()) ? (View2)screenStack.peek() : null;
    }

    public static void pushScreen(View2 view) {
        // The screen is sized to the display minus the softkey bar, then attached before it is
        // pushed. onDisplay runs once it is on the stack.
        view.setWidth(display.getPhysicalWidth());
        view.setHeight(display.getPhysicalHeight() - getSoftkeyHeight());
        view.setRoot(true);
        view.attach();
        screenStack.push(view);
        view.onDisplay();
        updateSoftkeys(view);
        DisplayInfo displayInfo = Platform.getInstance().getScreen();
        // A size event with the same usable size goes only to the new screen, not to the rest of
        // the stack.
        PooledDoublePair event =
            ObjectPools.acquireDoublePair();
        event.set(displayInfo.getPhysicalWidth(), displayInfo.getPhysicalHeight() - getSoftkeyHeight());
        view.dispatchEvent(event);
        display.requestRepaint();
    }

    public static boolean checkLandscape() {
        return display.isLandscape();
    }

    public static boolean checkPortrait() {
        return display.isPortrait();
    }

    public static void resetScreens() {
        // Replaces every view and the stack with new instances. The root view is attached and
        // displayed again, while the new popup and alert views are only marked as roots.
        rootScreen = new View2();
        rootScreen.setRoot(true);
        rootScreen.attach();
        rootScreen.onDisplay();
        screenStack = new Stack();
        popupScreen = new View2();
        popupScreen.setRoot(true);
        alertScreen = new View2();
        alertScreen.setRoot(true);
        display.reset();
    }

    public static void redraw(double width, double height) {
        // Dispatch resize
        PooledDoublePair event =
            ObjectPools.acquireDoublePair();
        // Each view gets its own freshly acquired pair, so no event object is shared between
        // dispatches.
        event.set(width, height);
        rootScreen.dispatchEvent(event);
        // Screens are resized from the top down. The loop stops at the first screen that fully
        // covers the root, using the same overlap test as render.
        int i = screenStack.size() - 1;
        for (; i >= 0; --i) {
            View2 screen = (View2)screenStack.elementAt(i);
            boolean completeOverlap =
                    ((screen.opaque ||
                      (screen.focused &&
                       screen.focusedBackColorOpacity == 255) ||
                      (!screen.focused &&
                       screen.backColorOpacity == 255)) &&
                     0 == screen.x && 0 == screen.y &&
                     screen.width >= rootScreen.width &&
                     screen.height >= rootScreen.height);
            event = ObjectPools.acquireDoublePair();
            event.set(width, height);
            screen.dispatchEvent(event);
            // Only the screens below are skipped; the popup and alert views, the keyboard
            // constraint refresh and the screenSizeChanged handler still follow.
            if (completeOverlap) {
                // A screen that completely hides the
                // screens below it ends the resize dispatch to the stack
                break;
            }
        }
        event = ObjectPools.acquireDoublePair();
        event.set(width, height);
        popupScreen.dispatchEvent(event);
        event = ObjectPools.acquireDoublePair();
        event.set(width, height);
        alertScreen.dispatchEvent(event);

        KeyboardManager kbm = KeyboardManager.getInstance();
        kbm.refreshConstraint();

        // Dispatch to event handler
        Object[] arguments = new Object[2];
        arguments[0] = new Double(width);
        arguments[1] = new Double(height);
        // Width and height are passed as Doubles to the screenSizeChanged handler stored by
        // localSet. This reads instance, so register must have run first.
        instance.runFunctionOnMainThread(instance.sizeChangedHandler, arguments);
    }

    // Collect the menu items of the top screen
    public void addMenuItems(ObjectList items) {
        // The list is cleared first so repeated calls do not pile up items.
        items.clearAll();
        View2 topScreen = rootScreen;
        if (screenStack.size() > 0) {
            topScreen = (View2)screenStack.peek();
        }
        topScreen.collectMenuItems(items);
    }

    public static void buildMenu(View2 menuScreen, MenuAction handler) {
        ObjectList optionsArray = new ObjectList();
        optionsArray.clearAll();
        menuScreen.removeAllSubViews();
        menuScreen.layoutManager = LayoutManagers.verticalBoxLayout;
        instance.addMenuItems(optionsArray);
        double itemHeight = FontManager.getInstance().getDefaultFont().getFontHeight();
        for (int i = 0; i < optionsArray.size(); i++) {
            // Each collected item is an Object array holding the label text, the button action and
            // the invocation text, in that order.
            Object[] optionArray = (Object[])optionsArray.elementAt(i);
            String itemText = (String)optionArray[0];
            b_2 action = (b_2)optionArray[1];
            String invocationText = (String)optionArray[2];
            // add Button subview.
            Button button = new Button();
            // Each button is one and a half font heights tall, so a font height of 12 gives 18.
            button.preferredHeight = itemHeight / 2.0 + itemHeight;
            button.backColorOpacity = 255;
            button.backColor = 0x00000532;
            button.focusedBackColorOpacity = 255;
            button.focusedBackColor = 0x003E7DA4;
            // white text color
            button.setFontColor(0xFFFFFF);
            button.text = itemText;
            // Use context mode handling, but allow external button listener as well
            button.contextMode = true;
            button.contextActionName = invocationText;
            button.contextListener = handler;
            button.buttonListener = action;
            menuScreen.addSubView(button);
        }
        menuScreen.invalidateLayout();
    }

    public static void dispatchEvent(PoolItem event) {
        // Process event
        getAlertScreen().dispatchEvent(event);
        if (!event.isInUse()) {
            getPopupScreen().dispatchEvent(event);
        }
        // Only propagate to the root view when no screen is pushed
        View2 screen = Screen.peekScreen();
        if (!event.isInUse() && screen != null) {
            screen.dispatchEvent(event);
        }
        if (screen == null && !event.isInUse()) {
            getRootScreen().dispatchEvent(event);
        }
    }

    private static boolean softkeysShown() {
        return softkeysShownFor(softkeyMode);
    }

    private static boolean softkeysShownFor(int mode) {
        // menuAvailable is recomputed on every call, so each query walks the top screen's menu items.
        refreshMenuState();
        return ((mode == 1 ||
                 (mode == 0 &&
                  menuAvailable)) ||
                hasActiveMenu());
    }

    private static void refreshMenuState() {
        // A menu counts as available when the top screen, or the root view when the stack is
        // empty, yields any menu item or has a controller.
        View2 menuScreen = rootScreen;
        if (screenStack.size() > 0) {
            menuScreen = (View2)screenStack.peek();
        }
        ObjectList itemList = new ObjectList();
        menuScreen.collectMenuItems(itemList);
        menuAvailable = (itemList.size() > 0 ||
                         menuScreen.hasController());
    }

    public static void updateSoftkeys(View2 view) {
        if (view != null) {
            // The view's last leaf is cast to Button, so a leaf of another type throws
            // ClassCastException. Its text sets the select label, and defaultLabel is used when
            // that text is null.
            activeMenu = (Button)view.findLastLeaf();
            if (activeMenu != null) {
                String activeLabel = activeMenu.text;
                setSelectLabel((activeLabel == null) ? defaultLabel : activeLabel);
            }
            else if (useAlternateLabel) {
                setSelectLabel(alternateLabel);
            }
            else {
                setSelectLabel(backLabel);
            }

            // Without pointer support, refresh the menu state
            // and the softkey mode
            if (!display.hasPointerSupport()) {
                refreshMenuState();
                setSoftkeyMode(softkeyMode);
            }
        }
    }

    protected boolean localSet(String member, boolean b) {
        boolean match = false;

        // Unlike the other localSet overloads, this one matches with equals, so any String with
        // this content works. Allowing rotation passes orientation 0, and disallowing it passes 1.
        if ("allowRotation".equals(member)) {
            this.rotationAllowed = b;
            if (rotationAllowed) {
                Platform.getInstance().getScreen().setOrientation(0);
            }
            else {
                Platform.getInstance().getScreen().setOrientation(1);
            }
            match = true;
        }
        else {
            match = super.localSet(member, b);
        }
        return match;
    }

    protected boolean localSet(String member, double d) {
        // Each softkey property updates its static setting and requests a repaint. Every member
        // returns true, handled or not, and none is passed to the superclass.
        if ("skLabelColor" == member) {
            setLabelColor((int)d);
            display.requestRepaint();
        }
        else if ("skLabelBackgroundColor" == member) {
            setLabelBackgroundColor((int)d);
            display.requestRepaint();
        }
        else if ("skLabelBackgroundAlpha" == member) {
            setLabelBackgroundAlpha((int)d);
            display.requestRepaint();
        }
        else if ("skLabelMargin" == member) {
            setLabelMargin(d);
            display.requestRepaint();
        }
        else if ("showSoftkeyIndicators" == member) {
            setSoftkeyMode((int)d);
            display.requestRepaint();
        }
        return true;
    }

    protected boolean localSet(String member, String s) {
        return super.localSet(member, s);
    }

    protected boolean localSet(String member, f function) {
        boolean match = false;
        // Only screenSizeChanged is accepted. Other function members return false without reaching
        // the superclass.
        if ("screenSizeChanged" == member) {
            sizeChangedHandler = function;
            match = true;
        }
        return match;
    }

    protected Object localGet(String member) {
        Object result = null;

        // The display checks are returned as Boolean objects and pixelDensity as a Double.
        if ("isLandscape" == member) {
            result = (checkLandscape()) ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ("isPortrait" == member) {
            result = (checkPortrait()) ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ("isTouchscreen" == member) {
            result = (display.hasPointerSupport()) ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ("pixelDensity" == member) {
            result = new Double(Platform.getInstance().getScreen().getDPI());
        }
        else {
            result = super.localGet(member);
        }
        return result;
    }

}
