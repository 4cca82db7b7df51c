/*
 * Runs an application screen with a row of tabs, each tab button tied to one content view.
 * addTabItem and addSelectedTabItem record a TabItem, build a TabButton for it, store the view
 * under that button in tabViews and rebuild the bar's grid. A tap reaches onEnd, which asks the
 * script's shouldSelectTab callback and then swaps the content through setActiveTab. The bar sits
 * either directly in this view, when the screen always shows the menu, or in a popup that openMenu
 * pushes and closeMenu removes after a delay, and menuOpen tracks which state holds. Script code
 * drives all of this through the functions and local properties registered in registerBindings.
 */
package com.jallador.m2active.client.controls;

import java.util.Enumeration;
import java.util.Hashtable;

import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.ModuleManager;
import com.jallador.m2active.client.runtime.TaskScheduler;

/**
 * A view that presents an application with a tab bar.
 */
public class TabControllerView extends ControllerView implements Blender, ViewObserver, MenuAction {
	/**
	 * The button currently marked selected, kept in step with selectedTab by onEnd,
	 * addSelectedTabItem and setActiveTab.
	 */
	private TabButton selectedButton = null;
	/**
	 * The content view now attached to this view. It stays null until the first tab is added, and
	 * addTabItem uses that null to pick the first tab.
	 */
	private View2 selectedTab = null;
	private TabBar tabBar;
	private Font defaultFont;
	/**
	 * TabItems in the order added. Its size gives the next 1-based index and the grid column
	 * count.
	 */
	private ObjectList tabItems = new ObjectList();
	/**
	 * Maps each TabButton to its content view. The Hashtable's key order is not the tab order, and
	 * setActiveTab does not rely on order.
	 */
	private Hashtable tabViews = new Hashtable();
	
	/**
	 * True while the tab bar counts as shown: in always-displayed mode it starts true, otherwise
	 * it is true while the popup is pushed. localGet reports tabBarHidden from it.
	 */
	private boolean menuOpen = false;
	/**
	 * The popup that holds tabContainer. It is null in always-displayed mode, and every use is
	 * behind a shouldAlwaysDisplayMenu check.
	 */
	View2 menuView = null;
	private View2 tabContainer = null;
	private View2 menuPanel = null;
	private Font customFont = null;
	/**
	 * The script function asked before a tab is selected; it stays null until the shouldSelectTab
	 * property is set.
	 */
	private f shouldSelectTabCallback = null;
	/**
	 * Shown on the menu soft key while the popup is open, and set through the closeMenuLabel
	 * property.
	 */
	private String closeMenuLabel = "Close Menu";
	String openMenuLabel = "Menu";
	private String exitMenuLabel = "Exit";
	
	/**
	 * Create a view that displays a tab bar, letting users switch between views by tapping on tab items.
	 */
	public TabControllerView() {
		super("TabControllerView");
		blender = this;                
		tabContainer = new View2();
		// tabContainer stacks its children vertically and takes its size from them, so in popup
		// mode the bar sits under menuPanel.
		tabContainer.layoutManager = LayoutManagers.verticalBoxLayout;
		tabContainer.blender = LayoutManagers.verticalBoxLayout;
		tabContainer.resizeToContent = true;
		tabContainer.layoutHintValue = 2;
		tabBar = new TabBar();
		// This view lays out with a border layout. Content views get layout hint 0 and the bar, in
		// always-displayed mode, hint 2.
		layoutManager = LayoutManagers.borderLayout;
		blender = LayoutManagers.borderLayout;
		// The bar's preferred height is 8, rounded to a whole pixel.
		tabBar.preferredHeight = Screen.roundToPixel(8.0);
		defaultFont = FontManager.getInstance().getDefaultFont();
		// Tab titles are drawn in white over the dark bar gradient.
		defaultFont = defaultFont.deriveColoredInstance(0xffffff); 
		focusable = true;
		// There are two modes. If the menu is always displayed, the tab bar itself is the content
		// view and menuOpen starts true. Otherwise the bar sits in a stacked container below a
		// zero-height menuPanel, inside a MenuPanel popup that openMenu pushes.
		if(Platform.getInstance().getScreen().shouldAlwaysDisplayMenu()) {
			tabBar.layoutHintValue = 2;
			addSubView(tabBar);
		    menuOpen = true;
		} else {
			menuView = new MenuPanel();
			menuView.layoutManager = LayoutManagers.borderLayout;
			menuPanel = new View2();
			// menuPanel starts with zero height and grows to fit whatever Screen.buildMenu puts
			// into it when openMenu runs.
			menuPanel.resizeToContent = true;
			menuPanel.preferredHeight = 0.0;
			menuPanel.backColorOpacity = 160;
			menuPanel.backColor = 0xffffff;
			tabContainer.addSubView(menuPanel);
			tabContainer.addSubView(tabBar);
			// Focus inside the popup starts on the bar rather than on the empty menuPanel.
			tabContainer.focusedChild = tabBar;
			menuView.addSubView(tabContainer);
		}
    }
	
