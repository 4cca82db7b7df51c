/*
 * Lets scripts run a callback's "timeout" function after a delay, once or repeatedly, under a
 * string id, and cancel it by that id. timers maps each id to its FunctionCall and timerRepeats
 * maps each repeatable FunctionCall to its timeout, and the timers monitor guards both maps. When
 * a timer's script finishes, onScriptFinished removes the id and schedules the same FunctionCall
 * again if it is repeatable. The class also reports the current and local time and the timezone
 * offset at a given UTC time.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.platform.Platform;

import java.util.Enumeration;
import java.util.Hashtable;

public class TimerModule extends BaseOperation implements TimerListener {
    
    private static volatile TimerModule INSTANCE;
    
    private Hashtable timers;
    private Hashtable timerRepeats;
    
    protected TimerModule() {
        super("Timer");
        // scheduled timers by id, and the timeout of each repeatable timer
        timers = new Hashtable();
        timerRepeats = new Hashtable();
    }
    
    
    public static void register() {
        registerClass("Timer", TimerModule.class);
        
        registerMethod("startTimer", new StartTimerFunction());
        registerMethod("cancelTimer", new CancelTimerFunction());
        registerMethod("getTimezoneOffsetAt", new GetTimezoneOffsetFunction());
        
        registerLocalProperty("currentTime");    // read only
        registerLocalProperty("localTime");    // read only
        
        INSTANCE = new TimerModule();
        commitStaticClass(INSTANCE);
    }
    
    
    public static void shutdown() {
    	if (INSTANCE != null) {
    		INSTANCE.cancelAllTimers();
    	}
    }
    
    /**
     * Each id is cancelled with the scheduler before both maps are cleared; the nested
     * synchronized block in cancelTimer re-enters the same monitor.
     */
    protected void cancelAllTimers() {
    	synchronized(timers) {
	    	Enumeration keys = timers.keys();
	    	while(keys.hasMoreElements()) {
	    		String key = (String)keys.nextElement();
	    		cancelTimer(key);
	    	}
	    	timers.clear();
	    	timerRepeats.clear();
    	}
    }
    
    protected void startTimer(String id, a.a.a.a.b_2 callback, long timeout, boolean repeatable) {
        // The "timeout" closure is looked up at start time, and the FunctionCall holds the
        // callback, that function and the id, with this module as its target.
        a.a.a.a.f timeoutFunction = getClosure(callback, "timeout");
        FunctionCall timerCall = new FunctionCall(callback, timeoutFunction, id);
        timerCall.setTarget(INSTANCE);

        scheduleTimer(id, timerCall, timeout, repeatable);
    }
    

    protected void scheduleTimer(String id, FunctionCall timerCall, long timeout, boolean repeatable) {
    	synchronized(timers) {
    		// Reusing an id cancels the earlier call and drops its repeat entry before put
    		// replaces the mapping, so each id has at most one scheduled call.
    		if (timers.containsKey(id)) {
    			cancelTimer(id);
    		}
    		timers.put(id, timerCall);
    		if (repeatable) {
    			timerRepeats.put(timerCall, new Long(timeout));
    		}
    	}
    	// Scheduling happens outside the lock, after both maps already hold the call.
    	runMethodOnMainThreadAfterDelay(timerCall, timeout);
    }
    
    
    public void cancelTimer(String id) {
    	synchronized(timers) {
	        FunctionCall timerCall = (FunctionCall)timers.get(id);
	        // This stops the scheduled call and drops its repeat timeout but leaves the id in
	        // timers; that entry goes away only through onScriptFinished or cancelAllTimers, or is
	        // replaced by a later scheduleTimer with the same id.
	        if (timerCall != null) {
	            TaskScheduler.getInstance().cancelTimed(timerCall);
	            timerRepeats.remove(timerCall);
	        }
    	}
    }
    
    @Override
    protected boolean localSet(String propertyName, double value) {
    	if ("currentTime" == propertyName) {
            throw new RuntimeException("Changing the time is not possible in this reality");
    	}
		return false;
	}

    @Override
    protected Object localGet(String propertyName) {
        if ("currentTime" == propertyName) {
                return new Double(Platform.getInstance().getDevice().getUnixTimestamp());
        } else if ("localTime" == propertyName) {
        	return new Double(Platform.getInstance().getDevice().getLocalTime());
        }
        return super.localGet(propertyName);
    }
    
	@Override
	public void onScriptFinished(FunctionCall timerCall) {

		/* A fired timer is removed from the registry and scheduled again if it is repeatable. */
		synchronized(timers) {
	        String id = null;
	        
	        // get the id for the op
	        Enumeration keys = timers.keys();
	        boolean found = false;
	        // Entries are matched by identity, because each repeat reuses the same FunctionCall
	        // instance.
	        while(!found && keys.hasMoreElements()) {
	            id = (String)keys.nextElement();
	            FunctionCall fc = (FunctionCall)timers.get(id);
	            if (fc == timerCall) {
	                /* Remove from the timer registry; 
	                */
	            	timers.remove(id);
	            	found = true;
	            }
	        }
	        // reschedule timer if it is repeatable
			if (id != null && timerRepeats.get(timerCall) != null) {
				long timeout = ((Long)timerRepeats.get(timerCall)).longValue();
				scheduleTimer(id, timerCall, timeout, true);
			}
		}
	}
    
    private static class StartTimerFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (numArguments != 3 && numArguments != 4) {
                throw new RuntimeException("Incorrect number of arguments, expecting: callback, id, timeout, [repeatable]");
            }
            a.a.a.a.b_2 callback = (a.a.a.a.b_2)arguments.a(0);
            String id = (String)arguments.a(1);
            // The timeout is truncated from a Double, so 1500.7 becomes 1500, and repeatable stays
            // false unless a fourth Boolean argument is given.
            long timeout = ((Double)arguments.a(2)).longValue();
            boolean repeatable = false;
            if (numArguments == 4) {
                repeatable = ((Boolean) arguments.a(3)).booleanValue();
            }
            INSTANCE.startTimer(id, callback, timeout, repeatable);
            return 0;
        }
    }

    private static class CancelTimerFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (numArguments != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting: callback, id, timeout, [repeatable]");
            }
            String id = (String)arguments.a(0);
            INSTANCE.cancelTimer(id);
            return 0;
        }
    }
    
    
    private static class GetTimezoneOffsetFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (numArguments != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting: callback, id, timeout, [repeatable]");
            }
            
            	Double utcTime = (Double)arguments.a(0);
            	
            	// The UTC time is truncated to an int before the platform lookup, and the offset
            	// is handed back as a Double.
            	int timezoneOffset = Platform.getInstance().getDevice().getLocalTimeOffsetAtUTCTime(utcTime.intValue());
            	arguments.a(new Double(timezoneOffset));
            	
            return 1;
        }
    }
}
