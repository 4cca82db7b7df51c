/*
 * Implements a navigation controller view: a stack of ControllerView objects shown under a
 * navigation bar, with script functions and properties registered in register(). pushController,
 * popController and popToRootController change viewStack, move the controller that slides away
 * into leavingView, rebuild the bar through layoutViews and start a slide by setting
 * animationOffset to +1 or -1 and queuing it back to 0 on AnimatorModule. The animator writes
 * animationOffset through localSet, which disposes leavingView once the value reaches 0; while it
 * is non-zero, every push and pop is ignored. layoutChildren sizes the bar and the visible
 * controllers, and paintSubViews shifts them by animationOffset times the width. The inner
 * NavigationBar paints a gradient derived from backColor and a centred barTitle kept clear of
 * leftView and rightView.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.ModuleManager;
import com.jallador.m2active.client.util.ColorUtil;
import a.a.a.a.h;
import a.a.a.a.i;
import java.util.Stack;

/**
 * Navigation controller that shows a stack of controller views below a navigation bar
 */
public class NavigationControllerView extends ControllerView implements LayoutStrategy, ViewObserver {
    /**
     * Registers the class under its script name with ControllerView as parent, then the five
     * script functions and the five local properties; commitClass is called after all of them.
     */
    static public void register() {
        registerClass("NavigationControllerView", NavigationControllerView.class);
        registerParent("ControllerView");
        registerMethod("newWithRootController", new NewWithRootFunction());
        registerMethod("popControllerView", new PopFunction());
        registerMethod("pushControllerView", new PushFunction());
        registerMethod("popToRoot", new PopToRootFunction());
        registerMethod("setTitleFont", new SetTitleFontFunction());
        registerLocalProperty("navigationBar");
        registerLocalProperty("backButton");
        registerLocalProperty("titleBarColor");
        registerLocalProperty("titleFontColor");
        registerLocalProperty("navigationBarHidden");
        commitClass();
    }
    
    /**
     * Create a navigation controller up
     */
    public NavigationControllerView() {
        super("NavigationControllerView");
        
        // This view lays out its own children; layoutChildren rejects any other view. It also
        // picks the focus candidate (nextFocus).
        layoutManager = this;
        blender = this;
        
        // The bar uses a border layout; layoutViews places its subviews through layoutHintValue,
        // giving 4 to the left view, 3 to the right view and 0 to a title view.
        navigationBar = new NavigationBar();
        navigationBar.layoutManager = LayoutManagers.borderLayout;
        // layoutChildren copies preferredHeight into the bar's height whenever it is positive, so
        // this fixes the bar at 6.5 tall.
        navigationBar.preferredHeight = 6.5;
        // Mid grey; NavigationBar.paintBackground derives its gradient and edge-line colours from
        // this value, and the titleBarColor property overwrites it.
        navigationBar.backColor = 0x7f7f7f;
        
        // One shared back button, reused for every controller whose predecessor offers only a
        // backTitle; layoutViews replaces its text each time it is used.
        backButton = new Button();
        backButton.setText("Back");
        backButton.resizeToContent = true;
        backButton.preferredWidth = 8.0;
        backButton.setMargins(1.0);
        backButton.normalImageName = "backbutton_normal.326.9.png";
        backButton.pressedImageName = "backbutton_pressed.326.9.png";
        backButton.focusedImageName = "backbutton_focused.326.9.png";
        backButton.layoutHintValue = 4;
        // With this view as listener, onEnd pops the top controller when the button reports its
        // end event.
        backButton.setActionListener(this);
        // layoutViews overwrites this flag on every layout with whether more than one controller
        // is stacked.
        backButton.backButton = true;
        
        // The default font is not recoloured with the initial titleFontColor here; only setFont or
        // a titleFontColor write applies that colour.
        titleFont = FontManager.getInstance().getDefaultFont();
        
        // Only the bar is a subview at first; controllers are added and removed as subviews by
        // push and pop.
        addSubView(navigationBar);
    }
    