	/**
	 * Register scripting access to this view.
	 */
	public static void registerBindings() {
        // Every registration falls between registerClass and commitClass. The methods take the
        // view as their first argument, and the listed properties are read and written through the
        // localGet and localSet overrides below.
        registerClass("TabControllerView", TabControllerView.class);
        registerParent("ControllerView");
        registerMethod("addTabItem", new AddTabFunction());
        registerMethod("addSelectedTabItem", new AddSelectedTabFunction());
        registerMethod("newController", new NewControllerFunction());
        registerMethod("setFont", new SetFontFunction());
        registerMethod("setActiveTab", new SetActiveTabFunction());
        registerLocalCallbackProperty("shouldSelectTab");
        registerLocalProperty("tabBarHidden");
        registerLocalProperty("closeMenuLabel");
        registerLocalProperty("openMenuLabel");
        registerLocalProperty("exitAppLabel");
        commitClass();
	}
    
    private static class NewControllerFunction implements i {
        public int a(h frame, int cnt) {
            // Exactly one argument, the module name. The constructor throws if that module is not
            // loaded yet.
            if (cnt != 1) throw new RuntimeException("Incorrect number of arguments, expecting <dest>, <table>");
            String module = (String)frame.a(0);
            // The new view is pushed as the single result, which is why this returns 1.
            frame.a(new TabControllerView(module));
            return 1;
        }
    }
    
    /**
     * Private, so only script code reaches it, through newController.
     */
    private TabControllerView ( String moduleName ) {
        this();
        // The check runs after this() has built the view, so a missing module throws and that view
        // is simply dropped.
        if ( !ModuleManager.isLoaded(moduleName) ) {
            throw new RuntimeException ( "Module not loaded yet" );
        }
        attachModule(moduleName, "TabControllerView");
    }
    
    public void onDisplay() {
    	super.onDisplay();
    	// The soft keys go back to mode 0 on every display, as they also do in openMenu and
    	// closeMenu.
    	Screen.setSoftkeyMode(0);
    }
    
    /**
     * Attach a module to this controller. The controller will use method callbacks from the module.
     * @param moduleName name of the module that takes care of this controller.
     */
    public void loadModule ( String moduleName ) {
        // This attaches the same way as the module constructor, but without checking that the
        // module is loaded.
        attachModule(moduleName, "TabControllerView");
    }
    
	/**
	 * Add a view inside the tab bar controller, attached to a tab item with title and image.
	 * @param title title for tab item.
	 * @param image image name for tab item, without the .png extension.
	 * @param view view for a particular tab item.
	 */
	public void addTabItem(String title, String image, View2 view) {
		TabItem item = new TabItem();
		// All three state paths name the same file; the button states differ only through
		// TabButton.apply.
		item.imagePath = image + ".png";
		item.selectedImagePath = item.imagePath;
		item.disabledImagePath = item.imagePath;
		item.view = view;
		item.title = title;
		// Indexes are 1-based: the first tab gets 1. This is the number passed to shouldSelectTab.
		item.index = tabItems.size() + 1 ;
		tabItems.appendElement(item);
		TabButton button = createTabButton(item);
		// createTabButton already sets bottom alignment when there is a title; this line covers
		// image-only tabs too.
		button.valign = 'b';
		if ( customFont != null ) {
		    button.font = customFont;
		}
		// Buttons are the keys through which onEnd finds a tab's view. view must not be null,
		// because Hashtable rejects null values.
		tabViews.put(button, view);
		tabBar.addSubView(button);
		// Only the first tab added this way is selected and shown. Later calls leave the selection
		// alone.
		if(selectedTab == null) {
			selectedButton = button;
			selectedButton.setSelected(true);
			view.layoutHintValue = 0;
			selectedTab = view;
			addSubView(view);
		}
		// The grid is rebuilt after the tab is counted, so it has one column more than before.
		updateTabBar();
	}
	
	private static final class AddTabFunction implements i {
        public int a(h frame, int cnt) {
            // Four slots: self, then title, image and view in the order read below. Nothing is
            // returned to the script.
            if (4 != cnt) {
                throw new IllegalArgumentException("Wrong number of arguments, expecting self, image, title, view");
            }
            ((TabControllerView)frame.a(0)).addTabItem((String)frame.a(1), (String)frame.a(2), (View2)frame.a(3));
            return 0;
        }
    }
	
