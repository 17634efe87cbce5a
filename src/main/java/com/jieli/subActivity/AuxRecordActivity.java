/*
 * Drives a line-in recording screen. onCreate registers messageHandler with the application, and
 * each message it receives makes handleStatus read the player's current play status and set the
 * status text, the logo and the two buttons from it. The save/stop button and the back key both
 * send request 20011; the save/stop button also closes the screen. The pause button picks its
 * request from the current status. onDestroy unregisters the handler only if the application still
 * holds this one.
 */
package com.jieli.subActivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetooth.BluetoothControl;
import com.zhongxinagda.bluetoothplayer.R;

public class AuxRecordActivity extends Activity {
	private MyApplication app;
	private BluetoothControl player;
	private boolean started = false;
	
	private TextView statusText;
	private Button saveStopButton;
	private Button pauseButton;
	private ImageView logoImage;
	
	/**
	 * The message's contents are never read: every message only triggers a refresh from the
	 * player's current play status.
	 */
	public Handler messageHandler = new Handler(){
		public void handleMessage(Message msg){
			handleStatus(msg);
		}
	};
	
	/**
	 * The click listeners read player when clicked, so onCreate must set player before this runs.
	 */
	private void initViews() {
		logoImage = (ImageView) findViewById(R.id.linein_logo_record);
		statusText = (TextView) findViewById(R.id.show_record_linein_status);
		saveStopButton = (Button) findViewById(R.id.btn_record_save_stop_linein);
		saveStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				player.sendRequest((short) 20011);
				finish();
			}
		});
		pauseButton = (Button) findViewById(R.id.btn_record_pause_linein);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Status 1 sends 20525, and status 2 or 3 sends 20560. Any other status makes the
				// click do nothing.
				byte status = player.getPlayStatus();
				if (status == 1) {
					player.sendRequest((short) 20525);
				}
				else if (status == 2 ||
						status == 3) {
					player.sendRequest((short) 20560);
				}
			}
		});
	}
	
	/**
	 * The logo changes only inside the non-null branch, so if the status view can't be found,
	 * nothing on screen changes.
	 */
	private void updateStatus(int textId, boolean startedRecord) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.show_record_linein_status);
		}
		if (statusText != null) {
			statusText.setText(textId);
			if (startedRecord) {
				logoImage.setImageResource(R.drawable.img_mode_line_in_logo_activity);
			}
			else {
				logoImage.setImageResource(R.drawable.img_mode_line_in_logo_normal);
			}
		}
	}

	/**
	 * Status 8 calls finish() but does not return, so the switch still shows the save text before
	 * the screen closes. Status 0 and any unlisted value disable pause. Status 7 shows the same
	 * prepare text but leaves pause enabled. Only status 2 sets startedRecord, which picks the
	 * active logo.
	 */
	public void handleStatus(Object message) {
		byte playStatus = player.getPlayStatus();
		int textId = 0;
		boolean startedRecord = false;
		if (playStatus == 8) {
			finish();
		}
		switch (playStatus) {
		case 0:
			textId = R.string.mTextViewForStatus_prepare;
			pauseButton.setBackgroundResource(R.drawable.button_playing_play);
			pauseButton.setEnabled(false);
			break;
		case 1:
			textId = R.string.mTextViewForStatus_free;
			pauseButton.setBackgroundResource(R.drawable.button_playing_play);
			pauseButton.setEnabled(true);
			saveStopButton.setEnabled(false);
			break;
		case 7:
			textId = R.string.mTextViewForStatus_prepare;
			pauseButton.setBackgroundResource(R.drawable.button_playing_play);
			pauseButton.setEnabled(true);
			break;
		case 2:
			textId = R.string.mTextViewForStatus_recording;
			startedRecord = true;
			pauseButton.setBackgroundResource(R.drawable.button_playing_pause);
			pauseButton.setEnabled(true);
			saveStopButton.setEnabled(true);
			break;
		case 8:
			textId = R.string.mTextViewForStatus_save;
			pauseButton.setBackgroundResource(R.drawable.button_playing_play);
			pauseButton.setEnabled(true);
			saveStopButton.setEnabled(false);
			break;
		case 3:
			textId = R.string.mTextViewForStatus_pause;
			pauseButton.setBackgroundResource(R.drawable.button_playing_play);
			pauseButton.setEnabled(true);
			saveStopButton.setEnabled(true);
			break;
		default:
			textId = R.string.mTextViewForStatus_prepare;
			pauseButton.setBackgroundResource(R.drawable.button_playing_play);
			pauseButton.setEnabled(false);
			break;
		}
		updateStatus(textId, startedRecord);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aux_record_layout);
		app = (MyApplication) this.getApplication();
		// The handler is registered before anything else, so status messages reach this screen
		// while it exists.
		app.setHandler(messageHandler);
		player = app.getDeviceService();
		setTitle(R.string.aux_record);
		initViews();
	}

	@Override
	public void onDestroy() {
		// Another screen may have replaced the application's handler by now; the identity check
		// keeps this from clearing that one.
		if (app.getHandler() == messageHandler) {
			app.setHandler(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After the request is sent, the default handling still runs, so back also leaves the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			player.sendRequest((short) 20011);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		app.setCurrentActivity(this);
		super.onResume();
	}
}
