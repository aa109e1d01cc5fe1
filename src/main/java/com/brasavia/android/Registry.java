package com.brasavia.android;

import java.util.HashMap;

/**
 * Live objects kept under a name, so that the activity can reach a screen that it started
 * (OptionPage registers itself while it is alive).
 */
public class Registry {

	private static final Registry instance = new Registry();
	private final HashMap<String, Object> objects = new HashMap<String, Object>();

	public static Registry getInstance() {
		return instance;
	}

	/**
	 * Synchronized, since the activity and its screens may reach the map from different threads.
	 */
	public synchronized Object get(String name) {
		return objects.get(name);
	}

	public synchronized void register(String name, Object object) {
		objects.put(name, object);
	}

	/** Removes the name only while it still holds this object (a newer one may have replaced it). */
	public synchronized void unregister(String name, Object object) {
		// Map.remove(key, value) removes the entry only when it maps to this very object.
		objects.remove(name, object);
	}
}