	/**
	 * Add a view inside the tab bar controller.  This method is similar to <code>addTabItem</code> but preselects the view
	 * @param title title for tab item.
	 * @param image image name for tab item, without the .png extension.
	 * @param view view for a particular tab item.
	 */
	public void addSelectedTabItem(String title, String image, View2 view) {
		TabItem item = new TabItem();
		item.imagePath = image + ".png";
		item.selectedImagePath = item.imagePath;
		item.disabledImagePath = item.imagePath;
		item.view = view;
		item.title = title;
		// The same 1-based numbering as addTabItem, so shouldSelectTab sees one sequence across
		// both methods.
		item.index = tabItems.size() + 1 ;
		tabItems.appendElement(item);
		TabButton button = createTabButton(item);
		button.valign = 'b';
		if ( customFont != null ) {
			button.font = customFont;
		}
		tabViews.put(button, view);
		tabBar.addSubView(button);
		// The new tab always takes the selection, and setActiveTab swaps it in even when no tab
		// was shown before.
		if(selectedButton != null) {
			selectedButton.setSelected(false);
		}
		selectedButton = button;
		selectedButton.setSelected(true);
		updateTabBar();
		// setActiveTab detaches the old content view and also deselects its button.
		setActiveTab(view);
	}
	
	private static final class AddSelectedTabFunction implements i {
        public int a(h frame, int cnt) {
            // The same argument layout as addTabItem: self, title, image, view.
            if (4 != cnt) {
                throw new IllegalArgumentException("Wrong number of arguments, expecting self, image, title, view");
            }
            ((TabControllerView)frame.a(0)).addSelectedTabItem((String)frame.a(1), (String)frame.a(2), (View2)frame.a(3));
            return 0;
        }
    }
	
	private void updateTabBar() {
		// The grid is rebuilt on every add, so its size follows the tab count.
		tabBar.layoutManager = LayoutManagers.getGridLayout(tabItems.size(), 1);
		// The same grid object serves as the bar's blender.
		tabBar.blender = tabBar.layoutManager;
		tabBar.invalidateLayout();
		// This view lays out again too, since the bar's content changed.
		invalidateLayout();
	}
	
	private TabButton createTabButton(TabItem item) {
		TabButton button = new TabButton();
		button.layoutManager = LayoutManagers.borderLayout;
		button.tabItem = item;
		// A tab without a title keeps Button's defaults for font, alignment and padding.
		if(item.title != null) {
		    button.setText(item.title);
			// This gives the white default font. addTabItem then replaces it with customFont when
			// setFont has been called.
			button.propagateStyle(defaultFont);
			button.align = 'c';
			button.valign = 'b';
			button.paddingBottom = 0.3;
		}
		if(item.imagePath != null) {
			button.normalImageName = item.imagePath;
			button.focusedImageName = item.selectedImagePath;
			button.pressedImageName = item.disabledImagePath;
		}
		// Every tab button reports to this view, so taps arrive in onEnd.
		button.setActionListener(this);
		return button;
	}
	
	/**
	 * Select a view by clicking on a Button control representing a tab item.
	 * @param button Button control related to the tab item.
	 */
	public void onEnd( Button button ) {
	    if ( button instanceof TabButton ) {
    	    // The callback is asked before any state changes, so a refusal leaves the selection
    	    // and the content as they were.
    	    if ( canSelectTab(((TabButton)button).tabItem.index) ) {
    	        // Null only for a button that was never added through the add methods.
    	        View2 view = (View2)tabViews.get(button);
    	        if ( button instanceof TabButton ) {
    	            if(selectedButton != null) {
    	                selectedButton.setSelected(false);
    	            }
    	            selectedButton = (TabButton)button;
    	            selectedButton.setSelected(true);
    	        }
    	        // Switching to another tab swaps the content. A tap on the current tab only
    	        // refreshes it. In every branch, including a refused tab, the menu is closed.
    	        if ( view != selectedTab && selectedTab != null ) {
    	            setActiveTab(view);
    	            closeMenu(false);
    	        } else {
    	            // If re-selecting same tab, refresh stack
    	            if ( selectedTab instanceof NavigationControllerView ) {
    	                ((NavigationControllerView)selectedTab).updateCurrentView();
    	            }
    	            closeMenu(false);
    	        }
    	    } else {
    	        closeMenu(false);
            }
	    }
	}
	