    /**
     * Create a navigation controller, attaching an already loaded module
     * @param moduleName
     */
    public NavigationControllerView(String moduleName) {
        // The default setup runs first, so the bar and back button exist before the module is
        // attached; an unloaded module raises a RuntimeException instead of being loaded.
        this();
        if (ModuleManager.isLoaded(moduleName)) {
            attachModule(moduleName, "NavigationControllerView");
        } else {
            throw new RuntimeException("Module not loaded yet");
        }
    }
    
    @Override
    public void loadModule(String module) {
        // Unlike the String constructor, this attaches without checking ModuleManager.isLoaded.
        attachModule(module, "NavigationControllerView");
    }
    
    /**
     * signal we have been created
     */
    @Override
    public void attach() {
        super.attach();
        // Rebuilds the bar for whatever is already stacked, such as a root pushed before
        // attachment.
        updateCurrentView();
    }
    
    /**
     * Rebuilds the bar from the top controller and, with two or more stacked, the one beneath it,
     * which supplies the back view or back title; an empty or null stack does nothing.
     */
    public void updateCurrentView() {
        if (viewStack != null && viewStack.size() > 0) {
            ControllerView current = (ControllerView)viewStack.peek();
            ControllerView prior = null;
            if (viewStack.size() > 1) {
                prior = (ControllerView)viewStack.elementAt(viewStack.size() - 2);
            }
            if (current != null) {
                layoutViews(current, prior);
            }
        }
    }
    
    /**
     * Fills the bar for current: the right slot from current.rightBarView, the left slot from
     * current.leftBarView or else from prior, and the centre from a titleView or the plain title
     * string painted by NavigationBar. The views are borrowed from the controllers, and their
     * margins and layout hints are overwritten here.
     */
    private void layoutViews(ControllerView current, ControllerView prior) {
        // These are cleared first because the bar's painter reads them to keep the centred title
        // clear of the side views. A stale value would shift the title, and a stale title would
        // be painted for a controller with no title string or with its own titleView.
        leftView = null;
        rightView = null;
        barTitle = null;
        
        // Clearing the bar first keeps views of the previously shown controller from staying in
        // it.
        navigationBar.removeAllSubViews();
        
        if (current.rightBarView != null) {
            rightView = current.rightBarView;
            // The inner margin facing the title is 1.25 and the outer one 0.5; the left view gets
            // the mirror image below.
            rightView.marginLeft = 1.25;
            rightView.marginRight = 0.5;
            rightView.layoutHintValue = 3;
            navigationBar.addSubView(rightView);
        }
        
        // Precedence for the left slot: current's own leftBarView, then prior's backView, then the
        // back button when prior has a backTitle; with none of these, as for the root, the left
        // slot stays empty.
        if (current.leftBarView != null) {
            leftView = current.leftBarView;
        } else if (prior != null && prior.backView != null) {
            leftView = prior.backView;
        } else if (prior != null && prior.backTitle != null) {
            leftView = backButton;
            backButton.setText(prior.backTitle);
        }
        
        if (leftView != null) {
            leftView.marginLeft = 0.5;
            leftView.marginRight = 1.25;
            leftView.layoutHintValue = 4;
            navigationBar.addSubView(leftView);
        }
        
        // A titleView takes precedence, and barTitle is only set when there is none, so the two
        // are never shown together.
        View2 titleView = null;
        if (current.titleView != null) {
            titleView = current.titleView;
        } else if (current.title != null) {
            barTitle = current.title;
        }
        
        if (titleView != null) {
            titleView.layoutHintValue = 0;
            navigationBar.addSubView(titleView);
        }
        
        // True only when there is a controller to go back to; a stack holding just the root gives
        // false.
        backButton.backButton = viewStack.size() > 1;
        
        // Softkeys follow the controller now on top of the stack.
        Screen.updateSoftkeys(current);
    }
    
