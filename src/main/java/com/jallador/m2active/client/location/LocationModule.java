/*
 * Holds one location reading for scripts as a class named "Location" with nine properties.
 * register() declares the class and its property names. Script writes arrive through the two
 * localSet overloads and script reads through localGet; both dispatch on the property name. Java
 * code fills the same fields directly through the public setters. A name that matches nothing
 * makes localSet return false, while localGet hands it to the base class.
 */
package com.jallador.m2active.client.location;

import com.jallador.m2active.client.runtime.BaseOperation;

/**
 * A script class that represents individual location information.
 */
public class LocationModule extends BaseOperation {
	private double longitude;
	private double latitude;
	private double speed;
	private boolean speedValid;
	private double direction;
	private boolean directionValid;
	private double accuracy;
	private long timestamp;
	private boolean valid;

	public static void register() {
		// Opens the class definition; the property registrations below belong to it until
		// commitClass closes it.
		registerClass("Location", LocationModule.class);
		
		registerLocalProperty("longitude");
		registerLocalProperty("latitude");
		registerLocalProperty("speed");
		registerLocalProperty("speedValid");
		registerLocalProperty("direction");
		registerLocalProperty("directionValid");
		registerLocalProperty("accuracy");
		registerLocalProperty("timestamp");
		registerLocalProperty("valid");
		
		commitClass();
	}
	
	/**
	 * Passes the same class name that register() uses.
	 */
	public LocationModule() {
		super("Location");	
	}
	
	@Override
	protected boolean localSet(String valueName, boolean value) {	
		// Names are compared with ==, so a match needs the identical String instance, such as the
		// same literal; this overload handles only the three flag properties.
		if ("valid" == valueName) {
			valid = value;
			return true;
		}else if ("speedValid" == valueName) {
			speedValid = value;
			return true;
		}else if ("directionValid" == valueName) {
			directionValid = value;
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	protected boolean localSet(String valueName, double value) {	
		if ("longitude" == valueName) {
			longitude = value;
			return true;
		} else if ("latitude" == valueName) {
			latitude = value;
			return true;
		} else if ("speed" == valueName) {
			speed = value;
			return true;
		} else if ("direction" == valueName) {
			// Java's % keeps the sign of the dividend: 370 gives 10, 720.5 gives 0.5, and -90
			// stays -90.
			direction = value % 360;
			return true;
		} else if ("accuracy" == valueName) {
			accuracy = value;
			return true;
		} else if ("timestamp" == valueName) {
			// The cast truncates toward zero, so 1700.9 becomes 1700.
			timestamp = (long)value;
			return true;
		} else {		
			return false;
		}
	}
	

	/**
	 * Return the value of a particular parameter.
	 * 
	 * @param valueName The name of the value to return.
	 */
	@Override
	protected Object localGet(String valueName) {	
		if ("longitude" == valueName) {
			return new Double(longitude);
		} else if ("latitude" == valueName) {
			return new Double(latitude);
		} else if ("speed" == valueName) {
			return new Double(speed);
		} else if ("direction" == valueName) {
			return new Double(direction);
		} else if ("accuracy" == valueName) {
			return new Double(accuracy);
		} else if ("timestamp" == valueName) {
			// The long timestamp is widened to a double, so every numeric property reaches scripts
			// as a Double.
			return new Double(timestamp);
		} else if ("valid" == valueName) {
			return valid ? Boolean.TRUE : Boolean.FALSE;
		} else if ("speedValid" == valueName) {
			return speedValid ? Boolean.TRUE : Boolean.FALSE;
		} else if ("directionValid" == valueName) {
			return directionValid ? Boolean.TRUE : Boolean.FALSE;
		} else {
			return super.localGet(valueName);
		}
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * Unlike the script path in localSet, this stores the value without reducing it modulo 360.
	 */
	public void setDirection(double direction) {
		this.direction = direction;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDirectionValid(boolean valid) {
		this.directionValid = valid;
	}

	public void setSpeedValid(boolean valid) {
		this.speedValid = valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
