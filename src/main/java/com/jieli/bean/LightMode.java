/*
 * Plain data holder for one light mode: the id the adapter compares with its selected id, a state
 * value and the drawable resource for its icon. Every field starts at 0.
 */
package com.jieli.bean;

/**
 * One entry of the light screen's grid: the mode id sent to the device, its state and its icon.
 */
public class LightMode {
	private int id;
	private int state;
	private int iconRes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
}