    /**
     * Push a controler view onto the stack and display it.
     * @param controller
     */
    public void pushController(final ControllerView controller) {
        // A push during a running slide (animationOffset non-zero) is dropped without error and
        // the controller is not stacked.
        if (0 == animationOffset) {
            controller.ensureViewLoaded();
            
            // Only a push onto a non-empty stack animates; the first controller appears at once
            // and takes the invalidateLayout branch below.
            if (viewStack.size() > 0) {
                animationOffset = 1.0;
            }
            
            ControllerView prior = null;
            if (viewStack.size() > 0) {
                prior = (ControllerView)viewStack.peek();
            }
            
            /*
             * get rid of the currentView but keep it so that we can animate
             */
            viewStack.push(controller);
            
            // Focus is read before prior is detached, so it moves to the new controller only if
            // prior held it.
            boolean hasFocus = false;
            if (prior != null) {
                hasFocus = prior.focused;
                if (prior.parentView != null) {
                    /*
                     * remove the old root view from the super view hierachy
                     * but keep it for animating
                     */
                    leavingView = prior;
                    // prior stays on viewStack beneath the new controller; it is only detached and
                    // removed from the subviews while leavingView keeps it for layoutChildren
                    // during the slide.
                    prior.onDetach();
                    removeSubView(leavingView);
                    prior.parentView = null;
                }
            }
            
            // The back-link is set before the controller is added, so it is in place when
            // layoutViews and setFocusedChild run.
            controller.navigationController = this;
            controller.layoutHintValue = 0;
            addSubView(controller);
            layoutViews(controller, prior);
            if (hasFocus) {
                setFocusedChild(controller, 256);
            }
            
            // Non-zero only when a prior controller existed, so the first push just requests a
            // layout.
            if (0 != animationOffset) {
                startAnimation(true);
            } else {
                invalidateLayout();
            }
        }
    }
    
    public void popController() {
        // Pops only with two or more controllers stacked and no slide running, so the root is
        // never popped here.
        if (0 == animationOffset && viewStack.size() > 1) {
            // The popped controller becomes leavingView and is disposed by localSet once the
            // animator brings animationOffset back to 0.
            leavingView = (View2)viewStack.pop();
            
            boolean hasFocus = leavingView.focused;
            if (leavingView.parentView != null) {
                /*
                 * remove the old root view from the super view hierachy
                 * but keep it for animating
                 */
                leavingView.onDetach();
                removeSubView(leavingView);
                leavingView.parentView = null;
            }
            
            ControllerView currentView = (ControllerView)viewStack.peek();
            // The controller below had been removed from the subviews when it was covered by a
            // push, so it is added back before it becomes the top.
            addSubView(currentView, false);
            
            /*
             * determine the view prior to the view that we are about to switch to
             */
            ControllerView prior = null;
            if (viewStack.size() > 1) {
                prior = (ControllerView)viewStack.elementAt(viewStack.size() - 2);
            }
            
            if (hasFocus) {
                setFocusedChild(currentView, 256);
            }
            
            layoutViews(currentView, prior);
            
            if (viewStack.size() != 0) {
                // A pop slides from animationOffset -1 toward 0.
                startAnimation(false);
            } else {
                invalidateLayout();
            }
        }
    }
    
    
    /**
     * Like popController, but discards every controller above the root. For a stack of root, A and
     * B: B is detached and becomes leavingView, A is only popped off the stack, and the root is
     * added back as a subview and shown.
     */
    public void popToRootController() {
        if (0 == animationOffset && viewStack.size() > 1) {
            leavingView = (View2)viewStack.pop();
            
            if (leavingView.parentView != null) {
                /*
                 * remove the old root view from the super view hierachy
                 * but keep it for animating
                 */
                leavingView.onDetach();
                removeSubView(leavingView);
                leavingView.parentView = null;
            }
            
            /*
             * remove all controllers from the stack
             */
            while (viewStack.size() > 1) {
                viewStack.pop();
            }
            
            /*
             * reattach the new root view to the hierachy for animating to the
             * back
             */
            ControllerView currentView = (ControllerView)viewStack.peek();
            addSubView(currentView);
            
            /*
             * determine the view prior to the view that we are about to switch to
             */
            ControllerView prior = null;
            if (viewStack.size() > 1) {
                prior = (ControllerView)viewStack.elementAt(viewStack.size() - 2);
            }
            
            layoutViews(currentView, prior);
            
            if (viewStack.size() != 0) {
                startAnimation(false);
            } else {
                invalidateLayout();
            }
        }
    }
    