	/**
	 * The callback gets the 1-based tab index as a Double. A null result counts as permission, and
	 * any non-Boolean result fails the cast.
	 */
	private boolean canSelectTab(int index) {
	    // The index is boxed as a Double, the number type script code receives.
	    Boolean ret = (Boolean)runMethodOnObject(this, shouldSelectTabCallback, new Double(index));
	    if ( ret != null ) {
	        return ret.booleanValue();
	    }
	    return true;
	}
	
	/**
	 * Open the menu popup storing the tab items.
	 * @param animate when the menu is always displayed, show the tab bar only if this parameter is true.
	 */
	public void openMenu(boolean animate) {
		Screen.setSoftkeyMode(0);
	    // menuOpen keeps the popup from being pushed twice.
	    if(!menuOpen) {
	        if ( ! Platform.getInstance().getScreen().shouldAlwaysDisplayMenu() ) {
	        	if(menuPanel != null ) {
	                // The menu panel's contents are rebuilt every time the popup opens.
	                Screen.buildMenu(menuPanel, this);
	        	}
	            // While the popup is open the menu soft key shows closeMenuLabel.
	            Screen.setMenuLabel(closeMenuLabel);
	        	// The popup is pushed and laid out while hidden, then switched to anchored inside
	        	// the 300 ms animation block. The change between the two layouts is what
	        	// commitAnimations plays.
	        	menuView.layoutManager = LayoutManagers.edgeLayout;
	        	Screen.pushScreen(menuView);
	        	menuView.layout();
	            AnimatorModule.getInstance().setAnimationDuration(300);
	        	menuView.layoutManager = LayoutManagers.borderLayout;
	        	menuView.layout();
	        	// Focus moves into the popup before the animation is committed.
	        	menuView.focusFirst();
	        	AnimatorModule.getInstance().commitAnimations();
	            menuOpen = true;
	        } else if ( animate ) {
	            // In always-displayed mode only animate true acts: visible 0 shows the bar and
	            // closeMenu's visible 2 hides it. With animate false nothing changes, menuOpen
	            // included.
	            tabBar.visible = 0;
	            invalidateLayout();
	            menuOpen = true;
	        }
	    }
	}
	
	/**
	 * Close the menu popup storing the tab items.
	 * @param animate when the menu is always displayed, hide the tab bar only if this parameter is true.
	 */
	public void closeMenu(boolean animate) {
		Screen.setSoftkeyMode(0);
		if(menuOpen) {
			if ( ! Platform.getInstance().getScreen().shouldAlwaysDisplayMenu() ) {
			    // The popup case hands a DeferredLayout to the scheduler with a 150 ms delay.
			    // menuOpen drops to false at once, so repeated calls post nothing more.
			    TaskScheduler.getInstance().postDelayed(new DeferredLayout(this), 150);
			    menuOpen = false;
			} else if ( animate ) {
			    // The bar is hidden, and menuOpen becomes false, only when animate is true;
			    // closeMenu(false) leaves an always-displayed bar alone.
			    tabBar.visible = 2;
			    invalidateLayout();
			    menuOpen = false;
			}
		}
	}
	
	/**
	 * The menu action entry point: performing it closes the tab menu the same way a tab tap does.
	 */
	public void perform() {
		closeMenu(false);
	}
	
	public void handleInput(PoolItem e) {
		// While the root screen has events disabled, every event is swallowed here.
		if ( ! Screen.getRootScreen().enabled ) {
		    // Marking the event in use and skipping super keeps it from reaching any child while
		    // events are off.
		    e.markInUse();
		} else {
		    if(e instanceof PooledFlags) {
		        PooledFlags fe = (PooledFlags)e;
		        // With the menu closed, bit 5 opens the popup. This does not happen when the menu
		        // is always displayed or the on-screen keyboard is showing. super.handleInput
		        // still runs after the event is marked in use.
		        if(!menuOpen && (fe.isMenu())) {
	                if ( ! Platform.getInstance().getScreen().shouldAlwaysDisplayMenu() 
	                        && !KeyboardManager.getInstance().isShown()) {
	                    openMenu(false);
	                    e.markInUse();
	                }
		        }	
		    }
		    super.handleInput(e);
		}
	}
	
	/**
	 * Controller lookups stop here, so views inside any tab find this view.
	 */
	public TabControllerView findController() {
		return this;
	}
	
	public void onBegin( Button button ) {
	}
	
	public void onMove( Button button ) {
	}
	
