package com.jallador.m2active.client.push;

import com.jallador.m2active.client.platform.NativeObject;

import java.util.Hashtable;

/**
 * Stand-in for the native push provider (C2DM/GCM client, not available here): the "PushService"
 * native object. It keeps the preferences, the badge count and the requested registration, and
 * answers a registration with a token made from the sender; that token, like a notification handed
 * to notificationReceived, reaches the script's notificationHandler (registerForTokenOk) through
 * DelayedCallback on the main thread.
 */
public class PushService implements NativeObject {

	public final Hashtable preferences = new Hashtable();
	public int badgeCount;
	public String registeredSender;

	public void registerForToken(String sender) {
		registeredSender = sender;
		// No request reaches Google's servers, unlike a C2DM or GCM registration: the token is
		// only the sender with a prefix.
		notificationReceived("token-" + sender);
	}

	public void setBadgeCount(int count) {
		badgeCount = count;
	}

	public void setStringPreference(String key, String value) {
		preferences.put(key, value);
	}

	public void setBooleanPreference(String key, boolean value) {
		preferences.put(key, Boolean.valueOf(value));
	}

	public void setIntegerPreference(String key, int value) {
		preferences.put(key, Integer.valueOf(value));
	}

	/** Delivers a notification (a string or table) as the provider's receiver would. */
	public void notificationReceived(Object notification) {
		DelayedCallback delivery = new DelayedCallback();
		delivery.module = PushRegisterModule.instance;
		delivery.callback = notification;
		delivery.run();
	}
}
