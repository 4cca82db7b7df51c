/*
 * Runnable that switches off both the my-location fix and the compass on the map owner's location
 * overlay.
 */
package com.jallador.m2active.client.android.hal;

class DisableLocationTask implements Runnable {
	final MapWrapper owner;
	
	DisableLocationTask(MapWrapper owner) {
		this.owner = owner;
	}

	public void run() {
		owner.locationOverlay.disableMyLocation();
		owner.locationOverlay.disableCompass();
	}
	
}
