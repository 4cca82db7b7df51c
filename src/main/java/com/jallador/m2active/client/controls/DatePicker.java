/*
 * Bridges a native date and time picker into the script runtime, but only on platforms that report
 * a native "DatePicker" component. register() installs the class, four script functions and a
 * single shared instance. Each function object checks and unpacks its arguments, then calls the
 * matching instance method. That method stores the script callback and forwards the request to the
 * platform's Picker object. When the platform reports a choice through notifyDatePicked, the
 * milliseconds are split into seconds, hour and minute and handed to the stored callback on the
 * main thread.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.b_2;
import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.platform.Picker;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;
import java.util.Calendar;
import java.util.Date;

public class DatePicker extends BaseOperation {

	/**
	 * Created only inside register(), and only when the platform supports the component; it stays
	 * null otherwise, and every function object dereferences it.
	 */
	private static DatePicker        instance;
	
	/**
	 * Holds the callback of the most recent pick request only: each pick call overwrites it, so a
	 * result arriving for an earlier request goes to the newer callback.
	 */
	private b_2				 dateCallback = null;
	
	protected DatePicker() {
		super("DatePicker");
	}
	
	public static void register() {
		
		// When the platform lacks the component, nothing is registered and getInstance() keeps
		// returning null.
		if (Platform.getInstance().getPlatform().supportsNativeComponent("DatePicker")) {
		
			registerClass("DatePicker", DatePicker.class);
			registerMethod("pickDate", new PickDateFunction());
			registerMethod("pickTime", new PickTimeFunction());
			registerMethod("pickDateTime", new PickDateTimeFunction());
			registerMethod("dismiss", new DismissFunction());
			
			// The instance is built after the methods are registered and is then committed as the
			// static object behind them.
			instance = new DatePicker();
			commitStaticClass(instance);
		} 
	}
	
	public static DatePicker getInstance() {
		return instance;
	}
	
	public void pickDate(int time, int minTime, boolean setMinTime, int maxTime, boolean setMaxTime, String theme, b_2 callback) {
		
		Picker nativeObject = (Picker)Platform.getInstance().getPlatform().getNativeObject("DatePicker");
		// The callback is stored before the native call, so a result that arrives during or right
		// after that call already finds it.
		dateCallback = callback;
		
		nativeObject.pickDate(time, minTime, setMinTime, maxTime, setMaxTime, theme);
	}
	
	public void pickTime(int time, String theme, int flags, b_2 callback) {
		
		Picker nativeObject = (Picker)Platform.getInstance().getPlatform().getNativeObject("DatePicker");

		dateCallback = callback;
		
		nativeObject.pickTime(time, theme, flags);
	}
	
	public void pickDateTime(int time, int minTime, boolean setMinTime, int maxTime, boolean setMaxTime, String theme, int flags, b_2 callback) {
		
		Picker nativeObject = (Picker)Platform.getInstance().getPlatform().getNativeObject("DatePicker");

		dateCallback = callback;
		
		nativeObject.pickDateTime(time, minTime, setMinTime, maxTime, setMaxTime, theme, flags);
	}
	
	public void dismiss() {
		
		Picker nativeObject = (Picker)Platform.getInstance().getPlatform().getNativeObject("DatePicker");
		nativeObject.dismiss();
	}
	
	/**
	 * Converts the native result in milliseconds into the three arguments of "datePicked". Hour
	 * and minute come from a Calendar in the default time zone.
	 */
	public void notifyDatePicked(long time) {
		
		Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

		Object[] args = new Object[3];
		// Long division truncates to whole seconds. For example, 90061500 ms gives 90061; in UTC
		// that instant yields hour 1 and minute 1.
		args[0] = new Double(time / 1000);
		args[1] = new Double(hour);
		args[2] = new Double(minute);

		runMethodOnMainThread(dateCallback, "datePicked", args);

	}
	
	private static class PickDateFunction implements i {
		  public int a(h args, int nargs) {

		    // Accepts five or six arguments, though only positions 0 to 4 are read.
		    if (nargs != 5 && nargs != 6) {
		      throw new RuntimeException("Incorrect number of arguments, expecting key, value");
		    }
		    
		    // The value at position 0 is unboxed from Double and truncated to int; a null there
		    // ends in a NullPointerException.
		    int time = (int) ((Double)args.a(0)).doubleValue();
		    Double minDate = (Double)args.a(1);
		    Double maxDate= (Double)args.a(2);
		    int minTime = 0;
		    int maxTime = 0;
		    boolean setMinTime = false;
		    boolean setMaxTime = false;
		    
		    // A null bound leaves its value at 0 with its flag false, so the native side can tell
		    // an absent limit from a limit of zero.
		    if (minDate != null) {
		    	minTime = minDate.intValue();
		    	setMinTime = true;
		    }
		    if (maxDate != null) {
		    	maxTime = maxDate.intValue();
		    	setMaxTime = true;
		    }
		    String theme = (String)args.a(3);
		    b_2 callback = (b_2)args.a(4);
		    
		    instance.pickDate(time, minTime, setMinTime, maxTime, setMaxTime, theme, callback);
		    
		    return 0;
		  }
	}
	
	private static class PickDateTimeFunction implements i {
		  public int a(h args, int nargs) {

		    // Same layout as PickDateFunction, plus a numeric flags value at position 4 and the
		    // callback moved to position 5.
		    if (nargs != 6 && nargs != 7) {
		      throw new RuntimeException("Incorrect number of arguments, expecting key, value");
		    }
		    
		    int time = (int) ((Double)args.a(0)).doubleValue();
		    Double minDate = (Double)args.a(1);
		    Double maxDate= (Double)args.a(2);
		    int minTime = 0;
		    int maxTime = 0;
		    boolean setMinTime = false;
		    boolean setMaxTime = false;
		    if (minDate != null) {
		    	minTime = minDate.intValue();
		    	setMinTime = true;
		    }
		    if (maxDate != null) {
		    	maxTime = maxDate.intValue();
		    	setMaxTime = true;
		    }
		    String theme = (String)args.a(3);
		    int flags = (int) ((Double)args.a(4)).doubleValue();
		    b_2 callback = (b_2)args.a(5);
		    
		    instance.pickDateTime(time, minTime, setMinTime, maxTime, setMaxTime, theme, flags, callback);
		    
		    return 0;
		  }
	}

	private static class PickTimeFunction implements i {
		  public int a(h args, int nargs) {

		    // Needs four or five arguments and reads positions 0 to 3 as time, theme, flags and
		    // callback.
		    if (nargs != 4 && nargs != 5) {
		      throw new RuntimeException("Incorrect number of arguments, expecting key, value");
		    }

		    int time = (int) ((Double)args.a(0)).doubleValue();
		    String theme = (String)args.a(1);
		    int flags = (int) ((Double)args.a(2)).doubleValue();
		    b_2 callback = (b_2)args.a(3);
		    
		    instance.pickTime(time, theme, flags, callback);
		    
		    return 0;
		  }
	}

	private static class DismissFunction implements i {
		  public int a(h args, int nargs) {

		    // Takes no arguments; any argument makes it throw.
		    if (nargs != 0) {
		      throw new RuntimeException("Incorrect number of arguments, expecting key, value");
		    }
		    
		    instance.dismiss();
		    
		    return 0;
		  }
	}
}
