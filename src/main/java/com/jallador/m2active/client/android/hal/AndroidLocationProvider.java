/*
 * Tracks GPS fixes and their state for the client. startLocationUpdates only marks the state as
 * waiting and posts message 0 to the activity's handler, which does the actual registration. The
 * system then calls back onLocationChanged and the provider methods, and each change reaches every
 * listener. The last constructed provider is exposed statically through getInstance.
 */
package com.jallador.m2active.client.android.hal;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.location.LocationModule;
import com.jallador.m2active.client.platform.LocationListener;
import com.jallador.m2active.client.platform.LocationProvider2;

import java.util.Vector;

/**
 * GPS location for the client. Updates are registered on the UI thread by LocationHandler (a
 * message to the activity's handler); each fix goes to the listeners as a LocationModule.
 * States: 0 stopped, 1 waiting for a fix, 2 fix received, 3 GPS switched off.
 */
public class AndroidLocationProvider implements LocationProvider2, android.location.LocationListener {

	private static AndroidLocationProvider instance;

	private final Vector listeners = new Vector();
	/**
	 * Changed only through setState, so listeners hear every new value.
	 */
	private int state = 0;

	public AndroidLocationProvider() {
		instance = this;
	}

	public static AndroidLocationProvider getInstance() {
		return instance;
	}

	private void setState(int newState) {
		// Only real changes are announced: a second fix keeps state 2 and fires no state callback.
		if (state != newState) {
			state = newState;
			for (int n = 0; n < listeners.size(); n++) {
				((LocationListener) listeners.elementAt(n)).locationStateChange(newState);
			}
		}
	}

	public boolean startLocationUpdates() {
		setState(1);
		// The state turns 1 before the message is queued. If this returns false because the
		// handler did not accept the message, the state still stays 1.
		return M2ActiveClient.activeClient.handler.sendEmptyMessage(0);
	}

	public void stopLocationUpdates() {
		LocationManager lm = (LocationManager) M2ActiveClient.activeClient.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
		// Goes back to 0 even if updates were never registered.
		setState(0);
	}

	public void addLocationListener(LocationListener listener) {
		// Adding the same listener twice keeps one entry, so it is called once per event.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public int getLocationState() {
		return state;
	}

	public boolean canOpenGPSSettings() {
		return true;
	}

	public boolean openGPSSettings() {
		return AndroidDevice.start(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/** A null location (no last known fix) is ignored. */
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		LocationModule module = new LocationModule();
		module.setLatitude(location.getLatitude());
		module.setLongitude(location.getLongitude());
		module.setAccuracy(location.getAccuracy());
		module.setTimestamp(location.getTime());
		module.setSpeed(location.getSpeed());
		module.setSpeedValid(location.hasSpeed());
		module.setDirection(location.getBearing());
		module.setDirectionValid(location.hasBearing());
		module.setValid(true);
		// The state is set before the fix goes out, so listeners already read 2 inside
		// locationUpdated.
		setState(2);
		for (int n = 0; n < listeners.size(); n++) {
			((LocationListener) listeners.elementAt(n)).locationUpdated(module);
		}
	}

	public void onProviderDisabled(String provider) {
		// Any disabled provider moves the state to 3; the provider name is not checked.
		setState(3);
	}

	public void onProviderEnabled(String provider) {
		// Back to waiting for a fix once a provider is on again.
		setState(1);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
