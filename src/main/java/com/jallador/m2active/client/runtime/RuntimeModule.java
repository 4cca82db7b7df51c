/*
 * Exposes platform facts such as the platform name, OS and build type as read-only properties of
 * the static Runtime class, along with an exit method. Scripts assign functions to
 * applicationPaused and applicationResumed. notifyPaused and notifyResumed first pause or resume
 * the animator and then run the stored callback on the main thread.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.platform.Platform;

public class RuntimeModule extends BaseOperation {
    
    private static volatile RuntimeModule INSTANCE;
    
    /* Callbacks run on the main thread when the application is paused or resumed */
    private a.a.a.a.f onPaused;
    private a.a.a.a.f onResumed;
    
    protected RuntimeModule() {
        super("Runtime");
        
        onPaused = null;
        onResumed = null;
    }
    
    public static final void register() {
        registerClass("Runtime", RuntimeModule.class);
        
        registerMethod("exit", new ExitFunction());
        
        registerLocalProperty("OS");
        registerLocalProperty("platform");
        registerLocalProperty("platformVersion");
        registerLocalProperty("buildType");
        
        registerLocalProperty("applicationPaused");
        registerLocalProperty("applicationResumed");
        
        INSTANCE = new RuntimeModule();
        commitStaticClass(INSTANCE);
        
    }

    @Override
    protected Object localGet(String propertyName) {
        // Each matched name fetches a fresh value from the platform, except that "OS" is always
        // "j2me" and "platformVersion" is always 0; any other name falls through to the base
        // class.
        if ("platform" == propertyName) {
            return Platform.getInstance().getPlatform().getPlatformName();
        } else if ("OS" == propertyName) {
            return "j2me";
        } else if ("platformVersion" == propertyName) {
            return new Double(0);
        } else if ("buildType" == propertyName) {
            return Platform.getInstance().getBuildType();
        } else if ("localeLanguageCode" == propertyName) {
            return Platform.getInstance().getPlatform().getLocaleLanguageCode();
        } else if ("localeCountryCode" == propertyName) {
            return Platform.getInstance().getPlatform().getLocaleCountryCode();
        } else if ("deviceLanguageCode" == propertyName) {
            return Platform.getInstance().getPlatform().getDeviceLanguageCode();
        } else if ("bundleVersion" == propertyName) {
            return Platform.getInstance().getPlatform().getBundleVersion();
        } else if ("OSVersion" == propertyName) {
            return Platform.getInstance().getPlatform().getOsVersion();
        }
        return super.localGet(propertyName);
    }

    @Override
    protected boolean localSet(String propertyName, a.a.a.a.f value) {
        // Only the two callback properties accept a function; any other name returns false and is
        // left unhandled here.
        boolean set = false;
        
        if ("applicationPaused" == propertyName) {
            onPaused = value;
            set = true;
        } else if ("applicationResumed" == propertyName) {
            onResumed = value;
            set = true;
        }
        
        return set;
    }

    public static void notifyPaused() {
        AnimatorModule.getInstance().pause();
        // Pausing the animator first makes isAnimating return false before the script callback
        // runs, and onPaused stays null until a script assigns applicationPaused.
        INSTANCE.runFunctionOnMainThread(INSTANCE.onPaused);
    }
    
    public static void notifyResumed() {
        AnimatorModule.getInstance().resume();
        INSTANCE.runFunctionOnMainThread(INSTANCE.onResumed);
    }
    
    private static class ExitFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            // The arguments are neither checked nor read; the call asks the platform to exit and
            // hands back no result.
            Platform.getInstance().getPlatform().exitApplication();
            return 0;
        }
    }
}
