/*
 * Binds a scriptable controller view to a named module, forwards its view lifecycle to script
 * methods, and keeps a per-controller list of contextual menu entries that it can show in an
 * animated overlay. registerBindings publishes the class, its script-callable functions and its
 * local properties. attachModule then links an instance to a module table and copies the module's
 * values for the class's local callback names onto the instance. loadView runs once, before the
 * first willAppear. Menu entries are stored as {title, callback, id} arrays and fed into the
 * softkey menu; showMenuOverlay opens the overlay and perform closes it.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.ModuleLoader;
import com.jallador.m2active.client.runtime.ModuleManager;
import com.jallador.m2active.client.runtime.TaskScheduler;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;
import a.a.a.a.f;

/**
 * ControllerView manages the lifecycle of the view and specify a toplevel view.
 * 
 */
public class ControllerView extends View2 implements ModuleLoader, MenuAction {
	protected String title;
	protected String backTitle;
	protected View2 titleView;
	protected View2 backView;
	protected View2 rightBarView;
	protected View2 leftBarView;
	protected String moduleName;
	/**
	 * Set through the navigationController property. When it is present and the module is
	 * attached, setting title or any property not handled here asks it to refresh the current
	 * view.
	 */
	NavigationControllerView navigationController = null;
	protected boolean loaded = false;
	/**
	 * Guards loadView so that it runs at most once per instance; scripts read it as isViewLoaded.
	 */
	private boolean viewLoaded = false;

	/**
	 * Each entry is an Object[3] of {title, callback, id}. The list is created on the first
	 * addMenuItem, so null means no entry was ever added.
	 */
	protected ObjectList contextualMenus = null;
	/**
	 * The overlay and its menu container are built on first show and reused afterwards. menuShown
	 * keeps showMenuOverlay and perform from acting twice in a row.
	 */
	private View2 menuContainer = null;
	private View2 overlayView = null;
	private boolean menuShown = false;

	public ControllerView() {
		super("ControllerView");
	}

	public ControllerView(String className) {
		super(className);
	}

	/**
	 * Used by the newController script function, where the boolean only selects this overload. It
	 * throws before touching any table if ModuleManager does not report the module as loaded.
	 */
	public ControllerView(boolean dummy, String moduleName) {
		super("ControllerView");

		if (!ModuleManager.isLoaded(moduleName)) {
			throw new RuntimeException("Module not loaded yet: " + moduleName);
		}

		attachModule(moduleName, "ControllerView");
	}

	/**
	 * commitClass comes last, after every method and local property has been registered.
	 */
	public static void registerBindings() {
		registerClass("ControllerView", ControllerView.class);
		registerParent("View");

		registerMethod("newController", new NewControllerFunction());
		registerMethod("presentModalControllerView",
				new PresentModalFunction());
		registerMethod("dismissModalControllerView",
				new DismissModalFunction());

		registerMethod("addContextualMenu", new AddMenuFunction());
		registerMethod("removeContextualMenu", new RemoveMenuFunction());
		registerMethod("updateContextualMenu", new UpdateMenuFunction());
		registerMethod("showMenu", new ShowMenuFunction());
		registerMethod("hideMenu", new HideMenuFunction());

		registerLocalProperty("isLoaded");
		registerLocalProperty("isViewLoaded");

		registerLocalProperty("navigationController");
		registerLocalProperty("title");
		registerLocalProperty("titleView");
		registerLocalProperty("backTitle");
		registerLocalProperty("backView");
		registerLocalProperty("leftBarView");
		registerLocalProperty("rightBarView");

		commitClass();
	}

	@Override
	public void loadModule(String moduleName) {
		attachModule(moduleName, "ControllerView");
	}