	/**
	 * The popup root. It extends View2 only to watch pointer events before passing them on.
	 */
	private class MenuPanel extends View2 {
	    public void handleInput(PoolItem e) {
	        if(e instanceof PoolPoint) {
	            PoolPoint pe = (PoolPoint)e;
	            // A pointer event with index 1 anywhere in the popup closes the menu, and the
	            // event still reaches the panel's children.
	            if(pe.getIndex() == 1) {
	                closeMenu(false);
	            }
	        }
	        super.handleInput(e);
	    }
	}
	
	/**
	 * Set the font of the tab item or menu text.
	 * @param name face name.
	 * @param style style name.
	 * @param size size of font to create.
	 * @param cache the font cache flag handed to the font manager.
	 * @param bold true if the font should be bolded.
	 */
	public void setFont ( String name, String style, double size, Boolean cache, boolean bold ) {
	    // Buttons already in the bar get the new font directly. customFont is kept for tabs added
	    // later, recoloured white like the default font.
	    if ( tabBar.children != null ) {
	        int count = tabBar.children.size();
	        for ( int index = 0; index < count; index++ ) {
	            ((Button)tabBar.children.elementAt(index)).loadFont(name, style, size, cache, bold);
	        }
	    }
	    customFont = FontManager.getInstance().loadFont(name, style, size, cache, bold);
	    customFont = customFont.deriveColoredInstance(0xffffff);                    
	}
	
	private static final class SetFontFunction implements i {
        public int a(h frame, int cnt) {
            TabControllerView view = (TabControllerView)frame.a(0);
            // Five arguments must follow the view. bold is unboxed, so it must be a non-null
            // Boolean.
            if (cnt < 6) {
                // Only a minimum count is checked, and any extra arguments are ignored. size must
                // be a Double, while cache may be null because it stays boxed.
                throw new RuntimeException("Incorrect number of arguments, expecting 4 arguments: destination, fontname, size, cache");
            }
            view.setFont((String)frame.a(1),(String)frame.a(2),((Double)frame.a(3)).doubleValue(), (Boolean)frame.a(4), ((Boolean)frame.a(5)).booleanValue());
            return 0;
        }
    }
	
	
    protected boolean localSet(String name, boolean value) {
        // Property names are matched with ==, so the name must be the same String instance as the
        // literal, as the registered names are.
        boolean ret = true;
        // true hides the tab bar and false shows it. localGet reports the inverse of menuOpen.
        if ( "tabBarHidden" == name ) {
            if ( value ) {
                // animate true is what lets an always-displayed bar hide or show. In popup mode
                // the flag makes no difference.
                closeMenu(true);
            } else {
                openMenu(true);
            }
        } else {
            ret = super.localSet(name, value);
        }
        return ret;
    }
    
    protected boolean localSet(String name, String value) {
        boolean ret = true;
        if ( "closeMenuLabel" == name ) {
            closeMenuLabel = value;
            // The stored value becomes the menu label the next time openMenu shows the popup.
            Screen.setAlternateLabel(value);
        } else if ( "openMenuLabel" == name ) {
            openMenuLabel = value;
            // This label is applied to the menu key at once as well as stored.
            Screen.setMenuLabel(value);
        } else if ( "exitAppLabel" == name ) {
            // One value sets the exit, back, select and default labels.
            exitMenuLabel = value;
            Screen.setExitLabel(exitMenuLabel);
            Screen.setBackLabel(exitMenuLabel);
            Screen.setSelectLabel(exitMenuLabel);
            Screen.setDefaultLabel(exitMenuLabel);
        } else {
            ret = super.localSet(name, value);
        }
        return ret;
    }
    
    protected boolean localSet(String name, f value) {
        boolean ret = true;
        if ( "shouldSelectTab" == name ) {
            // The callback is kept as given; canSelectTab calls it on every tab tap.
            shouldSelectTabCallback = value;
        } else {
            ret = super.localSet(name, value);
        }
        return ret;
    }
    
    protected Object localGet(String name) {
        if ( "tabBarHidden" == name ) {
            // The value is derived from menuOpen rather than stored, so in popup mode it reads
            // true whenever the popup is closed.
            return menuOpen ? Boolean.FALSE : Boolean.TRUE;
        } else {
            return super.localGet(name);
        }
    }
	
	private static final class SetActiveTabFunction implements i {
        public int a(h frame, int cnt) {
            if (2 != cnt) {
                throw new IllegalArgumentException("Wrong number of arguments, expecting self, tab");
            }
            ((TabControllerView)frame.a(0)).setActiveTab((View2)frame.a(1));
            return 0;
        }
    }
	
    class TabBar extends View2 {
        /**
         * Set once the initial focus has been placed, so focusFirst acts only the first time.
         */
        private boolean initialFocusDone = false;
        private View2 firstView = null;
        private View2 lastFocusedView = null;
        