    /**
     * Handle the back input: click the focused button or pop the current controller
     */
    @Override
    public void handleInput(PoolItem evt) {
        // A back flag clicks the active menu button when Screen reports one, else pops the top
        // controller; the event is passed on to super in every case.
        if (evt instanceof PooledFlags) {
            PooledFlags flags = (PooledFlags)evt;
            if (flags.isBack()) {
                Button activeMenu = Screen.getActiveMenu();
                if (activeMenu != null) {
                    activeMenu.performClick();
                } else {
                    popController();
                }
            }
        }
        super.handleInput(evt);
    }
    
    /**
     * start an animation.  The current container will slide horizontally in i.e. the current container will slide from the left or the 
     * right hand side.
     */
    private void startAnimation(boolean pushing) {     
        // The sign tells layoutChildren and paintSubViews which neighbour to show: +1 for a push,
        // -1 for a pop. The animator then drives the property named animationOffset to 0.0 with a
        // duration of 500, writing each step through localSet(String, double).
        if (pushing) {
            animationOffset = 1.0;
        } else {
            animationOffset = -1.0;
        }
        
        AnimatorModule.getInstance().setAnimationDuration(500);
        AnimatorModule.getInstance().queueAnimation(this, "animationOffset", new Double(0.0));
        AnimatorModule.getInstance().commitAnimations();
    }
    
    /**
     * Lay out the navigation bar and the visible controller views
     */
    @Override
    public void layoutChildren(View2 container) {
        // Starts with the full height; the bar's height is subtracted below. With height 100 and
        // the bar at 6.5, the controllers get y = 6.5 and height 93.5.
        double excessHeight = height;
        
        if (container != this) {
            throw new IllegalArgumentException("I can only layout myself");
        }
        
        /*
         * layout visible view
         */
        double navigationHeight = 0;
        if (navBarVisible  && barEnabled) {
            navigationBar.x = 0;
            navigationBar.y = 0;
            double oldWidth = navigationBar.width;
            double oldHeight = navigationBar.height;
            if (navigationBar.preferredHeight > 0) {
                navigationBar.height = navigationBar.preferredHeight;
            }
            navigationBar.width = width;
            // The bar is laid out again only when marked dirty or resized, so its subviews are not
            // relaid on every pass.
            if (navigationBar.layoutDirty || navigationBar.width != oldWidth || navigationBar.height != oldHeight) {
                navigationBar.layout();
            }        
            navigationHeight = navigationBar.height;
            excessHeight -= navigationHeight;
        }
        
        /*
         * layout subviews
         */
        if (viewStack.size() == 1) {
            View2 view = (View2)viewStack.peek();
            view.x = 0;
            view.y = navigationHeight;
            view.width = width;
            view.height = excessHeight;
            view.layout();
        } else if (viewStack.size() >= 2) {
            View2 view = (View2)viewStack.peek();
            View2 transition = null;
            // Here a negative offset picks the controller below the top as the transition, and a
            // positive one picks leavingView.
            if (animationOffset < 0) {
                transition = (View2)viewStack.elementAt(viewStack.size() - 2);
            } else if (animationOffset > 0) {
                transition = leavingView;
            }
            view.x = 0;
            view.y = navigationHeight;
            view.width = width;
            view.height = excessHeight;
            view.layout();
            
            if (transition != null) {
                transition.x = 0;
                transition.y = navigationHeight;
                transition.width = width;
                transition.height = excessHeight;
                transition.layout();
            }
        }
    }
    
