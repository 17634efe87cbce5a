/*
 * Shows a three-column grid of light modes and a brightness bar, and sends the resulting light
 * state to the device through the application's device service. Each grid entry is built from
 * modeIcons, with its index as its id. A mode click and a release of the brightness bar both call
 * the same sender. Each send carries the on flag, the selected id and the brightness together, so
 * the device receives the current values of all three.
 */
package com.jieli.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.adapter.LightModeAdapter;
import com.jieli.bean.LightMode;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.zhongxinagda.bluetoothplayer.R;

import java.util.ArrayList;
import java.util.List;

public class LightFragment extends BaseContainerFragment {
	private MyApplication app;
	private RecyclerView modeList;
	private LightModeAdapter modeAdapter;
	private TextView leftBrightnessText, rightBrightnessText;
	private SeekBar brightnessBar;
	/**
	 * An icon's index becomes its mode id. The click handler treats the last index (8 of 9
	 * entries) as the on/off toggle, so that entry must stay last.
	 */
	int[] modeIcons = { R.drawable.light_mode_one_seletor,
			R.drawable.light_mode_two_seletor,
			R.drawable.light_mode_three_seletor,
			R.drawable.light_mode_four_seletor,
			R.drawable.light_mode_five_seletor,
			R.drawable.light_mode_six_seletor,
			R.drawable.light_mode_seven_seletor,
			R.drawable.light_mode_eight_seletor,
			R.drawable.light_mode_light_state_seletor

	};
	/**
	 * For example, tapping position 3 selects mode id 3, while tapping position 8 flips the
	 * adapter's light-on flag. Both cases then send the whole state.
	 */
	private LightModeAdapter.OnModeClickListener modeClickListener = new LightModeAdapter.OnModeClickListener() {
		@Override
		public void onModeClick(View view, int position, LightMode mode) {
			// Guards against clicks before onCreateView has built the adapter.
			if (modeAdapter == null)
				return;
			// the last entry toggles the light instead of picking a mode
			if (position < modeIcons.length - 1) {
				modeAdapter.setSelectedId(mode.getId());
			} else {
				modeAdapter.setLightOn(!modeAdapter.isLightOn());
			}
			sendLightState();
		}
	};

	private void sendLightState() {
		// The selected id and the bar progress are narrowed to bytes; ids run from 0 to 8 here.
		app.getDeviceService().sendLightMode(modeAdapter.isLightOn(),
				(byte) modeAdapter.getSelectedId(), (byte) brightnessBar.getProgress());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View lightLayout = inflater.inflate(R.layout.light_layout, container,
				false);
		modeList = (RecyclerView) lightLayout
				.findViewById(R.id.rc_light_mode);
		leftBrightnessText = (TextView) lightLayout
				.findViewById(R.id.tv_light_braght_left);
		rightBrightnessText = (TextView) lightLayout
				.findViewById(R.id.tv_light_braght_right);
		brightnessBar = (SeekBar) lightLayout
				.findViewById(R.id.light_seekBar);
		// Nine entries in three columns give three rows.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
		gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
		modeList.setLayoutManager(gridLayoutManager);
		modeList.setHasFixedSize(false);
		List<LightMode> modes = new ArrayList<LightMode>();
		// Every mode starts with state 0 and an id equal to its position in modeIcons.
		for (int i = 0; i < modeIcons.length; i++) {
			LightMode mode = new LightMode();
			mode.setId(i);
			mode.setState(0);
			mode.setIconRes(modeIcons[i]);
			modes.add(mode);
		}
		modeAdapter = new LightModeAdapter(modes);
		modeList.setAdapter(modeAdapter);
		modeAdapter.setOnModeClickListener(modeClickListener);

		brightnessBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Returns early if the text views are not bound yet.
						if (leftBrightnessText == null)
							return;
						// Shows the current value on the left and the maximum on the right, for
						// example "40" and "100" for progress 40 of 100.
						leftBrightnessText.setText(seekBar.getProgress() + "");
						rightBrightnessText.setText(seekBar.getMax() + "");
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Sends only when the user lets go, so a drag produces one send rather
						// than one per progress step.
						sendLightState();
					}
				});
		return lightLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for sendLightState, which reaches the device service through it.
		app = (MyApplication) getActivity().getApplication();
	}

	@Override
	public void onDestroyView() {
		// Each of the main activity's shared dialogs is dismissed only if it exists and is
		// showing.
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

}