        /**
         * firstView is the first button added through either overload and never changes
         * afterwards.
         */
        public void addSubView(View2 child) {
            if(firstView == null) {
                firstView = child;
            }
            super.addSubView(child);
        }
        
        protected void addSubView(View2 view, boolean realize) {
            if(firstView == null) {
                firstView = view;
            }
            super.addSubView(view, realize);
        }

        public boolean hasController() {
        	return true;
        }
        
        /**
         * Records the most recent focus target so focusFirst can restore it.
         */
        public void setFocusedChild(View2 child, int action) {
            // Every focus change through this override is recorded before super runs, whatever the
            // action code.
            lastFocusedView = child;
            super.setFocusedChild(child, action);
        }
        
        /**
         * This runs at most once, and only on devices without pointer support. If a child was
         * focused earlier, firstView is focused first and then that child. The first button leads
         * the focus chain and the remembered child ends up focused.
         */
        protected void focusFirst() {
            if(!initialFocusDone && firstView != null) {
                if(!Platform.getInstance().getScreen().hasPointerSupport()) {
	                initialFocusDone = true;
	                if(lastFocusedView == null) {
	                    super.setFocusedChild(firstView, 8);
	                } else {
	                    // Ensure first focused appears first in the focus chain
	                    super.setFocusedChild(firstView, 8);
	                    // These calls go to super and bypass the override above, so restoring
	                    // focus does not change lastFocusedView.
	                    super.setFocusedChild(lastFocusedView, 8);
	                }  
                }
            }
        }

        protected void paintBackground(Graphics g) {
            double scaleFactor = Platform.getInstance().getScreen().getScaleFactor();
            // The line width scales inversely with the device scale factor. Factor 2 gives 0.5.
            g.setLineWidth(1.0 / scaleFactor);
            // The gradient fills only the top half, split at a whole pixel.
            double halfHeight = Screen.roundToPixel(height/2.0);
            g.fillGradient(0, 0, width, halfHeight, 0xff2e2e2e, 0xff151515);
            g.setBackgroundColor(0xff000000);
            int style = g.setStyle(2);
            g.drawRect(0, halfHeight - (2.0 / scaleFactor), width, halfHeight + (2.0 / scaleFactor));
            g.setStyle(style);
            g.setForegroundColor(0xff434343);
            g.drawLine(0, 0, width, 0);
            // The base class paints after the gradient and line, so anything it draws lands on top
            // of them.
            super.paintBackground(g);
        }
                
        public void handleInput(PoolItem e) {
            // A disabled bar swallows every event, and its buttons see none.
            if ( ! enabled ) {
                e.markInUse();
            } else {
                if(e instanceof PooledFlags) {
                    PooledFlags fe = (PooledFlags)e;
                    // While the popup menu is open, an event with bit 6 or bit 5 closes it and is
                    // consumed. A consumed event is not passed on to the bar's children.
                    if(menuOpen && (fe.isBack() || fe.isMenu())) {
                        if ( ! Platform.getInstance().getScreen().shouldAlwaysDisplayMenu() ) {
                            closeMenu(false);
                            e.markInUse();
                        }
                    }
                }
                // An event consumed above, or earlier, never reaches the buttons.
                if ( ! e.isInUse() ) {
                    super.handleInput(e);
                }
            }
        }
    }

	/**
	 * Removes one fixed view from the screen stack when run.
	 */
	static class ViewRunnable implements Runnable {
		private View2 view = null;
		
		public ViewRunnable(View2 view) {
			this.view = view;
		}

		public void run() {
			Screen.removeScreen(view);
		}
	}
	
	class TabButton extends Button implements BitmapFilter {
		protected boolean selected = false;
		public TabItem tabItem = null;
		
		public TabButton() {
			// resizeToContent false lets the bar's grid, not the text or image, set the button's
			// size.
			clipView = false;
			resizeToContent = false;
		}
		
		/**
		 * Selection is kept apart from focus; currentBitmap reads both to pick the image.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
	    /**
	     * Each state bitmap is filtered through apply only while it is still null. paintBackground
	     * can call this on every paint without refiltering.
	     */
	    protected void loadStateImages() {
		    // Load the state images on first use
	        if(disabledBitmap == null) {
	            disabledBitmap = loadFilteredBitmap(disabledImageName, this, 0);
	        }
	        
	        if(focusedBitmap == null) {
	            focusedBitmap = loadFilteredBitmap(focusedImageName, this, 1);
	        }
	        
	        if(pressedBitmap == null) {
	            pressedBitmap = loadFilteredBitmap(pressedImageName, this, 2);
	        }
	        
	        if ( normalBitmap == null ) {
		        normalBitmap = loadFilteredBitmap(normalImageName, this, 3);
		    }
		}
		