	/**
	 * Throws IllegalArgumentException unless the value stored under moduleName is a b_2. The
	 * module is made its own metatable and given the class template under __index, and this
	 * instance's __index is set to the module.
	 */
	protected void attachModule(String moduleName, String className) {
		Object value = vm.c().rawget(moduleName);
		if (!(value instanceof b_2)) {
			throw new IllegalArgumentException("Module name incorrect ?");
		}

		b_2 moduleMetaTable = (b_2) value;
		Object templateClass = vm.c().rawget(className);

		moduleMetaTable.setMetatable(moduleMetaTable);
		moduleMetaTable.rawset("__index", templateClass);

		// Store the module name
		this.moduleName = moduleName;

		// set the module as the proxy of this controller
		rawset("__index", moduleMetaTable);

		// For each name in the class's local callback list, a non-null value found on the module
		// is copied onto this instance. Names the module leaves unset are skipped.
		ObjectList localCallbacks = getLocalCallbackList(className);
		int size = localCallbacks.size();
		for (int i = 0; i < size; i++) {
			String prop = (String) localCallbacks.elementAt(i);
			Object mv = moduleMetaTable.rawget(prop);
			if (mv != null) {
				this.rawset(prop, mv);
			}
		}

		// Set last, so isLoaded stays false if any step above throws.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Public so that presentModal can load the view before pushing the controller. The flag is set
	 * only after runMethodOnObject returns.
	 */
	public void ensureViewLoaded() {
		if (!viewLoaded) {
			runMethodOnObject(this, "loadView", null);
			viewLoaded = true;
		}
	}

	@Override
	public void attach() {
		// Order matters: the view is loaded and willAppear runs before the superclass attach.
		ensureViewLoaded();
		runMethodOnObject(this, "willAppear", null);
		super.attach();
	}

	@Override
	public void onDisplay() {
		runMethodOnObject(this, "didAppear", null);
		super.onDisplay();
	}

	@Override
	public void onDetach() {
		// willDisappear is sent on detach, while didDisappear is sent on dispose; each is sent
		// before the superclass handles the event.
		runMethodOnObject(this, "willDisappear", null);
		super.onDetach();
	}

	@Override
	public void dispose() {
		runMethodOnObject(this, "didDisappear", null);
		super.dispose();
	}

	/**
	 * Appends without checking for an existing id, so duplicate ids can coexist, and remove and
	 * update then act only on the first match. The root view's softkeys are refreshed after each
	 * add.
	 */
	public synchronized void addMenuItem(String title,
			b_2 menuclickCallback, String menuId) {
		if (contextualMenus == null) {
			contextualMenus = new ObjectList();
		}

		contextualMenus.appendElement(new Object[] { title, menuclickCallback,
				menuId });

		Screen.updateSoftkeys(this.getRootView());
	}

	/**
	 * Linear scan by id that stops after the first removal, so no index is reused after removeAt
	 * shifts the later entries. An unknown id or a null list does nothing.
	 */
	public synchronized void removeMenuItem(String menuId) {
		if (contextualMenus != null) {
			for (int i = 0; i < contextualMenus.size(); i++) {
				Object[] menuItem = (Object[]) contextualMenus.elementAt(i);
				String menu = (String) menuItem[2];
				if (menu != null && menu.equals(menuId)) {
					contextualMenus.removeAt(i);

					Screen.updateSoftkeys(this.getRootView());

					break;
				}
			}
		}
	}

	/**
	 * Replaces only the title slot in place and, unlike add and remove, does not refresh the
	 * softkeys.
	 */
	public synchronized void updateMenuItem(String menuId, String menuTitle) {
		if (contextualMenus != null) {
			for (int i = 0; i < contextualMenus.size(); i++) {
				Object[] menuItem = (Object[]) contextualMenus.elementAt(i);
				String menu = (String) menuItem[2];
				if (menu != null && menu.equals(menuId)) {
					menuItem[0] = menuTitle;
					return;
				}
			}
		}
	}

	/**
	 * This controller's entries go in, in insertion order, before those collected by the
	 * superclass.
	 */
	@Override
	public void collectMenuItems(ObjectList items) {
		if (contextualMenus != null) {
			int size = contextualMenus.size();
			for (int counter = 0; counter < size; counter++) {
				Object menu = contextualMenus.elementAt(counter);
				items.appendElement(menu);
			}
		}

		super.collectMenuItems(items);
	}

	/**
	 * While the root screen is disabled, the event is only marked in use so that nothing below
	 * handles it. A menu key is first offered to the first TabControllerView child. If that child
	 * does not consume it and this controller has no parent controller, the overlay opens. Any
	 * exception is dropped, and an unconsumed event still reaches the superclass.
	 */
	@Override
	public void handleInput(PoolItem evt) {
		if (!Screen.getRootScreen().enabled) {
			// Avoid keyboard input if inactive
			evt.markInUse();
		} else {
			if (evt instanceof PooledFlags) {
				try {
					PooledFlags ke = (PooledFlags) evt;
					if (ke.isMenu()) {
						if (children != null) {
							int size = children.size();
							boolean handled = false;
							for (int j = 0; j < size && !handled; j++) {
								View2 view = (View2) children.elementAt(j);
								if (view instanceof TabControllerView) {
									view.handleInput(evt);
									handled = true;
								}
							}
						}
					}

					if (!evt.isInUse() && ke.isMenu()) {
						// Show the context menu only on a root controller
						boolean isRootController = true;
						View2 parent = this.parentView;
						if (parent != null) {
							ControllerView controller = (ControllerView) parent
									.getParentController();
							if (controller != null) {
								isRootController = false;
							}
						}

						if (isRootController) {
							this.showMenuOverlay();
							evt.markInUse();
						}
					}
				} catch (Exception ex) {
					// Ignore
				}
			}

			if (!evt.isInUse()) {
				super.handleInput(evt);
			}
		}
	}

	/**
	 * buildMenu fills menuContainer from this controller. The overlay is pushed under edge layout
	 * and laid out once to fix the start position. It is then switched to border layout inside a
	 * 300 ms animation.
	 */
	protected void showMenuOverlay() {
		if (!this.menuShown) {
			Screen.useAlternateLabel = true;

			if (overlayView == null) {
				overlayView = new View2();
				overlayView.layoutManager = LayoutManagers.borderLayout;
			}

			if (menuContainer == null) {
				menuContainer = new View2();
				menuContainer.resizeToContent = true;
				menuContainer.backColorOpacity = 160;
				menuContainer.backColor = 0xFFFFFF;

				menuContainer.layoutHintValue = 2;
				overlayView.addSubView(menuContainer);
			}

			// Attach this menucontext to this controller:
			Screen.buildMenu(menuContainer, this);

			// The overlay is pushed only when buildMenu produced at least one child. Otherwise
			// menuShown stays false.
			if (menuContainer.children != null
					&& menuContainer.children.size() > 0) {

				overlayView.layoutManager = LayoutManagers.edgeLayout;
				Screen.pushScreen(overlayView);
				Screen.setSoftkeyMode(0);

				// Lay out the starting position
				overlayView.layout();

				AnimatorModule.getInstance().setAnimationDuration(300);

				overlayView.layoutManager = LayoutManagers.borderLayout; 

				// Animate towards the border layout
				overlayView.layout();
				menuContainer.focusFirst();
				AnimatorModule.getInstance().commitAnimations();

				this.menuShown = true;
			}
		}
	}

	/**
	 * Reverses showMenuOverlay by animating the overlay back to edge layout over 300 ms. The
	 * overlay is removed from the screen stack only after a matching 300 ms delay, so the
	 * animation can run first.
	 */
	@Override
	public void perform() {
		if (this.menuShown) {
			Screen.useAlternateLabel = false;

			AnimatorModule.getInstance().setAnimationDuration(300);

			overlayView.layoutManager = LayoutManagers.edgeLayout;
			overlayView.layout();

			AnimatorModule.getInstance().commitAnimations();

			TaskScheduler.getInstance().postDelayed(
					new HideViewTaskDeferred(overlayView), 300L);

			this.menuShown = false;
		}
	}

	/**
	 * Always returns false, so no key of this value type is stored locally.
	 */
	@Override
	protected boolean localSet(String key, f value) {
		boolean result = false;

		return result;
	}

	/**
	 * Returns true when the value was stored here. Keys are matched with ==, so a caller must pass
	 * the same String instance as these literals; any other string falls to the final branch.
	 */
	@Override
	protected boolean localSet(String key, Object value) {
		boolean result = false;

		if (key == "navigationController") {
			this.navigationController = (NavigationControllerView) value;
			result = true;
		} else if (key == "titleView") {
			this.titleView = (View2) value;
			result = true;
		} else if (key == "rightBarView") {
			this.rightBarView = (View2) value;
			result = true;
		} else if (key == "leftBarView") {
			this.leftBarView = (View2) value;
			result = true;
		} else if (key == "backView") {
			this.backView = (View2) value;
			result = true;
		} else {
			// Any other key first asks the navigation controller to refresh, when there is one and
			// the module is attached, and then goes to the superclass.
			if (this.navigationController != null && this.isLoaded()) {
				this.navigationController.updateCurrentView();
			}

			result = super.localSet(key, value);
		}

		return result;
	}

	@Override
	protected boolean localSet(String key, String value) {
		boolean result = false;

		// title also refreshes the navigation controller when the module is attached; backTitle
		// does not.
		if (key == "title") {
			this.title = value;
			if (this.navigationController != null && this.isLoaded()) {
				this.navigationController.updateCurrentView();
			}

			result = true;
		} else if (key == "backTitle") {
			this.backTitle = value;
			result = true;
		} else {
			result = super.localSet(key, value);
		}

		return result;
	}

	/**
	 * Flags come back as Boolean objects, and unknown keys fall through to the superclass.
	 */
	@Override
	protected Object localGet(String key) {
		Object result = null;

		if (key == "isLoaded") {
			result = this.loaded ? Boolean.TRUE : Boolean.FALSE;

		} else if (key == "isViewLoaded") {
			result = this.viewLoaded ? Boolean.TRUE : Boolean.FALSE;

		} else if (key == "navigationController") {
			result = this.navigationController;

		} else if (key == "backTitle") {
			result = this.backTitle;

		} else if (key == "titleView") {
			result = this.titleView;

		} else if (key == "backView") {
			result = this.backView;

		} else if (key == "leftBarView") {
			result = this.leftBarView;

		} else if (key == "rightBarView") {
			result = this.rightBarView;

		} else if (key == "title") {
			result = this.title;

		} else {
			result = super.localGet(key);
		}

		return result;
	}

	/**
	 * Loads the view and pushes the controller, then places it one height below rest, in both the
	 * field and the scriptable y. For example, a height of 480 gives y = 480. y is then set to 0
	 * inside a 300 ms animation.
	 */
	public static void presentModal(ControllerView controller) {
		controller.ensureViewLoaded();
		Screen.pushScreen(controller);
		controller.y = controller.height;
		controller.rawset("y", new Double(controller.height));

		AnimatorModule.getInstance().setAnimationDuration(300);
		controller.rawset("y", new Double(0));
		AnimatorModule.getInstance().commitAnimations();
	}

	public static void dismissModal() {
		// Acts on whatever view is on top, which need not be a controller; with nothing on top it
		// does nothing. That view is animated to y equal to its height, then removed after the
		// same 300 ms.
		View2 top = Screen.peekScreen();
		if (top != null) {
			AnimatorModule.getInstance().setAnimationDuration(300);
			top.rawset("y", new Double(top.height));
			AnimatorModule.getInstance().commitAnimations();

			TaskScheduler.getInstance().postDelayed(new HideViewTask(top), 300L);
		}
	}

	/**
	 * Runs later on the scheduler and removes the view it captured, not whatever is on top at that
	 * time.
	 */
	private static class HideViewTask implements Runnable {
		private View2 view;

		public HideViewTask(View2 view) {
			this.view = view;
		}

		@Override
		public void run() {
			Screen.removeScreen(view);
		}
	}

	private static final class HideViewTaskDeferred implements Runnable {
		private View2 view;

		public HideViewTaskDeferred(View2 view) {
			this.view = view;
		}

		@Override
		public void run() {
			Screen.removeScreen(view);
		}
	}

	/**
	 * a returns the number of results it placed. This function places one, while the functions
	 * below place none and return 0.
	 */
	private static class NewControllerFunction implements i {
		@Override
		public int a(h args, int nargs) {
			// Requires nargs of 1. Argument 0 is the module name, and the new controller is pushed
			// as the single result.
			if (nargs != 1) {
				throw new RuntimeException("Incorrect number of arguments, "
						+ "expecting <dest>, <table>");
			}

			String module = (String) args.a(0);
			args.a(new ControllerView(true, module));
			return 1;
		}
	}

	private static class PresentModalFunction implements i {
		@Override
		public int a(h args, int nargs) {
			if (nargs != 1) {
				throw new RuntimeException(
						"Incorrect number of arguments, expect <controllerview>");
			}

			ControllerView controller = (ControllerView) args.a(0);
			presentModal(controller);

			return 0;
		}
	}

	private static class DismissModalFunction implements i {
		@Override
		public int a(h args, int nargs) {
			if (nargs != 0) {
				throw new RuntimeException(
						"Incorrect number of arguments, expect <controllerview>");
			}

			dismissModal();

			return 0;
		}
	}

	/**
	 * Argument 0 is the controller, so the id, label and callback sit at indexes 1 to 3 and nargs
	 * must be 4. The id comes before the label here, while addMenuItem takes the title first.
	 */
	private static class AddMenuFunction implements i {
		@Override
		public int a(h args, int nargs) {
			ControllerView controller = (ControllerView) args.a(0);
			if (nargs != 4) {
				throw new RuntimeException("Incorrect number of arguments, "
						+ "expecting 3 arguments: id, label, callback");
			}

			String menuId = (String) args.a(1);
			String title = (String) args.a(2);
			b_2 callback = (b_2) args.a(3);

			controller.addMenuItem(title, callback, menuId);

			return 0;
		}
	}

	/**
	 * Expects the controller plus an id, so nargs is 2.
	 */
	private static class RemoveMenuFunction implements i {
		@Override
		public int a(h args, int nargs) {
			ControllerView controller = (ControllerView) args.a(0);
			if (nargs != 2) {
				throw new RuntimeException("Incorrect number of arguments, "
						+ "expecting 3 arguments: id, label, callback");
			}

			String menuId = (String) args.a(1);

			controller.removeMenuItem(menuId);

			return 0;
		}
	}

	/**
	 * Expects the controller, an id and a new title, so nargs is 3.
	 */
	private static class UpdateMenuFunction implements i {
		@Override
		public int a(h args, int nargs) {
			ControllerView controller = (ControllerView) args.a(0);
			if (nargs != 3) {
				throw new RuntimeException("Incorrect number of arguments, "
						+ "expecting 3 arguments: id, label, callback");
			}

			String menuId = (String) args.a(1);
			String title = (String) args.a(2);
			controller.updateMenuItem(menuId, title);

			return 0;
		}
	}

	private static class ShowMenuFunction implements i {
		@Override
		public int a(h args, int nargs) {
			if (nargs < 1) {
				throw new RuntimeException("Incorrect number of arguments");
			}

			// Only argument 0, the controller, is read; any further arguments are ignored.
			ControllerView controller = (ControllerView) args.a(0);
			controller.showMenuOverlay();

			return 0;
		}
	}

	private static class HideMenuFunction implements i {
		@Override
		public int a(h args, int nargs) {
			if (nargs < 1) {
				throw new RuntimeException("Incorrect number of arguments");
			}

			ControllerView controller = (ControllerView) args.a(0);
			// Hides through perform, which does nothing unless the menu is currently shown.
			controller.perform();

			return 0;
		}
	}
}
