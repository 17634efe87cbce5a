/*
 * Splash screen that shows the app version, checks the Bluetooth adapter, and either asks the user
 * to turn Bluetooth on or starts a scan through the shared controller. Tapping or long-pressing
 * the logo calls goToConnect, which opens BluetoothConnectActivity for a result; if Bluetooth is
 * off, it first asks to enable it. onActivityResult handles both results. When the connect screen
 * returns RESULT_FIRST_USER with a device connected, it finishes this screen and starts
 * MainTaskActivity, passing on the "1111" extra. The logo plays either a scale animation or the
 * two-stage dark version, chosen from the app's label.
 */
package com.jieli.bluetoothplayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.BluetoothControl;
import com.zhongxinagda.bluetoothplayer.R;

public class WelcomeActivity extends Activity {
	private BluetoothAdapter bluetoothAdapter = null;
	private Toast toast = null;
	/**
	 * Set only when a logo tap asked to enable Bluetooth. It tells onActivityResult to open the
	 * connect screen afterwards; an enable request from onCreate leaves it false.
	 */
	private boolean enableRequested = false;
	private Context appContext;
	private BluetoothControl controller = null;
	/**
	 * Keeps its default of 0, the fallback when the connect screen's result has no "1111" extra.
	 */
	private int defaultExtra;
	private Intent mainIntent;
	private int themeType = 0;
	private String[] permissions = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN};
	
	private TextView versionText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_layout);
		versionText = (TextView)findViewById(R.id.app_version);
		
		PackageManager pm = getPackageManager(); 
		 
	    PackageInfo pi;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionText.setText("- V" + pi.versionName);
			// themeType 1 selects the dark-logo path in setupLogo. If the package lookup
			// fails, it stays 0.
			if(pi.applicationInfo.labelRes == R.string.app_name_hotsat) {
				themeType = 1;
			} else {
				themeType = 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		MyApplication myApp = (MyApplication) getApplication();
		appContext = myApp.getApplicationContext();
		controller = myApp.getDeviceService();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, onCreate only shows a toast; a logo tap shows a dialog instead.
		if(bluetoothAdapter == null) {
			showToast(R.string.mBluetoothAdapter_showToast);
		} else if(!bluetoothAdapter.isEnabled()) {
			requestBluetoothEnable();
		} else { 
			controller.startScan();
		}
		
		// This must run after themeType is set, because setupLogo branches on it.
		setupLogo();
	}
	
	private void setupLogo() {
		
		ImageView btlogo = (ImageView)findViewById(R.id.btlogo);
		if(themeType == 1) {
			showDarkLogo();
		} else {
			playLogoAnimation();
		}
		btlogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToConnect();
			}
		});
		btlogo.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				goToConnect();
				return true;
			}
		});
    }
    
	private void showToast(int strId) {
		if(toast != null)
			toast.cancel();
		toast = Toast.makeText(this, strId, Toast.LENGTH_LONG);
		toast.show();
	}

	private void showMessageDialog(String msg) {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.dialog_notify)
				.setMessage(msg)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create();
		dlg.show();
	}

	Runnable showHintRunnable = new Runnable() {
		public void run() {
			showToast(R.string.click_icon_in);
		}

	};

	/**
	 * Sends every message to the default handling. The controller is given this handler in
	 * onResume and when the connect screen returns, and the delayed logo runnables run on it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				super.handleMessage(msg);
				break;
			}

		}
	};
	/**
	 * First stage shows only the black logo. After 2000 ms, darkThemeRunnable turns the background
	 * black, shows the white logo, and brings back the tip and version in white, shifted down 20
	 * px, while the app name stays hidden.
	 */
	private void showDarkLogo() {
		ImageView btlogo = (ImageView)findViewById(R.id.btlogo);
		btlogo.setImageResource(R.drawable.ic_welcome_hotsat_black);
		findViewById(R.id.app_name).setVisibility(View.GONE);
		findViewById(R.id.app_tip).setVisibility(View.GONE);
		findViewById(R.id.app_version).setVisibility(View.GONE);
		handler.postDelayed(darkThemeRunnable, 2000);
	}

	private Runnable darkThemeRunnable = new Runnable() {
		public void run() {
			ImageView btlogo = (ImageView)findViewById(R.id.btlogo);
			findViewById(R.id.welcome_root).setBackgroundColor(getResources().getColor(R.color.black));
			btlogo.setImageResource(R.drawable.ic_welcome_hotsat_white);
			TextView tipView = ((TextView)findViewById(R.id.app_tip));
			tipView.setVisibility(View.VISIBLE);
			tipView.setTranslationY(20.0F);
            tipView.setTextColor(Color.WHITE);
			findViewById(R.id.app_name).setVisibility(View.GONE);
			TextView vText = ((TextView)findViewById(R.id.app_version));
			vText.setVisibility(View.VISIBLE);
			vText.setTranslationY(20.0F);
            vText.setTextColor(Color.WHITE);
		}
	};
	private void playLogoAnimation() {
		ImageView btlogo = (ImageView)findViewById(R.id.btlogo);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale);
		btlogo.startAnimation(animation);
		handler.postDelayed(showHintRunnable, 1200); // goToConnect removes the hint from this handler
	}


	/**
	 * Also drops the pending dark-theme stage, so neither runnable fires after the user has moved
	 * on.
	 */
	private void goToConnect() {
		if(handler != null){
			handler.removeCallbacks(showHintRunnable);
			handler.removeCallbacks(darkThemeRunnable);
		}
		if(bluetoothAdapter == null) {
			showMessageDialog(getResources().getString(R.string.mBluetoothAdapter_info));
		} else if(!bluetoothAdapter.isEnabled()) {
			showToast(R.string.btlogo_showToast);
			requestBluetoothEnable();
			enableRequested = true;
		} else {
			Intent intent = new Intent();
			intent.setClass(this, BluetoothConnectActivity.class);
			startActivityForResult(intent, 4096);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// Back never leaves directly: it opens confirmExit, whose yes button releases the
		// controller and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void confirmExit() {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.exit_title)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						controller.release();
						finish();
					}
				})
				.setNegativeButton(R.string.dialog_notify_btn_no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				})
				.create();
		dlg.show();
	}
	
	private void requestBluetoothEnable() {
		// 26248 is the request code onActivityResult matches for this prompt.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 26248);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 26248:
			// Approval starts the scan in both cases, but the connect screen opens only when
			// goToConnect made the request. Approval clears enableRequested; a refusal leaves it
			// as it was.
			if(resultCode == RESULT_OK) {
				controller.startScan();
				if(enableRequested) {
					Intent intent = new Intent();
					intent.setClass(this, BluetoothConnectActivity.class);
					startActivityForResult(intent, 4096);
				}
				enableRequested = false;
			} else {
				showToast(R.string.mBluetoothAdapter_CODE_REQUEST_ENABLE_BLUETOOTH_showToast);
			}
			break;

		case 4096:

			// Puts this screen's handler back on the controller first, whatever the result.
			controller.setHandler(handler);
			if(controller.getConnectedDevice() != null ) {
				// Only RESULT_FIRST_USER with a connected device moves on. Otherwise the welcome
				// screen stays.
				if(resultCode == RESULT_FIRST_USER) {
					mainIntent = new Intent(this, MainTaskActivity.class);
					// Expects the result to carry an Intent; the int under "1111" falls back to
					// defaultExtra (0).
					int sdkVersion = data.getIntExtra("1111", defaultExtra);
					Bundle extras = new Bundle();
					extras.putInt("1111", sdkVersion);
					mainIntent.putExtras(extras);
					// Finishing takes the welcome screen out of the task, so back from
					// MainTaskActivity does not return here.
					this.finish();
					startActivity(mainIntent);
				}
			}
			break;
		// A result for request code 512 closes this screen whatever its result code.
		case 512:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cancels the toast so it does not linger over other screens; showToast creates a new one
		// next time.
		super.onPause();
		if(toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	@Override
	protected void onResume() {
		// The controller gets this screen's handler back each time the screen returns to the
		// front.
		super.onResume();

		controller.setHandler(handler);
	}
}