    private void setNavBarVisible(final boolean visible) {
        // navBarVisible also gates bar layout and painting, so a hidden bar gives its height to
        // the controllers.
        navBarVisible = visible;
        if (navBarVisible) {
            navigationBar.visible = 0;
        } else {
            navigationBar.visible = 2;
        }
        invalidateLayout();
    }
    
    /**
     * paint the container, transitioning between the containers
     */
    @Override
    protected void paintSubViews(Graphics g) {
        // The bar is painted first and without translation, since layoutChildren puts it at 0, 0.
        if (navBarVisible && barEnabled) {
            navigationBar.paint(g);
        }
        
        if (viewStack != null && viewStack.size() > 0) {
            // At rest only the top controller is painted, translated to its frame origin.
            if (0 == animationOffset) {
                View2 top = (View2)viewStack.peek();
                g.translate(top.x, top.y);
                top.paint(g);
                g.translate(-top.x, -top.y);
            } else {
                // Slide position in pixels: with width 240 and offset 0.5 the top controller is
                // drawn 120 to the right.
                double leftOffset = animationOffset * this.width;
                
                View2 main = (View2)viewStack.peek();
                View2 transition = null;
                if (animationOffset > 0 && viewStack.size() > 1) {
                    transition = (View2)viewStack.elementAt(viewStack.size() - 2);
                } else if (animationOffset < 0) {
                    transition = leavingView;
                }
                
                // The x translation is leftOffset alone, relying on layoutChildren having put the
                // controllers at x = 0.
                g.translate(leftOffset, main.y);
                main.paint(g);
                g.translate(-leftOffset, -main.y);
                
                // The neighbour is drawn one full width away: with width 240 and offset 0.5 the
                // top is at 120 and the neighbour at -120; with offset -0.5 the top is at -120 and
                // leavingView at 120.
                if (animationOffset > 0 && viewStack.size() > 1) {
                    leftOffset -= this.width;
                } else if (animationOffset < 0) {
                    leftOffset += this.width;
                }
                
                g.translate(leftOffset, main.y);
                if (transition != null) {
                    transition.paint(g);
                }
                g.translate(-leftOffset, -main.y);
            }
        }
    }
    
    
    /**
     * set a double precision property
     */
    @Override
    protected boolean localSet(final String key, final double value) {
        // Keys are matched by reference with ==, so a key only matches when it is the same String
        // object as the literal, for example another literal or an interned string; the animator's
        // writes to animationOffset arrive here.
        boolean handled;
        if ("animationOffset" == key) {
            animationOffset = value;
            // Reaching 0 ends the slide: leavingView is disposed and cleared, and push and pop are
            // accepted again.
            if (0 == animationOffset) {
                if (leavingView != null) {
                    leavingView.dispose();
                }
                leavingView = null;
            }
            handled = true;
        } else if ("titleBarColor" == key) {
            if (navigationBar != null) {
                // The double is truncated to an int and used as a packed 0xRRGGBB colour by
                // NavigationBar.
                navigationBar.backColor = (int)value;
            }
            handled = true;
        } else if ("titleFontColor" == key) {
            // The colour is kept so a later setFont can recolour its new font, and the back button
            // receives it as its fontColor.
            titleFontColor = (int)value;
            if (titleFont != null) {
                titleFont = titleFont.deriveColoredInstance(titleFontColor);
            }
            backButton.localSet("fontColor", value);
            handled = true;
        } else {
            handled = super.localSet(key, value);
        }
        return handled;
    }
    
