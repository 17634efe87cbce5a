/*
 * Turns a mode byte and an app name reported by the device into a short mode name and an English
 * label. It tests the app name for known substrings in a fixed order and stops at the first match.
 * A name that matches none of them is used for both fields. appName must be non-null, because
 * contains is called on it.
 */
package com.jieli.bluetooth;

public class ModeInfo {
	public final byte mode;
	public final String appName, modeName, modeNameEn;

	public ModeInfo(byte mode, String appName) {
		this.mode = mode; 
		this.appName = appName;
		// Order decides ties: a name containing both "main" and "music" is labelled "main".
		if (this.appName.contains("main")) {
			modeName = "main";
			modeNameEn = "HOME MODE";
		} else if (this.appName.contains("rtc")) {
			modeName = "rtc";
			modeNameEn = "RTC MODE";
		} else if (this.appName.contains("music")) {
			modeName = "music";
			modeNameEn = "MUS MODE";
		} else if (this.appName.contains("record")) {
			modeName = "record";
			modeNameEn = "REC MODE";
		} else if (this.appName.contains("radio")) {
			modeName = "radio";
			modeNameEn = "FM MODE";
		} else if (this.appName.contains("linein")) {
			modeName = "linein";
			modeNameEn = "LIN MODE";
		} else if (this.appName.contains("udsik")) {
			modeName = "udsik";
			modeNameEn = "U MODE";
		} else if (this.appName.contains("bt_case")) {
			modeName = "bt_case";
			modeNameEn = "BT MODE";
		} else if (this.appName.contains("light")) {
			modeName = "light";
			modeNameEn = "LIGHT MODE";
		} else {
			modeName = modeNameEn = this.appName;
		}
	}

	@Override
	public String toString() {
		return "[mMode=" + mode
			 + ",mAppName=" + appName
			 + ",mModeName=" + modeName
			 + "+mModeNameEn=" + modeNameEn
			 + "]";
				
	}
}
