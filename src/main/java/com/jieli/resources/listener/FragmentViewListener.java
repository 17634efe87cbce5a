package com.jieli.resources.listener;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Receives a click on a dialog's button together with the dialog that shows it.
 */
public interface FragmentViewListener {

	/**
	 * Callback with the clicked view and its dialog.
	 * 
	 * @param v the clicked view
	 * @param dialog the dialog
	 */
	void onClick(View v, DialogFragment dialog);
}
