/*
 * Runs a Bluetooth connect screen. On creation it starts a scan through the application-wide
 * BluetoothControl and opens the system Bluetooth settings. When settings return, or the activity
 * resumes, it asks the controller for its connected device and connects to that address. The
 * controller reports back through messageHandler, which onResume registers with it. A disconnect
 * message schedules retryConnectRunnable, a connect message shows the pairing dialog, and a
 * message carrying arg1 finishes the activity with a result. dialogCanceled is the shared flag
 * meaning no attempt is in progress, and progressDialog with timeoutRunnable shows and bounds each
 * attempt.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.BluetoothControl;
import com.zhongxinagda.bluetoothplayer.R;

/**
 * 连接设备界面
 */
public class BluetoothConnectActivity extends Activity {

	private TextView deviceNameView;// 设备名称
	private TextView deviceAddressView;// 设备地址
	private boolean deviceInited = false;
	private BluetoothControl controller = null;
	private PairIdVersionDialog pairedVersionDialog;
	/**
	 * True means no connect attempt is live. tryToConnectSocket starts one only while this is
	 * true, and disconnect retries happen only while it is false.
	 */
	private boolean dialogCanceled = true;
	/**
	 * Set to 1 by tryToConnectSocket and raised by each retry. Retries run while it is below 10,
	 * so 1 becomes 10 after 9 retries, and the next disconnect gives up.
	 */
	private int retryCount = 0;
	private String deviceAddress;
	/**
	 * The address of the live attempt, reused by retries and shown in the progress text. It is
	 * cleared when retries give up.
	 */
	private String currentAddress = null;
	private MyApplication myApplication;
	static Handler handler = null;
	/**
	 * Stamped when settings open, so an onResume within 1000 ms of that does not start a connect.
	 */
	private long lastSettingsTime = 0L;
	private Toast toast;
	private ProgressDialog progressDialog;
	private Context appContext = null;
	private int sdkVersion = -1;

