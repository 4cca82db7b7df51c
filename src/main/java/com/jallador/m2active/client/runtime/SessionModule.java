/*
 * Keeps one process-wide session in static fields, made of an id from ColorUtil.generateId and its
 * start time, and exposes it to scripts as the static Mis class. beginSession sets the pair and
 * endSession clears it. Read-only properties report whether a session is active, its id and age,
 * and also the platform store and profile id. The log method forwards a service, an action and a
 * parameter table to NetworkTransport and does not touch the session.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.network.NetworkTransport;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.util.ColorUtil;

public class SessionModule extends BaseOperation {
    private static SessionModule INSTANCE = null;
    
    /**
     * These fields are static, so every instance shares them, and a non-null sessionId is the one
     * test for an active session.
     */
    private static long sessionStartTime = 0;
    private static String sessionId = null;
    
    public static void register() {
        registerClass("Mis", SessionModule.class);
        
        registerMethod("log", new LogFunction());
        registerMethod("beginSession", new BeginSessionFunction());
        registerMethod("endSession", new EndSessionFunction());
        
        registerLocalProperty("store");
        registerLocalProperty("sessionActive");
        registerLocalProperty("sessionId");
        registerLocalProperty("sessionAge");
        registerLocalProperty("profileId");
        
        INSTANCE = new SessionModule();
        commitStaticClass(INSTANCE);
    }
    
    public static SessionModule getInstance() {
        return INSTANCE;
    }
    
    protected SessionModule() {
        super("Mis");
    }
    
    /**
     * While a session is active, a call keeps the existing id and start time, so repeated calls do
     * not restart the session.
     */
    public void beginSession() {
        if (sessionId == null) {
            sessionStartTime = System.currentTimeMillis();
            sessionId = ColorUtil.generateId();
        }
    }
    
    /**
     * Calling this with no active session changes nothing, because both fields are already at
     * their cleared values.
     */
    public void endSession() {
        sessionStartTime = 0;
        sessionId = null;
    }
    
    public boolean isSessionActive() {
        return sessionId != null;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    @Override
    protected Object localGet(String propertyName) {
        if ("store" == propertyName) {
            return Platform.getInstance().getStore();
        } else if ("profileId" == propertyName) {
            return new Double(Platform.getInstance().getProfileId().doubleValue());
        } else if ("sessionId" == propertyName) {
            return sessionId;
        } else if ("sessionActive" == propertyName) {
            return sessionId != null ? Boolean.TRUE : Boolean.FALSE;
        } else if ("sessionAge" == propertyName) {
            // The age is in whole seconds because the millisecond difference is divided as a long
            // before it becomes a Double, so 12345 ms gives 12; with no session the age is 0.
            return sessionId != null ? new Double((System.currentTimeMillis() - sessionStartTime) / 1000) : new Double(0);            
        }
        return null;
    }
    
    /**
     * Every setter returns false, so all exposed properties are read-only.
     */
    @Override
    protected boolean localSet(String propertyName, boolean value) {
        return false;
    }
    
    @Override
    protected boolean localSet(String propertyName, double value) {
        return false;
    }
    
    @Override
    protected boolean localSet(String propertyName, String value) {
        return false;
    }
    
    @Override
    protected boolean localSet(String propertyName, a.a.a.a.f value) {
        return false;
    }
    
    @Override
    protected boolean localSet(String propertyName, Object value) {
        return false;
    }
    
    private static class LogFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (numArguments != 3) {
                throw new RuntimeException("Incorrect number of arguments, expecting <service>,<action>,<params>");
            }
            String service    = (String)arguments.a(0);
            String action     = (String)arguments.a(1);
            a.a.a.a.b_2 eventMap = (a.a.a.a.b_2)arguments.a(2);
            // The three arguments are passed on unchanged, and no result is handed back to the
            // script.
            NetworkTransport.getInstance().sendServiceMessage(service, action, eventMap);
            return 0;
        }
    }
    
    private static class BeginSessionFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (numArguments != 0) {
                throw new RuntimeException("Incorrect number of arguments, expecting none");
            }
            INSTANCE.beginSession();
            return 0;
        }
    }

    private static class EndSessionFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (numArguments != 0) {
                throw new RuntimeException("Incorrect number of arguments, expecting none");
            }
            INSTANCE.endSession();            
            return 0;
        }
    }
}
