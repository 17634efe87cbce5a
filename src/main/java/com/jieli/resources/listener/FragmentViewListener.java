package com.jieli.resources.listener;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Receives a created view together with the object passed as its host.
 */
public interface FragmentViewListener {

	/**
	 * Callback with a view and its host.
	 * 
	 * @param v the view
	 * @param host the host
	 */
	void onViewCreated(View v, DialogFragment host);
}
