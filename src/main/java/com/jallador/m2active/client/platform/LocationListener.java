package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.location.LocationModule;

public interface LocationListener {

	public void locationUpdated(LocationModule locModule);
	
	/**
	 * Called whenever a location state change occurs
	 * @param newState the new location provider state
	 */
	public void locationStateChange(int newState);
	
}
