package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.runtime.TaskScheduler;

/**
 * The keyboard manager component handles
 * the display and input of the virtual keyboard.
 * 
 */
public class KeyboardManager extends BaseOperation {

    /**
     * Set by initKeyboardManager. getInstance returns null until that has run.
     */
    private static KeyboardManager instance = null;
    private KeyboardButton focusedView = null;
    protected boolean keyboardShown = false;
    ControllerView controller = null;
    private int constraint = 0;
    private KeyboardResetTask resetTask = null;
    
    private class KeyboardResetTask implements Runnable {
        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Removes every alert-screen subview, not only the controller.
            Screen.getAlertScreen().removeAllSubViews();
            keyboardShown = false;
            resetTask = null;
        }
    }

    public static void initKeyboardManager() {
        
        registerClass("KeyboardManager", KeyboardManager.class);

        
        registerConstant("KEYBOARD_NORMAL", new Double(1.0));
        registerConstant("KEYBOARD_EMAIL", new Double(2.0));
        registerConstant("KEYBOARD_URL", new Double(3.0));
        registerConstant("KEYBOARD_PHONE", new Double(4.0));

        registerLocalProperty("keyboardController");


        // The platform may supply its own manager. Otherwise this generic one is used.
        instance = Platform.getInstance().getKeyboardManager();
        if (instance == null) {
            instance = new KeyboardManager();
        }

        commitStaticClass(instance);        
    }
    
    /**
     * Constructor
     */
    protected KeyboardManager() {
        super("KeyboardManager");
    }
    
    /**
     * Constructor
     */
    public KeyboardManager(String name) {
        super(name);
    }
    
    /**
     * Access the singleton instance of the keyboard.
     * @return Singleton instance
     */
    public static KeyboardManager getInstance() {
        return instance;
    }
    
    protected void setFocusView(KeyboardButton view) {
        // Moving focus to a different button stops the repeat of the old one. Clearing focus with
        // null leaves the old repeat running.
        if (view != null && focusedView != null && view != focusedView) {
            focusedView.finishRepeat();
        }
        
        focusedView = view;
    }

    @Override
    protected boolean localSet(String property, Object value) {
        // Property names are compared by reference, so the caller must pass the same interned
        // String that was registered.
        if (property == "keyboardController") {
            if (value instanceof ControllerView) {
                controller = (ControllerView) value;
                controller.clipView = false;
                controller.ensureViewLoaded();
                return true;
            }
            throw new RuntimeException("keyboardController must be a ControllerView");
        }
        return false;
    }
        
    /**
     * Shows the keyboard on the alert screen with the given
     * input constraint, animating it in if it is not shown yet.
     */
    public void showWithConstraint(int keyboardConstraint) {

        // Without pointer support or a controller, nothing happens and the constraint is not
        // stored.
        if (! Platform.getInstance().getScreen().hasPointerSupport() || controller == null) {
            return;
        }

        constraint = keyboardConstraint;

        // Shown again while hide() slides it out: it is taken off now and slides in anew.
        if (resetTask != null) {
            TaskScheduler.getInstance().cancelTimed(resetTask);
            resetTask.run();
        }

        runMethodOnObject(controller, "setConstraint", new Double(keyboardConstraint));
                    
        if (!keyboardShown) {
            View2 alertScreen = Screen.getAlertScreen();

            // The first layout, under edgeLayout, sets the starting bounds. The second, under
            // borderLayout where hint 2 is south, runs with the duration set, so commitAnimations
            // moves the controller from there.
            alertScreen.layoutManager = LayoutManagers.edgeLayout;
            controller.layoutHintValue = 2;

            alertScreen.addSubView(controller);
            Screen.getAlertScreen().layout();

            AnimatorModule.getInstance().setAnimationDuration(300);
            alertScreen.layoutManager = LayoutManagers.borderLayout;
            Screen.getAlertScreen().layout();
            AnimatorModule.getInstance().commitAnimations();
            
            keyboardShown = true;
        }
        
    }
    
    /**
     * Hides the keyboard
     */
    public void hide() {
        if (keyboardShown) {
            View2 alertScreen = Screen.getAlertScreen();
            
            AnimatorModule.getInstance().setAnimationDuration(300);
            alertScreen.layoutManager = LayoutManagers.edgeLayout;
            Screen.getAlertScreen().layout();
            AnimatorModule.getInstance().commitAnimations();
            
            // The delay equals the 300 ms animation, so removal happens after the slide-out. Until
            // then keyboardShown stays true; showWithConstraint runs the removal at once and shows
            // the keyboard anew.
            TaskScheduler.getInstance().cancelTimed(resetTask);
            resetTask = new KeyboardResetTask();
            TaskScheduler.getInstance().postDelayed(resetTask, 300L);
        }        
    }

    /**
     * Returns if the keyboard is currently visible
     * @return True if the keyboard is shown
     */
    public boolean isShown() {
        return keyboardShown;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Resends the last stored constraint, but only while the keyboard is shown.
     */
    public void refreshConstraint() {
        if (keyboardShown) {
            runMethodOnObject(controller, "setConstraint", new Double(constraint));
        }
    }
    
}
