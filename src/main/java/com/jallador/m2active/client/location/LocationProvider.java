/*
 * Exposes the platform location provider to scripts through one registered singleton. register
 * declares the listener and locationState properties and four script functions, then creates and
 * commits that instance. The first start call subscribes the instance to the platform provider.
 * Platform callbacks are then relayed to the script listener on the main thread, while the other
 * functions call the provider directly.
 */
package com.jallador.m2active.client.location;

import com.jallador.m2active.client.platform.LocationListener;
import com.jallador.m2active.client.platform.LocationProvider2;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;

import a.a.a.a.b_2;
import a.a.a.a.h;
import a.a.a.a.i;

/**
 * Script-side "LocationProvider" object over the platform location provider. Location fixes and
 * state changes are passed to the script table set as {@code LocationProvider.listener}, as
 * {@code listener:locationUpdated(location)} and {@code listener:locationStateChange(state)}.
 */
public class LocationProvider extends BaseOperation implements LocationListener {

	/**
	 * Created only in register; the static script functions reach the listening flag and the
	 * callbacks through it.
	 */
	private static volatile LocationProvider instance;
	private b_2 listener = null;
	/**
	 * Guarded by instance's monitor and never cleared, so stopping and restarting adds the
	 * platform listener only once.
	 */
	private boolean listening = false;

	protected LocationProvider() {
		super("LocationProvider");
	}

	/**
	 * Must run before any script function is called, since StartFunction synchronizes on instance,
	 * which is assigned only here.
	 */
	public static final void register() {
		registerClass("LocationProvider", LocationProvider.class);
		registerLocalProperty("listener");
		registerLocalProperty("locationState");
		registerMethod("startLocationUpdates", new StartFunction());
		registerMethod("stopLocationUpdates", new StopFunction());
		registerMethod("canOpenGPSSettings", new CanOpenSettingsFunction());
		registerMethod("openGPSSettings", new OpenSettingsFunction());
		instance = new LocationProvider();
		commitStaticClass(instance);
	}

	private static LocationProvider2 provider() {
		return Platform.getInstance().getLocationProvider();
	}

	public void locationUpdated(LocationModule locModule) {
		runMethodOnMainThread(listener, "locationUpdated", locModule);
	}

	public void locationStateChange(int newState) {
		// The int state is boxed as a Double, the same type locationState returns.
		runMethodOnMainThread(listener, "locationStateChange", new Double(newState));
	}

	protected Object localGet(String name) {
		if ("listener" == name) {
			return listener;
		} else if ("locationState" == name) {
			return new Double(provider().getLocationState());
		}
		return super.localGet(name);
	}

	protected boolean localSet(String name, Object value) {
		if ("listener" == name) {
			// The cast throws ClassCastException for any value that is not a b_2.
			listener = (b_2) value;
			return true;
		}
		return super.localSet(name, value);
	}

	private static class StartFunction implements i {
		public int a(h args, int nargs) {
			LocationProvider2 p = provider();
			// The script object listens to the platform provider from the first start on.
			synchronized (instance) {
				if (!instance.listening) {
					p.addLocationListener(instance);
					instance.listening = true;
				}
			}
			// Hands the start result back as a Boolean through args.a and returns 1, whereas
			// StopFunction hands back nothing and returns 0.
			args.a(p.startLocationUpdates() ? Boolean.TRUE : Boolean.FALSE);
			return 1;
		}
	}

	private static class StopFunction implements i {
		public int a(h args, int nargs) {
			provider().stopLocationUpdates();
			return 0;
		}
	}

	private static class CanOpenSettingsFunction implements i {
		public int a(h args, int nargs) {
			args.a(provider().canOpenGPSSettings() ? Boolean.TRUE : Boolean.FALSE);
			return 1;
		}
	}

	private static class OpenSettingsFunction implements i {
		public int a(h args, int nargs) {
			args.a(provider().openGPSSettings() ? Boolean.TRUE : Boolean.FALSE);
			return 1;
		}
	}
}
