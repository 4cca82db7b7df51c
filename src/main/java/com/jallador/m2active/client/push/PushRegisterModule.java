/*
 * Exposes the platform's native push service to scripts as a static class named "PushRegister",
 * registered only when the platform reports that component. register() builds a single shared
 * instance, and its constructor fetches the native object. The five script functions are static
 * nested classes that reach that instance through the static field, so register() must have run
 * before any of them is called. Each function checks its argument count, casts the arguments and
 * forwards them to the native service. Callback properties set from scripts are kept in the f
 * fields.
 */
package com.jallador.m2active.client.push;

import a.a.a.a.h;
import a.a.a.a.f;
import a.a.a.a.i;

import com.jallador.m2active.client.platform.NativeObject;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;

public class PushRegisterModule extends BaseOperation {
	private NativeObject nativePushService;
	static PushRegisterModule instance;
    f notificationHandler; 
    private f tokenFailedCallback; 
    
    public static void register() {
    	// When the component is unsupported, nothing is registered and instance stays null.
    	if (Platform.getInstance().getPlatform().supportsNativeComponent("PushService")) {
    		registerClass("PushRegister", PushRegisterModule.class);
    				
    		registerMethod("registerForToken", new RegisterForTokenFunction());
    		registerMethod("registerStringPreference", new StringPreferenceFunction());
     		registerMethod("registerIntegerPreference", new IntegerPreferenceFunction());
    		registerMethod("registerBooleanPreference", new BooleanPreferenceFunction());
    		registerMethod("setBadgeCount", new SetBadgeCountFunction());
    		
    		registerLocalCallbackProperty("notificationHandler");
    		registerLocalCallbackProperty("registerForTokenFailed"); 
    		registerLocalCallbackProperty("registerForTokenOk"); 
    		// Created after the methods are registered, then passed to commitStaticClass as the
    		// object that scripts see.
    		instance = new PushRegisterModule();
    		commitStaticClass(instance);
    	}
    }
    
    protected PushRegisterModule() {
    	super("PushRegister");
    	nativePushService = (NativeObject)Platform.getInstance().getPlatform().getNativeObject("PushService");
    }
    
    private void registerToken(String token) {
    	nativePushService.registerForToken(token);
    }
    
    @Override
    protected boolean localSet(String valueName, double value) {
    	if ("badgeCount" == valueName) {
    		// The double is truncated to int, so 3.7 sets a badge of 3; the value then still goes
    		// to the base class.
    		nativePushService.setBadgeCount((int)value);
    	}
    	return super.localSet(valueName, value);
    }
    
    @Override
    protected boolean localSet(String valueName, f value) {
    	if ("notificationHandler" == valueName) {
    		notificationHandler = value;
    		return true;
    	} else if ("registerForTokenFailed" == valueName) {
    		tokenFailedCallback = value;
    		return true;
    	}  else if ("registerForTokenOk" == valueName) {
    		notificationHandler = value;
    		return true;
    	} else {
    		return super.localSet(valueName, value);
    	}
    }
    
	private static class RegisterForTokenFunction implements i{
		@Override
		public int a(h args, int argCount) {
			// Exactly one argument is accepted; any other count throws.
			if (argCount != 1) {
				throw new RuntimeException("Incorrect number of arguments, expecting token");
			}
			// A non-String argument throws ClassCastException here.
			String token = (String)args.a(0);
			instance.registerToken(token);
			return 0;
		}
    }
    
    private static class SetBadgeCountFunction implements i{
		@Override
		public int a(h args, int argCount) {
			if (argCount != 1) {
				throw new RuntimeException("Incorrect number of arguments, expecting token");
			}
			// Numbers arrive as Double; intValue truncates, so 2.9 becomes 2.
			Double count = (Double)args.a(0);
			instance.nativePushService.setBadgeCount(count.intValue());
			return 0;
		}
    }
    
    private static class StringPreferenceFunction implements i{
		@Override
		public int a(h args, int argCount) {
			if (argCount != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting key, value");
			}
			// Argument 0 is the key and argument 1 the value, in each of the three preference
			// functions.
			String key = (String)args.a(0);
			String value = (String)args.a(1);
			instance.nativePushService.setStringPreference(key, value);
			return 0;
		}
    }
    
    private static class IntegerPreferenceFunction implements i{
		@Override
		public int a(h args, int argCount) {
			if (argCount != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting key, value");
			}
			String key = (String)args.a(0);
			// As with the badge count, the Double is truncated to int before it is passed on.
			Double value = (Double)args.a(1);
			instance.nativePushService.setIntegerPreference(key, value.intValue());
			return 0;
		}
    }
 
    private static class BooleanPreferenceFunction implements i{
		@Override
		public int a(h args, int argCount) {
			if (argCount != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting key, value");
			}
			String key = (String)args.a(0);
			Boolean value = (Boolean)args.a(1);
			instance.nativePushService.setBooleanPreference(key, value.booleanValue());
			return 0;
		}
    }
}