    /**
     * get an object property
     */
    @Override
    protected Object localGet(final String key) {
        Object result;
        if ("animationOffset" == key) {
            // Returned boxed as a Double, matching the Double target queued in startAnimation.
            result =  new Double(animationOffset);
        } else if ("backButton" == key) {
            result = backButton;
        } else if ("navigationBar" == key) {
            result = navigationBar;
        } else {
            result = super.localGet(key);
        }
        return result;
    }
    
    /**
     * set an object field
     */
    @Override
    protected boolean localSet(final String key, final Object value) {
        // Both views can be read through localGet, but any object write to either key throws.
        if ("backButton" == key) {
            throw new RuntimeException("backButton is a read-only property");
        } else if ("navigationBar" == key) {
            throw new RuntimeException("navigationBar is a read-only property");
        }
        return super.localSet(key, value);
    }
    
    /**
     * set a boolean property
     */
    @Override
    protected boolean localSet(final String key, final boolean value) {
        boolean handled;
        // navigationBarHidden is inverted into setNavBarVisible; localGet has no case for it, so
        // reads go to super.
        if ("navigationBarHidden" == key) {
            setNavBarVisible(!value);
            handled = true;
        } else {
            handled = super.localSet(key, value);
        }
        return handled;
    }
    
    @Override
    public View2 nextFocus(View2 hint, View2 aimlessFocus, int flags) {
        View2 result;
        // Focus goes to the top controller only when more than one is stacked and it was not the
        // last candidate (so findNextFocus cannot loop on it); otherwise null is returned.
        if (viewStack.size() > 1 && aimlessFocus != viewStack.peek()) {
            result = (View2)viewStack.peek();
        } else {
            result = null;
        }
        return result; 
    }
    
    /**
     * Button listener interface method
     */
    @Override
    public void onEnd(Button button) {
        // Any end event from the back button pops, under the same guards as popController: no
        // slide running and at least two controllers stacked.
        popController();
    }
    
    /**
     * Set the font to use for painting the title
     * @param fontFace
     * @param fontStyle
     * @param pointSize
     * @param cache
     * @param bold
     */
    public void setFont(final String fontFace, final String fontStyle, final double pointSize, final Boolean cache, final boolean bold) {
        // cache is passed on as a boxed Boolean; a stored titleFontColor of 0 leaves the loaded
        // font's own colour.
        titleFont = FontManager.getInstance().loadFont(fontFace, fontStyle, pointSize, cache, bold);      
        if (titleFontColor != 0) {
            titleFont = titleFont.deriveColoredInstance(titleFontColor);
        }
        invalidateLayout();
    }
    
    @Override
    public void onBegin(Button button) {}
    
    @Override
    public void onMove(Button button) {}
    
    /**
     * Navigation bar view component
     */
    class NavigationBar extends View2 {
        
        /**
         * Caps its input at 100.0 and prints a line to standard output when it does; values at or
         * below 100 pass unchanged.
         */
        private double clamp(double input) {
            if (input > 100.0) {
                System.out.println("Clamp " + input + " to 1.0");
                input = 100.0;
            }
            return input;
        }
        