		/**
		 * The request codes match loadStateImages: 0 for disabled, 1 for focused, 2 for pressed, 3
		 * for normal. Disabled and unknown codes return the original untouched. Focused and
		 * pressed share one gradient, and normal gets a grey one. The buffer is
		 * Screen.inverseScale wider and taller than the original.
		 */
		public Bitmap2 apply(Bitmap2 original, int request) {
		    Bitmap2 buffer = Platform.getInstance().getBitmapFactory().createBitmap(original.getWidth() + Screen.inverseScale, original.getHeight() + Screen.inverseScale);
		    switch(request) {
		        case 0:
		            return original;
		        case 1:
		            buffer.getGraphics().fillGradient(0, 0, buffer.getWidth(), buffer.getHeight(), 0xffe3f4fe, 0xff00ffff);
		            break;
		        case 2:
			        buffer.getGraphics().fillGradient(0, 0, buffer.getWidth(), buffer.getHeight(), 0xffe3f4fe, 0xff00ffff);
		            break;
		        case 3:
		            buffer.getGraphics().fillGradient(0, 0, buffer.getWidth(), buffer.getHeight(), 0xffafafaf, 0xff505050);
		            break;
		        default:
		            return original;
		    }
		    // The original is combined with the gradient buffer by bitmapOperation mode 2, and
		    // that result becomes the state bitmap cached by loadStateImages.
		    return buffer.getGraphics().bitmapOperation(original, buffer, 2);
		}
		
		public void handleInput(PoolItem e) {
            // super runs first, so Button's own press handling happens before the focus handoff
            // below.
            super.handleInput(e);
            if ( ! enabled ) {
                return;
            }
            // A pointer event with index 1 on a focused button asks the parent to focus it with
            // flag 256, but only when the point lies inside the button's bounds. The focused flag
            // is cleared in either case.
            if ( e instanceof PoolPoint ) {
                PoolPoint pe = (PoolPoint)e;
                if(focused) {
                    if (pe.getIndex() == 1 ) {
                        // Point coordinates are tested against 0..width and 0..height inclusive,
                        // so a release on the very edge still counts as inside.
                        if ( pe.getX() >= 0 && pe.getX() <= width
                        && pe.getY() >= 0 && pe.getY() <= height ) {
                            parentView.setFocusedChild(this, 256);
                        }
                        focused = false;
                    }
                }
            }
		}
		
		/**
		 * A selected button always shows the focused bitmap (filter request 1). A focused but
		 * unselected button shows the normal bitmap (request 3). Only the remaining cases fall
		 * back to Button's choice.
		 */
		protected Bitmap2 currentBitmap() {
	        if ( focused && focusedBitmap != null && ! isSelected() ) {
	            return normalBitmap;
	        } else if(isSelected()) {
	           return focusedBitmap;          
	        } else {
	            return super.currentBitmap();
	        }
		}
		
