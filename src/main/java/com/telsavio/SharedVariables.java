package com.telsavio;

/**
 * State shared between the launcher and the reader.
 */
public class SharedVariables {
	/** Set when the reader closed itself to come back to the launcher. */
	public static boolean comingFromBrasaVia = false;
	/** Set while the launcher's RSS reader runs beside the reader. */
	public static boolean isRSSRunning = false;
	/** The ad type that the last xc_showAdv asked for. */
	public static String toLoad = null;
}