        @Override
        protected void paintBackground(Graphics g) {
            
            // The gradient bitmap is built on the first paint that finds no backBitmap and then
            // reused; it takes the bar's width and height at that moment.
            if (backBitmap == null) {
                /*
                 * use the supplied color to derive the various gradients
                 */
                int alpha = 255;
                // backColor is read as 0xRRGGBB with alpha fixed at 255; for the default 0x7f7f7f
                // each channel is 127.
                int red = (backColor >> 16) & 0xFF;
                int green = (backColor >> 8) & 0xFF;
                int blue = backColor & 0xFF;
                
                // ColorUtil.toComponents yields four components; each variant below keeps the
                // first two and scales the last two, e.g. topBrighter uses 0.8 of the third and
                // 1.5 of the fourth, the latter capped at 100 by clamp.
                double[] hsl = ColorUtil.toComponents(alpha, red, green, blue);
                
                int topBrighter = ColorUtil.pack(hsl[0], hsl[1], hsl[2] * 0.8, clamp(hsl[3] * 1.5));
                int topDarker = ColorUtil.pack(hsl[0], hsl[1], hsl[2], clamp(hsl[3] * 1.05));
                
                int bottomLighter = ColorUtil.pack(hsl[0], hsl[1], hsl[2], hsl[3] * 0.95);
                int bottomDarker = ColorUtil.pack(hsl[0], hsl[1], hsl[2], hsl[3] * 0.5);
                
                int topLine = ColorUtil.pack(hsl[0], hsl[1], hsl[2] * 0.5, hsl[3] * 1.5);
                int bottomLine = ColorUtil.pack(hsl[0], hsl[1], hsl[2], hsl[3] * 0.31);
                
                /*
                 * create the background image
                 */
                backBitmap = Platform.getInstance().getBitmapFactory().createBitmap(width, height);
                Graphics bitmapGraphics = backBitmap.getGraphics();
                // Upper half fades from topBrighter to topDarker, lower half from bottomLighter to
                // bottomDarker, each getHeight()/2.0 tall, starting at y = 0 and at the midpoint.
                bitmapGraphics.fillGradient(0, 0, backBitmap.getWidth(), backBitmap.getHeight() / 2.0, topBrighter, topDarker);
                bitmapGraphics.fillGradient(0, backBitmap.getHeight() / 2.0, backBitmap.getWidth(), backBitmap.getHeight() / 2.0, bottomLighter, bottomDarker);
                bitmapGraphics.setForegroundColor(topLine);
                bitmapGraphics.drawLine(0, 0, width, 0);
                bitmapGraphics.setForegroundColor(bottomLine);
                // The bottom line sits Screen.inverseScale above the bar's lower edge, matching
                // the top line drawn at y = 0.
                bitmapGraphics.drawLine(0, height - Screen.inverseScale, width, height - Screen.inverseScale);
            }
            
            // An invalid bitmap is skipped, while the title and the base painting below still run.
            if (backBitmap != null && backBitmap.isValid()) {
                g.drawBitmap(backBitmap, 0, 0);
            }
            
            if (barTitle != null) {
                g.setFont(titleFont);
                double textWidth = titleFont.stringWidth(barTitle);
                double leftWidth = 0;
                double rightWidth = 0;
                
                if (leftView != null) {
                    // Side widths include both margins set in layoutViews, e.g. a left view 10
                    // wide reserves 10 + 0.5 + 1.25 = 11.75.
                    leftWidth = leftView.width + leftView.marginLeft + leftView.marginRight;
                }
                
                if (rightView != null) {
                    rightWidth = rightView.width + rightView.marginLeft + rightView.marginRight;
                }
                
                // When the title fits between the side views it is centred on the whole bar and
                // then shifted just enough to clear the nearer side; otherwise it is wrapped into
                // the box between them, starting at leftWidth.
                if (textWidth <= width - leftWidth - rightWidth) {
                    double offset = 0;
                    double halfTextWidth = textWidth / 2;
                    double xCentre = width / 2;
                    
                    /*
                     * shift the centred title so that it does not overlap the left or right view
                     */
                    if (xCentre - leftWidth < halfTextWidth) {
                        // Example: width 100, leftWidth 20, no right view, text 70 wide; it fits
                        // in 80, xCentre - leftWidth is 30 < 35, so offset is 5 and the text
                        // starts at 50 - 35 + 5 = 20, right at the left view's edge.
                        offset = halfTextWidth - (xCentre - leftWidth);
                    } else if (xCentre- rightWidth < halfTextWidth) {
                        offset = -(halfTextWidth - (xCentre - rightWidth));
                    }
                    g.drawString(barTitle, width / 2 - halfTextWidth + offset, 0, textWidth - offset + Screen.inverseScale, height, 6);
                } else {
                    double boxWidth = width - leftWidth - rightWidth;
                    g.drawTextBlock(g.layoutText(barTitle, boxWidth, height, 134), leftWidth, 0);
                }
                
            }
            
            /*
             * draw subviews
             */
            super.paintBackground(g);
        }
    }
    
