/*
 * Tracks per-record default flags in the "0" namespace of the database held by QuarotiaSettings
 * and maps record IDs to files under a "0" folder. Until QuarotiaSettings.init creates that
 * database, every database call here fails into a logged fallback.
 */
package com.zenmelin.workout.quarotia;

import java.io.File;

import app.ui2.ErrorLogger;

public class DefaultRecords {
	
	public static boolean hasDefaultEntry(long recordId) {
		try {
			return QuarotiaSettings.database.isAbsent("0", recordId);
		} catch (Exception e) {
			ErrorLogger.log(e);
			// On failure the record counts as absent (true), the opposite of isDefaultStored's
			// false.
			return true;
		}
	}
	
	public static File getDefaultFile(long recordId) {
		File configDir = new File(BaseScreen.getDirectorySafe("conf_20160811"), "0");
		if (!configDir.exists()) {
			configDir.mkdir();
		}
		return new File(configDir, "" + recordId);
	}
	
	public static boolean isDefaultStored(long recordId) {
		try {
			return QuarotiaSettings.database.hasValue("0", recordId);
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}
	
	public static void setDefaultFlag(long recordId, boolean on) {
		try {
			if(on){
				QuarotiaSettings.database.save("0", recordId, "1");
			} else {
				QuarotiaSettings.database.remove("0", recordId);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
