/*
 * Inflates the aux layout, then once the activity exists finds the record and volume buttons
 * through the activity's view hierarchy, sets their visibility from application flags, and wires
 * the two record buttons to send requests through the inherited player controller. Status
 * refreshes from the base container are answered by reading the controller's play status. When the
 * view is torn down, any of the main activity's three static dialogs that is showing is dismissed.
 */
package com.jieli.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.subActivity.AuxRecordActivity;
import com.zhongxinagda.bluetoothplayer.R;

/**
 * Fragment for the aux screen: it opens the recording screen or shows a toast depending on the
 * controller's play status, and shows the record and volume buttons according to the application's
 * state.
 */
public class AuxFragment extends BaseContainerFragment {
	/**
	 * Looked up in bindPlayerButtons, so both are null until onActivityCreated has run.
	 */
	private Button recordSaveButton, recordPlayButton;
	/**
	 * The one toast this fragment owns; keeping it lets a new message cancel the previous one
	 * instead of queueing behind it.
	 */
	private Toast toast;
	private MyApplication app;
	protected static final String tag = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here (false), because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.aux_layout, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void refreshStatus(Object message) {
		// The two status values are checked independently, and the base refresh runs afterwards
		// for every status.
		byte status = playerController.getPlayStatus();
		// The controller's play status is a byte code; only the two values tested below lead to
		// any action here.
		if (status == 15) {
			Intent intent = new Intent(getActivity(), AuxRecordActivity.class);
			// Started for a result with request code 1010, so the recording screen's result is
			// delivered back to this fragment's onActivityResult.
			startActivityForResult(intent, 1010);
		}
		if (status == 16) {
			showToast(R.string.No_Device_aux_fm);
		}
		super.refreshStatus(message);
	}

	/**
	 * Cancels any toast still on screen before showing a new long, centered one, so repeated
	 * statuses show only the latest message.
	 */
	private void showToast(int res) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getActivity(), res, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because the buttons are found through the
		// activity, whose hierarchy holds this fragment's view only after it has been created.
		bindPlayerButtons();
	}

	private void bindPlayerButtons() {
		recordSaveButton = (Button) getActivity().findViewById(
				R.id.btn_record_rec_save);
		recordPlayButton = (Button) getActivity().findViewById(R.id.btn_rec_play);
		app = (MyApplication) getActivity().getApplication();
		// Both record buttons show only when record mode is present and recording is supported; if
		// either is false, both become GONE and take no space in the layout.
		if (app.isRecordModePresent()&&app.isRecordSupported()) {
			recordSaveButton.setVisibility(View.VISIBLE);
			recordPlayButton.setVisibility(View.VISIBLE);
		} else {
			recordSaveButton.setVisibility(View.GONE);
			recordPlayButton.setVisibility(View.GONE);
		}
		Button volDecButton = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_dec);
		Button volIncButton = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_inc);

		// The volume buttons are hidden while the volume bar is enabled.
		if (app.isVolumeBarEnabled()) {
			volDecButton.setVisibility(View.GONE);
			volIncButton.setVisibility(View.GONE);
		} else {
			volDecButton.setVisibility(View.VISIBLE);
			volIncButton.setVisibility(View.VISIBLE);
		}
		recordSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends a fixed request code, passed as a short, through the inherited controller.
				playerController.sendRequest((short) 21061);
			}

		});
		recordPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playerController.sendRequest((short) 20562);
				// Sets the static MusicFragment.skipNextUpdate flag after the request is sent;
				// nothing in this class clears it.
				MusicFragment.skipNextUpdate = true;
			}

		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Each dialog is checked for null and isShowing first, so dialogs that are absent or
		// already hidden are skipped.
		if (MainTaskActivity.noticeDialog != null
				&& MainTaskActivity.noticeDialog.isShowing()) {
			MainTaskActivity.noticeDialog.dismiss();
		}
		if (MainTaskActivity.fatalDialog != null
				&& MainTaskActivity.fatalDialog.isShowing()) {
			MainTaskActivity.fatalDialog.dismiss();
		}
		if (MainTaskActivity.exitDialog != null
				&& MainTaskActivity.exitDialog.isShowing()) {
			MainTaskActivity.exitDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