	private Runnable retryConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Drops any other queued copy, so each scheduled retry connects once.
			messageHandler.removeCallbacks(retryConnectRunnable);
			controller.connectDevice(currentAddress);
			retryCount++;
		}
	};

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12340:
				if (pairedVersionDialog != null) {
					pairedVersionDialog.dismiss();
				}
				showToast(R.string.Version_id_unpaired);
				break;
			// The log names this message as an RFCOMM connect. Clearing the attempt state stops
			// further retries, then the pairing dialog opens, bound to the same controller.
			case 12308:
				dialogCanceled = true;
				dismissProgressDialog();
				showPairedDialog();
				Log.i("BluetoothConnectActivity", "msg MESSAGE_RFCOMM_CONNECTED received");
				break;
			case 12309:
				Log.e("BluetoothConnectActivity", "msg disconnect  received");
				// Retries only while the attempt is still live; a back press or timeout has
				// already set dialogCanceled.
				if (retryCount < 10 && !dialogCanceled) {
					messageHandler.postDelayed(retryConnectRunnable, 100);
					// The dialog is already showing here, so showProgressDialog only swaps in the
					// attempt number and address.
					showProgressDialog(getString(R.string.flags_msg_rfcomm_disconnected_progress_the) + " " + retryCount
							+ getString(R.string.flags_msg_rfcomm_disconnected_progress_Mac) + " " + currentAddress
							+ " " + getString(R.string.flags_msg_rfcomm_disconnected_progress_device));
				} else {
					messageHandler.removeCallbacks(retryConnectRunnable);
					// 如果不是用户取消，就连接失败
					if (progressDialog != null && progressDialog.isShowing() && !dialogCanceled) {
						dismissProgressDialog();
						currentAddress = null;
						showToast(R.string.flags_msg_rfcomm_disconnected_showToast);
					}
				}
				break;
			case 12339:
				if (pairedVersionDialog != null) {
					pairedVersionDialog.dismiss();
				}
				// arg1 is passed back to the caller through returnResult, which also finishes the
				// activity.
				sdkVersion = msg.arg1;
				Log.e("BluetoothConnectActivity", "sdkVersion = " + sdkVersion);
				returnResult();
				break;
			}
			super.handleMessage(msg);
		}

	};

	/*** 打开系统蓝牙设置界面 */
	private void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		// Request code 34952 is matched in onActivityResult. Marking no attempt live lets the
		// connect made on return start fresh.
		startActivityForResult(intent, 34952);
		dialogCanceled = true;
		lastSettingsTime = System.currentTimeMillis();
	}

	/**
	 * 显示toast 提示框
	 */
	private void showToast(int resId) {
		if (toast != null) {
			toast.cancel();
		}
		// Cancelling the previous toast first keeps only the newest message on screen.
		toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 显示加载进度条
	 */
	private void showProgressDialog(String msg) {
		// Only the message changes while a dialog is showing, so the timeout posted for it is not
		// restarted.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(msg);
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(R.string.progress_title_rfcomm_connect);
			progressDialog.setMessage(msg);
			progressDialog.setIndeterminate(false);
			// Not cancelable, so back is handled only by the key listener below, which also stops
			// the timeout.
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						dialogCanceled = true;
						progressDialog.cancel();
						messageHandler.removeCallbacks(timeoutRunnable);
						showToast(R.string.progress_showToast_rfcomm);
						return true;

					}
					return false;
				}
			});
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog.show();
			// After 1000 ms timeoutRunnable closes the dialog and marks the attempt cancelled,
			// which also halts disconnect retries.
			messageHandler.postDelayed(timeoutRunnable, 1000);

			// Clears any toast so it does not sit over the new dialog.
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
		}
	}

	private void returnResult() {
		Intent result = new Intent();
		Bundle data = new Bundle();
		data.putString("device_address", deviceAddress);
		data.putInt("1111", sdkVersion);

		result.putExtras(data);
		// RESULT_FIRST_USER separates a finished connection from the RESULT_OK that onCreate
		// returns when scanning cannot start.
		this.setResult(RESULT_FIRST_USER, result);
		this.finish();
	}

	private void showPairedDialog() {
		if (pairedVersionDialog != null) {
			pairedVersionDialog.dismiss();
		}
		// The old dialog is dismissed first, so only one pairing dialog is open at a time.
		pairedVersionDialog = new PairIdVersionDialog(this, R.style.PairedVersionDialog);
		pairedVersionDialog.setController(controller);
		pairedVersionDialog.show();
	}

	private final Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			dialogCanceled = true;
			dismissProgressDialog();
		}
	};

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				// Exceptions from cancel are swallowed so teardown continues to the reset below.
				progressDialog.cancel();
			} catch (Exception e) {
			}
		}
		// Always nulled, so the next showProgressDialog builds a new dialog and posts a new
		// timeout.
		progressDialog = null;
		messageHandler.removeCallbacks(timeoutRunnable);
	}

	private void tryToConnectSocket() {
		Log.e("BluetoothConnectActivity", "----------------tryToConnectSocket-----------------");
		// Uses whatever device the controller reports as connected, for example one just paired in
		// system settings.
		BluetoothDevice device = controller.getConnectedDevice();
		if (device != null) {
			// A live attempt is never restarted, so the onActivityResult call followed by the
			// onResume call connects only once.
			if (dialogCanceled) {
				Log.e("BluetoothConnectActivity", "device=" + device.getName() + "(" + device.getAddress() + ")");
				deviceNameView.setText(device.getName());
				deviceAddressView.setText(device.getAddress());
				controller.connectDevice(device.getAddress());
				currentAddress = device.getAddress();
				showProgressDialog(getString(R.string.tryToConnectSocket_progress_Mac) + " " + device.getAddress() + " "
						+ getString(R.string.tryToConnectSocket_progress_device));
				// Counts this first attempt, so the disconnect handler's retry numbering starts at
				// 1.
				retryCount = 1;
				dialogCanceled = false;
			} else {
				Log.e("BluetoothConnectActivity", "----------------mDialogCanceled is false -----------------");
			}
		} else {
			Log.e("BluetoothConnectActivity", "----------------dev is null -----------------");
			// With no connected device the labels reset and a toast asks the user to act; nothing
			// is connected.
			deviceNameView.setText(R.string.tryToConnectSocket_tv_device_name);
			deviceAddressView.setText("");
			showToast(R.string.tryToConnectSocket_showToast);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 34952:
			tryToConnectSocket();
			Log.e("BluetoothConnectActivity", "=====onActivityResult=====>");
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// checks the orientation of the screen for landscape and portrait
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_connect_device);
		myApplication = (MyApplication) getApplication();
		controller = myApplication.getDeviceService();
		appContext = myApplication.getApplicationContext();
		controller.setExpectedTag(getResources().getString(R.string.cfg_id_version));
		// If scanning cannot start, the activity returns RESULT_OK with a "RESULT" extra and
		// returns before any view is bound.
		if (!controller.startScan()) {
			// no local bluetooth device, return with result
			Intent result = new Intent();
			result.putExtra("RESULT", "no local device");
			setResult(RESULT_OK, result);
			finish();
			return;
		}

		findViewById(R.id.btn_connect_retry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tryToConnectSocket();
			}

		});

		findViewById(R.id.btn_connect_enter_system).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openBluetoothSettings();
			}

		});

		deviceNameView = (TextView) findViewById(R.id.tv_connect_dev_name);
		deviceAddressView = (TextView) findViewById(R.id.tv_connect_dev_address);
		deviceInited = true;
		// Opening settings here stamps lastSettingsTime, so the first onResume does not also try
		// to connect.
		openBluetoothSettings();
		Log.i("BluetoothConnectActivity", "onCreate() called.");
	}

	@Override
	protected void onDestroy() {
		Log.e("BluetoothConnectActivity", "---------------------onDestroy-------------------");

		dismissProgressDialog();
		// Stops a pending retry from calling the controller after the activity is gone.
		messageHandler.removeCallbacks(retryConnectRunnable);
		if (toast != null) {
			toast.cancel();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("BluetoothConnectActivity", "onPause() called.");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the flag written in onSaveInstanceState.
		deviceInited = savedInstanceState.getBoolean("mDeviceIsInited");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("BluetoothConnectActivity", "onResume() called.");
		// controller is shared through the application, so its messages are routed to this
		// activity on every resume.
		controller.setHandler(messageHandler);

		// Skips the connect when resuming within a second of opening settings; the return from
		// settings connects through onActivityResult instead.
		if (System.currentTimeMillis() - lastSettingsTime > 1000) {

			tryToConnectSocket();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("mDeviceIsInited", deviceInited);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
