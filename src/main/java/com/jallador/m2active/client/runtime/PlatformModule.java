/*
 * Registers a script class named Platform with two methods, openUrl and callPhoneNumber, each
 * backed by a small function object. Each function casts one value to a String, passes it to the
 * device object of the platform singleton, and turns the boolean answer into Boolean.TRUE or
 * Boolean.FALSE. init first registers the class name, then the methods, and only then builds the
 * single instance and commits it.
 */
package com.jallador.m2active.client.runtime;

/**
 * Script-side "Platform" object exposing openUrl and callPhoneNumber. It passes both calls to the
 * platform services singleton.
 */
public class PlatformModule extends BaseOperation {

    /**
     * Written only by init. Being volatile, any thread that reads it after init sees the finished
     * object.
     */
    private static volatile PlatformModule instance;

    public static final void init() {
        PlatformModule.registerClass("Platform", PlatformModule.class);

        registerMethod("openUrl", new OpenUrlFunction());
        registerMethod("callPhoneNumber", new CallPhoneNumberFunction());
        // The instance must exist before commitStaticClass, which is given it.
        instance = new PlatformModule();
        PlatformModule.commitStaticClass(instance);
    }

    /**
     * Passes the same name that init registers, so the committed instance matches the registered
     * class.
     */
    protected PlatformModule() {
        super("Platform");
    }

    private static class OpenUrlFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h data, int inargs) {
            // Needs exactly one argument. It pushes the service's Boolean result and reports one
            // return value.
            if (1 != inargs)
                throw new RuntimeException("Incorrect number of arguments, expecting URL");

            // A value that is not a String fails this cast with a ClassCastException before the
            // device is called.
            String url = (String) data.a(0);

            // Nothing is caught here, so an exception from the device call reaches the caller with
            // nothing pushed.
            if ( com.jallador.m2active.client.platform.Platform.getInstance().getDevice().openUrl(url)) {
                data.a(Boolean.TRUE);
            } else {
                data.a(Boolean.FALSE);
            }

            // One, matching the single Boolean pushed on either branch.
            return 1;
        }
    }
    private static class CallPhoneNumberFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h data, int inargs) {
            // Needs exactly one argument, the number as a string. It pushes the service's Boolean
            // result and reports one return value.
            if (1 != inargs)
                throw new RuntimeException("Incorrect number of arguments, expecting (string) number");

            // As in openUrl, the cast throws on a non-String value and the device is not called.
            String num = (String) data.a(0);

            if ( com.jallador.m2active.client.platform.Platform.getInstance().getDevice().callPhoneNumber(num)) {
                data.a(Boolean.TRUE);
            } else {
                data.a(Boolean.FALSE);
            }

            return 1;
        }
    }

}