    /**
     * set the font that should be used to paint the titles
     */
    static private final class SetTitleFontFunction implements i {
        @Override
        public int a(h args, int nargs) {
            NavigationControllerView self = (NavigationControllerView)args.a(0);
            // Six values are required in all; the five after the target go to setFont in order as
            // face, style, size as a Double, cache left as a Boolean, and bold unboxed.
            if (nargs != 6) {
                throw new RuntimeException("Incorrect number of arguments, expecting 5 arguments: dest, fontname, size, cache, bold");
            }
            self.setFont((String)args.a(1), (String)args.a(2), ((Double)args.a(3)).doubleValue(), ((Boolean)args.a(4)), ((Boolean)args.a(5)).booleanValue());
            return 0;
        }
    }
    
    static private class PopToRootFunction implements i {
        @Override
        public int a(h args, int nargs) {
            // Only the target view is needed, so exactly one value is accepted; like the other
            // functions except NewWithRootFunction, this returns 0.
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting view to add and optional layout hint");
            }
            NavigationControllerView self = (NavigationControllerView)args.a(0);
            self.popToRootController();
            return 0;
        }
    }
    
    static private class PopFunction implements i {
        @Override
        public int a(h args, int nargs) {
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting view to add and optional layout hint");
            }
            NavigationControllerView self = (NavigationControllerView)args.a(0);
            self.popController();
            return 0;
        }
    }
    
    static private class PushFunction implements i {
        @Override
        public int a(h args, int nargs) {
            // Needs exactly two values, the navigation controller and the ControllerView to push;
            // during a slide the push is silently skipped.
            if (nargs != 2) {
                throw new RuntimeException("Incorrect number of arguments, expecting view to add and optional layout hint");
            }
            NavigationControllerView self = (NavigationControllerView)args.a(0);
            self.pushController((ControllerView)args.a(1));
            return 0;
        }
    }
    
    static private class NewWithRootFunction implements i {
        @Override
        public int a(h args, int nargs) {
            // Exactly one value, the root controller, is accepted; a new navigation controller is
            // built around it.
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting <controllerview>");
            }
            ControllerView rootController = (ControllerView)args.a(0);
            NavigationControllerView navigationController = new NavigationControllerView();
            // The new stack is empty, so this push shows the root at once without animating.
            navigationController.pushController(rootController);
            args.a(navigationController);
            // Returns 1, where the other script functions return 0.
            return 1;
        }
    }
    
    /**
     * Slide position: 0 at rest, +1 when a push starts, -1 when a pop starts; any non-zero value
     * blocks push and pop.
     */
    private double animationOffset = 0.0;
    /**
     * Controller sliding out; set by push and pop, disposed and cleared by localSet when
     * animationOffset reaches 0.
     */
    private View2 leavingView = null;
    /**
     * Read together with navBarVisible; both must be true for the bar to be laid out and painted.
     */
    private boolean barEnabled = true;
    private boolean navBarVisible = true;
    private Button backButton = null;
    
    /*
     * If barEnabled is set to true, then this view will be used 
     */
    private View2 navigationBar = null;
    
    /*
     * The viewStack contains the visited controller views.
     */
    private Stack viewStack = new Stack();
    
    /**
     * Applied to titleFont only by setFont or a titleFontColor write, not to the default font set
     * in the constructor.
     */
    private int titleFontColor = 0xffffff;
    
    /**
     * Set only by layoutViews when the top controller has a title and no titleView; NavigationBar
     * paints it.
     */
    private String barTitle;
    private Font titleFont;
    /**
     * Borrowed bar views recorded so NavigationBar can reserve their widths around the title;
     * layoutViews resets both on each call.
     */
    private View2 leftView;
    private View2 rightView;
}
