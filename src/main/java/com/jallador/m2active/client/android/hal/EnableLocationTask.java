/*
 * Runnable that switches on both the my-location fix and the compass on the map owner's location
 * overlay.
 */
package com.jallador.m2active.client.android.hal;

class EnableLocationTask implements Runnable {
	final MapWrapper owner;
	
	EnableLocationTask(MapWrapper owner) {
		this.owner = owner;
	}

	public void run() {
		owner.locationOverlay.enableMyLocation();
		owner.locationOverlay.enableCompass();
	}
	
}
