/*
 * Static wrappers over the app database's getters and setters; every call reads or writes the
 * database directly, with no caching here.
 */
package com.zenmelin.workout.quarotia;

/**
 * Display settings that BaseScreen reads while it builds screens and navigation bars. Values are
 * kept in QuarotiaDatabase; the layout mode of a card screen is stored under the screen's
 * displayMode key in table 10.
 */
public class AppConfig
{
	public static String appFolderName(boolean withSlashes)
	{
		return QuarotiaDatabase.getAppFolder(withSlashes);
	}

	public static int[] colorPair(int id, int key)
	{
		return QuarotiaDatabase.getColors(id,key);
	}

	public static int readOption(int key, int table, int defaultValue)
	{
		return QuarotiaDatabase.getTableInt(key,table,defaultValue);
	}

	/**
	 * Mode 2 is the full layout and mode 1 the floating card; nothing stored means the card.
	 * swapScreenAnimation stores the other mode each time the float/full button is pressed.
	 */
	public static boolean isFullLayout(int displayMode)
	{
		// Any stored value other than 2 counts as the card layout.
		return QuarotiaDatabase.getTableInt(displayMode,10,1)==2;
	}

	public static void setLayoutMode(int displayMode, int mode)
	{
		QuarotiaDatabase.saveGlobalInt(displayMode,10,mode);
	}
}