	    protected void paintBackground(Graphics g) {
	        // The focus rectangle is drawn first, so everything painted below lies over it.
	        if(focused) {
	            g.setBackgroundColor(0x40ffffff);
	            int style = g.setStyle(2);
	            g.drawRect(0, 0, Screen.roundToPixel(width), Screen.roundToPixel(height));
	            g.setStyle(style);
	        }
	        // Back and contextual-action buttons paint only the focus rectangle here, unless the
	        // device has pointer support.
	        if ( (!backButton && !contextualAction) || Platform.getInstance().getScreen().hasPointerSupport() ) {
		        // Both a pressed colour and a nonzero opacity are needed; -1 is treated as no
		        // colour set.
		        if ( pressed && -1 != pressedBackColor && pressedBackColorOpacity != 0 ) {
		            // The opacity goes into the top byte. Opacity 0x80 with colour 0x123456 gives
		            // 0x80123456.
		            g.setBackgroundColor((pressedBackColorOpacity << 24) + ( pressedBackColor & 0xffffff ));
		            g.setForegroundColor((pressedBackColorOpacity << 24) + ( pressedBackColor & 0xffffff ));
		            g.drawRect(0, 0, width, height);
		        }
		        
		        if ( pressed && pressedBackImage != null ) {
		            // The pressed image is scaled to the button's size and centred on both axes,
		            // unlike the state image below.
		            Bitmap2 source = ImageManager.getInstance().getScaledBitmap(pressedBackImage, width, height, 0 );
		            if ( source != null && source.isValid() ) {
		                g.drawBitmap(source, width/2 - source.getWidth()/2, height/2 - source.getHeight()/2);
		            }
		            applyStretchPadding(source);
		        }
	
			    // Load the state bitmaps
			    loadStateImages();
		
			    // The state bitmaps load just before they are used, so the filtering in apply runs
			    // on the first paint, not when the tab is added.
			    applyStretchedPadding();
		        Bitmap2 currentImage = currentBitmap();
		        
		        double bgHeight = height;
		        double bgWidth = width;
		        
		        // Leave room for the text below the image
		        if (text != null) {
		            // The image is centred in the area above the label rather than in the whole
		            // button. With height 60 and font height 14, bgHeight is 46, and a 30-high
		            // image is drawn at y = 8.
		            bgHeight = bgHeight - font.getFontHeight();
		        }
		
		        if ( currentImage != null && currentImage.isValid() ) {
		            // The image is centred horizontally in the whole button and vertically in
		            // bgHeight.
		            g.drawBitmap(currentImage, bgWidth/2 - currentImage.getWidth()/2, bgHeight/2 - currentImage.getHeight()/2);
		        } else {
		            // Draw border as default
			        if ( roundBorder ) {
			            // This fallback applies only when no valid image exists, and only
			            // roundBorder buttons get the black outline.
			            g.setForegroundColor(0xff000000);
			            int style = g.setStyle(1);
			            g.drawRoundRect(0, 0, width, height, 8, 8);
			            g.setStyle(style);
			        }
		        }
		        // Every image field is set to null around the call to Button.paintBackground, so
		        // that call finds no bitmap or image name to paint. The image drawn above, centred
		        // over the text, is the only one. The fields are restored right after, so the
		        // cached bitmaps are reused on the next paint.
		        Bitmap2 _normalBitmap = normalBitmap;
		        String _normalImageName = normalImageName;
		        Bitmap2 _focusedBitmap = focusedBitmap;
		        String _focusedImageName = focusedImageName;
		        Bitmap2 _pressedBitmap = pressedBitmap;
		        String _pressedImageName = pressedImageName;
		        normalBitmap = null;
		        normalImageName = null;
		        focusedBitmap = null;
		        focusedImageName = null;
		        pressedBitmap = null;
		        pressedImageName = null;
		        super.paintBackground(g);
		        normalBitmap = _normalBitmap;
		        normalImageName = _normalImageName;
		        focusedBitmap = _focusedBitmap;
		        focusedImageName = _focusedImageName;
		        pressedBitmap = _pressedBitmap;
		        pressedImageName = _pressedImageName;
	        }
	    }
	}	
	
	/**
	 * addTabItem fills all three image paths with the same file. The state images differ only
	 * through the filtering in apply.
	 */
	protected static class TabItem {
		public String imagePath;
		public String selectedImagePath;
		public String disabledImagePath;
		public View2 view;
		public String title;
		/**
		 * The 1-based position given by the add methods, passed to shouldSelectTab.
		 */
		public int index;
	}

    /**
     * openMenu(false) does nothing on devices that always display the menu.
     */
    protected void showMenuOverlay() {
        openMenu(false);
    }
    
	/**
	 * Show the given view as the selected tab and update the selection state of the tab buttons.
	 */
	private void setActiveTab(View2 view) {
		// The old tab loses focus and is detached before the new view becomes content. selectedTab
		// is reassigned only after the loop, because the loop uses the old value to deselect its
		// button. Buttons for other tabs are left as they are.
		if(selectedTab != null) {
			selectedTab.onFocusLost(256);
			selectedTab.removeFromSuperView();
		}
		view.layoutHintValue = 0;
		addSubView(view);
		Enumeration keys = tabViews.keys();
		while(keys.hasMoreElements()) {
			TabButton button = (TabButton)keys.nextElement();
			View2 tabView = (View2)tabViews.get(button);
			// equals compares tab view objects, so a view stored under two buttons selects both of
			// them.
			if(tabView != null && tabView.equals(view)) {
				button.setSelected(true);
			} else if(tabView != null && tabView.equals(selectedTab)) {
				button.setSelected(false);
			}
		}
		selectedTab = view;
		// The soft keys follow the new content view.
		Screen.updateSoftkeys(view);
		// Focus moves into the new tab last, once it is attached and selectedTab points to it.
		selectedTab.moveFocus(256);
	}
	
	/**
	 * Returns the selected tab for any future view other than it, and null when the future view is
	 * the selected tab.
	 */
	public View2 nextFocus(View2 current, View2 future, int index) {
		// current and index are not consulted; only the target decides.
		if(future != selectedTab) {
			return selectedTab;
		}
		return null;
	}
}
