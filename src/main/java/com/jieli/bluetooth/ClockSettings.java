/*
 * Holds a device clock reading (year down to second) and one alarm (date, time, mode, on/off) as
 * public fields, each starting at -1 until assigned. copy builds a new instance field by field,
 * clone returns that copy, and toString prints every field on one line.
 */
package com.jieli.bluetooth;

public class ClockSettings {
	public short year = -1;
	public byte month = -1;
	public byte day = -1;
	public byte hour = -1;
	public byte minute = -1;
	public byte second = -1;
	public short alarmYear = -1;
	public byte alarmMonth = -1;
	public byte alarmDay = -1;
	public byte alarmHour = -1;
	public byte alarmMinute = -1;
	public byte alarmMode = -1;
	public byte alarmOnOff = -1;

	/**
	 * All fields are primitives, so the returned object shares no state with this one and can be
	 * changed independently.
	 */
	public ClockSettings copy() {
		ClockSettings cloned = new ClockSettings();
		
		cloned.year = year;
		cloned.month = month;
		cloned.day = day;
		cloned.hour = hour;
		cloned.minute = minute;
		cloned.second = second;
		cloned.alarmYear = alarmYear;
		cloned.alarmMonth = alarmMonth;
		cloned.alarmDay = alarmDay;
		cloned.alarmHour = alarmHour;
		cloned.alarmMinute = alarmMinute;
		cloned.alarmMode = alarmMode;
		cloned.alarmOnOff = alarmOnOff;
		return cloned;
	}
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public String toString() {
		return "[mYear=" + year
			 + ",mMonth==" + month
			 + ",mDay=" + day
			 + ",mHour=" + hour
			 + ",mMinute=" + minute
			 + ",mSecond=" + second
			 + ",mAlarmYear=" + alarmYear
			 + ",mAlarmMonth=" + alarmMonth
			 + ",mAlarmDay=" + alarmDay
			 + ",mAlarmHour=" + alarmHour
			 + ",mAlarmMinute=" + alarmMinute
			 + ",mAlarmMode=" + alarmMode
			 + ",mAlarmOnOff=" + alarmOnOff
			 + "]";
	}
}
