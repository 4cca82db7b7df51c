/*
 * Holds a latitude and longitude pair for scripts, and registers the Coordinate class with the
 * runtime only when the platform supports a native MapView. Scripts read and write the two fields
 * by name through localGet and localSet, and build instances through the registered "new"
 * function.
 */
package com.jallador.m2active.client.controls.map;

import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.Platform;

public class Coordinate extends BaseOperation {

    public double longitude;
    public double latitude;

    /**
     * When MapView is unsupported, registration is skipped entirely, so scripts on that platform
     * see no Coordinate class. commitClass comes last, after the properties and the method have
     * been added.
     */
    public static final void register() {
        if (Platform.getInstance().getPlatform().supportsNativeView("MapView")) {
            registerClass("Coordinate", Coordinate.class);
            registerLocalProperty("longitude");
            registerLocalProperty("latitude");

            registerMethod("new", new NewCoordinateFn());

            commitClass();
        }
    }

    public Coordinate() {
        super("Coordinate");
    }

    protected boolean localSet(String name, double value) {
        if ("latitude" == name) {
            latitude = value;
            return true;
        } else if ("longitude" == name) {
            longitude = value;
            return true;
        } else {
            return super.localSet(name, value);
        }
    }

    protected Object localGet(String name) {
        if ("latitude" == name) {
            return new Double(latitude);
        } else if ("longitude" == name) {
            return new Double(longitude);
        } else {
            return super.localGet(name);
        }
    }

    private final static class NewCoordinateFn implements i {

        public int a(h args, int nargs) {

            if (2 != nargs) {
                throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
            }

            // Index 0 becomes latitude and index 1 becomes longitude. A null value fails at
            // doubleValue, and any value that is not a Double fails at the cast.
            Double latitude = (Double) args.a(0);
            Double longitude = (Double) args.a(1);

            Coordinate result = new Coordinate();
            result.latitude = latitude.doubleValue();
            result.longitude = longitude.doubleValue();
            args.a(result);
            return 1;
        }
    }
}
