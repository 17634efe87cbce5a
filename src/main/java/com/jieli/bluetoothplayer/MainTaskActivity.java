/*
 * Shows one tab per device mode in a horizontally scrolling tab bar and keeps the selected tab in
 * step with the mode that BluetoothControl reports. Status messages arrive on messageHandler,
 * which first copies each one to the application's handler and then refreshes the current player
 * fragment, updates the alarm flag, builds the tabs once the mode list arrives, or cancels a
 * pending mode change. Picking a tab sends a mode-change request and shows a spinner. The spinner
 * closes when a matching mode report arrives or when a 5-second timeout fires. While the activity
 * is paused, the latest play-mode message is kept in pendingMessage and replayed in onResume.
 */
package com.jieli.bluetoothplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.BluetoothControl;
import com.jieli.bluetooth.ModeInfo;
import com.jieli.fragments.AuxContainerFragment;
import com.jieli.fragments.BluetoothContainerFragment;
import com.jieli.fragments.ClockContainerFragment;
import com.jieli.fragments.LightContainerFragment;
import com.jieli.fragments.MusicContainerFragment;
import com.jieli.fragments.RadioContainerFragment;
import com.jieli.fragments.RecordContainerFragment;
import com.jieli.fragments.UdiskContainerFragment;
import com.zhongxinagda.bluetoothplayer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainTaskActivity extends FragmentActivity implements GestureController.GestureListener {
	/**
	 * These dialogs are static, so they are shared by every instance of this activity. Each show
	 * method dismisses an open one before replacing it, and onDestroy dismisses any that is still
	 * showing.
	 */
	public static AlertDialog fatalDialog;
	public static AlertDialog exitDialog;
	public static AlertDialog noticeDialog;

	// 进度提示对话框
	private ProgressDialog progressDialog;
	/**
	 * Holds the mode asked for by requestModeChange until a report confirms it or message 12321
	 * rejects it. The timeout closes the spinner but leaves this set.
	 */
	private ModeInfo pendingMode;

	private MyApplication app;

	private GestureController gestureController;
	private boolean autoSwitch = false;
	// 选项卡
	private FragmentTabHost tabHost;
	/**
	 * The filtered mode list, or null until the device reports one. selectTab reads it by tab
	 * position.
	 */
	private List<ModeInfo> modes;
	private BluetoothControl bluetoothService;

	private Context appContext;
	private TabWidget tabWidget;
	private HorizontalScrollView tabScroller;
	private LinearLayout tabContainer;
	/**
	 * Starts true, so any status that arrives before the first onResume is deferred rather than
	 * applied to the UI.
	 */
	private boolean paused = true; // 标记activity不可见
	private int sdkVersionRes;
	/**
	 * Tags in the order they were added to tabHost, so a tag's position here is its tab index.
	 */
	private List<String> tabTags;
	private BaseContainerFragment currentPlayer;
	private Toast toast = null;

	/**
	 * Starts at -1, so the first report of any other mode counts as a change and selects a tab.
	 */
	private byte lastMode = -1;
	private byte lastStatus = -1;
	private String lastModeName = "";
	/**
	 * Only the most recent message received while paused is kept; earlier ones are overwritten.
	 */
	protected Message pendingMessage = null;
	// 侦听bluetooth连接结束的广播
	BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED".equals(intent.getAction())) {
				Log.i("MainTaskActivity", "BroadcastReceiver: ACTION_RFCOMM_DISCONNECTED");

				Log.d("MainTaskActivity", "user_exit=" + disconnectReported);
				// Ensures that repeated disconnect broadcasts produce only one dialog for this
				// activity instance.
				if (!disconnectReported) {
					disconnectReported = true;
					showFatalDialog(R.string.No_bluetooth_please_connect_with_the_device);
				}
			}

		};

	};

	// 从播放模块中获取状态
	private android.os.Handler messageHandler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {

			Handler handler = app.getHandler();

			// A new Message is obtained for the other handler, because msg is still being
			// dispatched here and cannot be queued a second time.
			if (null != handler) {
				Message forwarded = handler.obtainMessage(msg.what, msg.arg1,
						msg.arg2, msg.obj);
				forwarded.sendToTarget();
			}

			BaseContainerFragment player;
			switch (msg.what) {

			// There is no break, so 12306 and 12310 mark storage as changed and then also refresh
			// the player like 12307.
			case 12306:
			case 12310:
				app.setStorageChanged(true);

			case 12307:
			case 12313:
			case 12320:
				player = app.getCurrentPlayer();
				if (null != player) {
					player.refreshStatus(msg);
				}
				break;
			case 12309:
				Log.i("MainTaskActivity", "MSG: MESSAGE_RFCOMM_DISCONNECTED");
				break;
			case 12312:
				// Only the low byte of arg2 is compared. For example, arg2 0x10C masks to 12 and
				// sets the alarm as ringing.
				if( 12 == (msg.arg2 & 0xff) ) {
					app.setAlarmRinging(true);
				}
				if( 13 == (msg.arg2 & 0xff) ) {
					app.setAlarmRinging(false);
				}
				
				updateDevicePlayMode(msg);
				break;
			case 12321:
				// 取消进度显示
				if (null != pendingMode && null != progressDialog && progressDialog.isShowing()) {
					// 如果切换到不可识别的模式，提示是没有模块
					dismissProgress();
					showNoticeDialog(getResources().getString(
							R.string.No_Device_can_not_change)
							+ " [ " + getModeName(pendingMode) + " ]  .");
					pendingMode = null;
				}
				break;
			case 12322:
				// 取到已映射的设备列表
				// 生成tab选项, 一经生成不再变化
				modes = filterModes(bluetoothService.getModeList());
				prepareForShow(modes);
				break;
			default:
				break;
			}
		}
		
	};

	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 30583:
				byte[] mac = (byte[]) msg.obj;
				break;
			default:
				break;
			}
		}
	};

	protected String currentTag = "blue";
	int retryCount = 0;

	private TabHost.TabSpec createTabIndicator(Context context, TabHost.TabSpec tabSpec,
			int bgResId, int titleId, int iconId) {
		/* 定制TabHost的样式 */
		LayoutInflater inflater = LayoutInflater.from(context);
		View tabIndicator = inflater.inflate(R.layout.tab_item, null);
		tabIndicator.setBackgroundResource(bgResId);

		TextView title = (TextView) tabIndicator.findViewById(R.id.txt_tabtxt);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.img_tabtxt);
		title.setText(titleId);
		icon.setBackgroundResource(iconId);

		return tabSpec.setIndicator(tabIndicator);
	}

	/**
	 * Returns a new list without the "main" entry, or null for null input. The record-mode flag is
	 * computed from the unfiltered input list.
	 */
	private List<ModeInfo> filterModes(List<ModeInfo> modes) {
		List<ModeInfo> filtered = null;
		ModeInfo mode;
		if( null != modes ) {
			filtered = new ArrayList<ModeInfo>();
			for ( int i = 0; i < modes.size(); i++ ) {
				mode = modes.get(i);
				if ( !mode.modeName.equals("main") ) {
					filtered.add(mode);
				}
				updateModeFlags(modes);
			}
		}
		
		return filtered;
	}

	/**
	 * Unknown mode names fall back to the Bluetooth label, and null info returns null. Note that
	 * "music" uses the switch_usb string here, not music_mode.
	 */
	private String getModeName(ModeInfo info) {
		int resId = R.string.bluetooth_mode;
		String result = null;
		
		if ( null != info ) {
			if (info.modeName.equals("bt_case")) {
				resId = R.string.bluetooth_mode;
			} else if (info.modeName.equals("music")) {
				resId = R.string.switch_usb;
			} else if (info.modeName.equals("radio")) {
				resId = R.string.radio_mode;
			} else if (info.modeName.equals("rtc")) {
				resId = R.string.rtc_mode;
			} else if (info.modeName.equals("linein")) {
				resId = R.string.linein_mode;
			} else if (info.modeName.equals("record")) {
				resId = R.string.rec_mode;
			} else if (info.modeName.equals("udsik")) {
				resId = R.string.udisk_mode;
			} else if (info.modeName.equals("light")) {
				resId = R.string.light_mode;
			}
			result = getResources().getString(resId);
		}
		
		return result;
	}

	/*
	 * 根据是否存在录音模式更新标记
	 */
	private void updateModeFlags(List<ModeInfo> modes) {
		// A null list leaves the application's flag unchanged.
		if ( null != modes ) {
			if ( hasRecordMode(modes) ) {
				app.setRecordModePresent(true);
			} else {
				app.setRecordModePresent(false);
			}
		}
	}

	/*
	 * 该函数根据sdk版本号对应用作相应的功能变通
	 */
	private void applySdkVersion(int configValue) {
		// For example, 0x50 (80) selects config 50. Any other value, including the 0 that
		// Bundle.getInt returns for a missing key, selects the default config 0.
		if ( 1 == configValue ) {
			sdkVersionRes = R.string.CFG_SDK_VERSION_01;
			applySdkConfig(1);
		} else if (2 == configValue) {
			sdkVersionRes = R.string.CFG_SDK_VERSION_02;
			applySdkConfig(2);
		} else if( 0x50 == configValue ) {
			sdkVersionRes = R.string.CFG_SDK_VERSION_50;
			applySdkConfig(50);
		} else {
			sdkVersionRes = R.string.CFG_SDK_VERSION;
			applySdkConfig(0);
		}

		return;
	}

	private void applySdkConfig(int configValue) {
		// Only 0, 1, 2 and 50 set flags; applySdkVersion passes nothing else.
		if (configValue == 0) {
			app.setRecordSupported(false);
			app.setFrequencyShown(true);
			app.setDeleteSupported(false);
			app.setVolumeBarEnabled(false);
		} else if (configValue == 1) {
			app.setRecordSupported(false);
			app.setFrequencyShown(true);
			app.setDeleteSupported(true);
			app.setVolumeBarEnabled(true);
		} else if (configValue == 2) {
			app.setRecordSupported(true);
			app.setFrequencyShown(true);
			app.setDeleteSupported(true);
			app.setVolumeBarEnabled(true);
		} else if( configValue == 50 ) {
			app.setRecordSupported(true);
			app.setFrequencyShown(false);
			app.setDeleteSupported(true);
			app.setVolumeBarEnabled(true);
		}
	}

	private void showNoticeDialog( String message ) {
		noticeDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_notify)
				.setCancelable(false)
				.setMessage(message)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg,
									int which) {
								Log.d("MainTaskActivity", "tag="+currentTag);
								// Reselecting currentTag, the tab of the last confirmed mode,
								// fires onTabChanged. requestModeChange then sends a request only
								// if that tab's mode differs from the device's current mode.
								tabHost.setCurrentTabByTag(currentTag);
								dlg.dismiss();
							}
						}).create();

		noticeDialog.show();		
	}
	
	private boolean hasRecordMode(final List<ModeInfo> modes) {
		ModeInfo mode;
		boolean has = false;

		if ( null != modes ) {
			Iterator<ModeInfo> iter = modes.iterator();
			while ( iter.hasNext() ) {
				mode = iter.next();
				// Null entries are skipped, and the search stops at the first "record".
				if (mode != null && mode.modeName.equals("record")) {
					has = true;
					break;
				}
			}
		}

		return has;
	}

	private int indexOfTab(final String tag) {
		// Returns -1 for an unknown tag and before any tab exists.
		int result = -1;
		if (tabTags != null) {
			int i = 0;
			for (String t : tabTags) {
				if (t.equals(tag)) {
					result = i;
					break;
				} else {
					i++;
				}
			}
		}
		return result;
	}

	private void showFatalDialog(int resId) {

		if (fatalDialog != null && fatalDialog.isShowing()) {
			fatalDialog.dismiss();
		}

		// Built on the application's current activity, so it appears over whichever activity
		// resumed last. OK turns off Bluetooth, finishes and ends the process.
		fatalDialog = new AlertDialog.Builder(app.getCurrentActivity())
				.setTitle(R.string.dialog_notify)
				.setCancelable(false)
				.setMessage(getResources().getString(resId))
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg,
									int which) {
								bluetoothService.disableBluetooth();
								finish();
								System.exit(0);
							}
						}).create();

		fatalDialog.show();
	}

	/**
	 * The last mode is also inserted at the front of the list, and this changes the caller's
	 * list. addTab skips tags that already exist, so the tab for that mode appears once.
	 */
	private void prepareForShow(List<ModeInfo> modes) {
		// fake为一假的设备信息，没有什么实际的功能
		ModeInfo last = modes.get(modes.size() - 1);
		String fake = "light.app";
		final ModeInfo lightMode = new ModeInfo((byte) 7, fake);
		// For example, [bt_case, music, radio] becomes [radio, bt_case, music, radio]. The
		// repeated radio and the "blue" tab already added by initTabs are skipped by addTab.
		modes.add(0, last);
		for (ModeInfo mode : modes) {
			Log.e("MainTaskActivity", "prepareForShow:" + mode.toString());
		}
		// 根据设备列表添加标签
		addTabsFor(modes);
		// 重新调整宽度
		adjustTabWidth();
	}

	@Override
	public void onBackPressed() {
		// FragmentTabHost tags each tab's fragment with the tab tag, so each branch asks the
		// visible container to go back first. The exit dialog appears only if nothing was popped
		// or the tag is unknown.
		String curTag = tabHost.getCurrentTabTag();

		boolean handled = false;

		if (curTag.equals("blue")) {
			handled = popTabBackStack("blue");
		} else if (curTag.equals("rtc")) {
			handled = popTabBackStack("rtc");
		} else if (curTag.equals("music")) {
			handled = popTabBackStack("music");
		} else if (curTag.equals("record")) {
			handled = popTabBackStack("record");
		} else if (curTag.equals("fm")) {
			handled = popTabBackStack("fm");
		} else if (curTag.equals("aux")) {
			handled = popTabBackStack("aux");
		} else if (curTag.equals("usb")) {
			handled = popTabBackStack("usb");
		} else if (curTag.equals("light")) {
			handled = popTabBackStack("light");
		}

		if (!handled) {
			showExitDialog(R.string.exit_title);
		}

	}

	private void showExitDialog(int resId) {

		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}

		exitDialog = new AlertDialog.Builder(this).setTitle(resId)
				.setIcon(R.drawable.ic_dialog_info).setCancelable(false)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg,
									int which) {
								exitDialog.dismiss();
								// Ends the process outright instead of finishing the activity. The
								// No button adds no action; the dialog closes on its own.
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.dialog_notify_btn_no,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
				}).create();

		exitDialog.show();
	}

	private void addTab(String tag, int titleId, int iconId,
			Class<?> fragmentCls) {
		// Duplicate tags are ignored. The tag is recorded before tabHost.addTab so that tabTags
		// and the tab indexes stay aligned.
		if (-1 == indexOfTab(tag)) {
			addTabTag(tag);
			tabHost.addTab(createTabIndicator(this, tabHost
					.newTabSpec(tag), R.drawable.tab_indicator_gen, titleId,
					iconId), fragmentCls, null);
		}
	}

	private void addTabTag(String tag) {
		if (null == tabTags) {
			tabTags = new ArrayList<String>();
		}
		tabTags.add(tag);
	}

	private void addTabsFor(List<ModeInfo> modes) {
		for (ModeInfo mode : modes) {
			String modeName = mode.modeName;
			if (modeName.equals("bt_case")) {
				addTab("blue", R.string.bluetooth_mode, R.drawable.mini_bluetooth,
						BluetoothContainerFragment.class);
			} else if (modeName.equals("music")) {
				addTab("music", R.string.music_mode, R.drawable.mini_music,
						MusicContainerFragment.class);
			} else if (modeName.equals("radio")) {
				addTab("fm", R.string.radio_mode, R.drawable.mini_fm,
						RadioContainerFragment.class);
			} else if (modeName.equals("rtc")) {
				addTab("rtc", R.string.rtc_mode, R.drawable.mini_rtc,
						ClockContainerFragment.class);
			} else if (modeName.equals("linein")) {
				addTab("aux", R.string.linein_mode, R.drawable.mini_aux,
						AuxContainerFragment.class);
			} else if (modeName.equals("record")) {
				addTab("record", R.string.rec_mode, R.drawable.mini_mic,
						RecordContainerFragment.class);
			} else if (modeName.equals("udsik")) {
				addTab("usb", R.string.udisk_mode, R.drawable.mini_udisk,
						UdiskContainerFragment.class);
			} else if (modeName.equals("light")) {
				addTab("light", R.string.light_mode, R.drawable.mini_aux,
						LightContainerFragment.class);
			}
		}
	}

	/**
	 * Moves the TabWidget into a new HorizontalScrollView at the front of its parent, so a row
	 * wider than the screen can scroll. The cast requires that parent to be a LinearLayout.
	 */
	private void wrapTabWidget() {
		tabWidget = (TabWidget) this.findViewById(android.R.id.tabs);
		tabContainer = (LinearLayout) tabWidget.getParent();
		tabScroller = new HorizontalScrollView(this);
		tabScroller.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		tabContainer.addView(tabScroller, 0);
		tabContainer.removeView(tabWidget);
		tabScroller.addView(tabWidget);
		tabScroller.setHorizontalScrollBarEnabled(false);
	}

	private void initTabs() {
		wrapTabWidget();

		/* 实例化TabHost对象，得到TabHost */
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// 先生成一默认的蓝牙选项
		addTab("blue", R.string.bluetooth_mode, R.drawable.mini_bluetooth,
				BluetoothContainerFragment.class);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				selectTab(tabId);
			}
		});
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;

		// The Bluetooth control's handler is pointed back at this activity on every resume. Then
		// the status deferred while paused is replayed; it is null on the first resume.
		bluetoothService.setHandler(messageHandler);

		updateDevicePlayMode(pendingMessage);
		pendingMessage = null;
		app.setCurrentActivity(this);
		
		super.onResume();
	}

	private boolean popTabBackStack(final String tag) {
		// Requires a fragment with this tag that is a BaseContainerFragment.
		return ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(tag)).popBackStack();
	}

	/**
	 * Posted 5 s after a request and cancelled by dismissProgress. If the device is still not in
	 * the requested mode, the fatal dialog ends the app.
	 */
	private final Runnable modeChangeTimeout = new Runnable() {

		@Override
		public void run() {
			dismissProgress();

			// 如果切换到不可识别的模式，提示是没有模块
			if (pendingMode != null
					&& pendingMode.mode != bluetoothService.getCurrentMode()) {
				showFatalDialog(R.string.No_data_can_not_change);
			}

		}
	};

	private void dismissProgress() {

		if (null != progressDialog && progressDialog.isShowing()) {
			try {
				// Exceptions from cancel are swallowed. The reference is then cleared so that the
				// next request builds a new dialog.
				progressDialog.cancel();
			} catch (Exception e) {
			}

		}
		progressDialog = null;
		messageHandler.removeCallbacks(modeChangeTimeout);
	}

	private void requestModeChange(ModeInfo info) {

		// Does nothing when info is null or when its mode is already the current one.
		if (null != info && info.mode != bluetoothService.getCurrentMode()) {
			pendingMode = info;
			// A 5-byte payload: byte 0 is -1 (0xFF), byte 1 is the mode id, and the remaining
			// bytes stay 0.
			byte[] data = new byte[5];
			data[0] = -1;
			data[1] = info.mode;

			bluetoothService
					.sendRequestWithData((short) 19780,
							data);

			if (null == progressDialog) {
				progressDialog = new ProgressDialog(this);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
			}

			progressDialog
					.setTitle(R.string.progress_mode_change);
			String msg = String.format(
					getString(R.string.progress_set_msg_change),
					getModeName(info));

			progressDialog.setMessage(msg);
			progressDialog.show();

			// The same messageHandler later runs the timeout, and the confirmation path removes
			// it.
			messageHandler.postDelayed(modeChangeTimeout, 5000L);
		}
	}

	/**
	 * message may be null, as on the first resume. It is passed unchanged to refreshStatus.
	 */
	private synchronized void updateDevicePlayMode(Object message) {
		Log.e("MainTaskActivity",
				"-----------updateDevicePlayMode-------------");
		if (paused) {
			// Only the latest message is kept; the cast is safe for null.
			pendingMessage = (Message) message;
			return;
		}

		byte oldMode = lastMode;

		// The mode and status are read from the service, not from the message. Tabs switch only
		// when the mode differs from the previous report.
		lastMode = bluetoothService.getCurrentMode();
		lastStatus = bluetoothService.getPlayStatus();

		String modeName = bluetoothService.getModeName(lastMode);
		lastModeName = modeName;

		if (oldMode != lastMode) {
			// 切换标签
			String modeTag = "blue";
			// Gestures stay on for bt_case, music and unknown names, and are off for every other
			// listed mode.
			gestureController.setGestureEnabled(true);

			if (modeName.equals("bt_case")) {
				modeTag = "blue";
				gestureController.setGestureEnabled(true);
			} else if (modeName.equals("music")) {
				modeTag = "music";
				gestureController.setGestureEnabled(true);
			} else if (modeName.equals("radio")) {
				modeTag = "fm";
				gestureController.setGestureEnabled(false);
			} else if (modeName.equals("rtc")) {
				modeTag = "rtc";
				gestureController.setGestureEnabled(false);
			} else if (modeName.equals("linein")) {
				modeTag = "aux";
				gestureController.setGestureEnabled(false);
			} else if (modeName.equals("record")) {
				modeTag = "record";
				gestureController.setGestureEnabled(false);
			} else if (modeName.equals("udsik")) {
				modeTag = "usb";
				gestureController.setGestureEnabled(false);
			} else if (modeName.equals("light")) {
				modeTag = "light";
				gestureController.setGestureEnabled(false);
			}

			int index = indexOfTab(modeTag);
			if (index != -1 && !paused) {
				tabHost.setCurrentTab(index);
				currentTag = modeTag;
			}

			// 检查是否为执行切换数据源压入的请求
			if ( null != pendingMode && pendingMode.mode == lastMode && !paused) {
				dismissProgress();
				pendingMode = null;
			}

		}

		currentPlayer = app.getCurrentPlayer();
		// Only a visible player is refreshed.
		if (null != currentPlayer && currentPlayer.isVisible()) {
			currentPlayer.refreshStatus( message);
		}

		Handler resultHandler = ((MyApplication) getApplication())
				.getHandler();

		if (null != resultHandler) {
			// Sent with what 0 and the status in arg1. The byte sign-extends, so a status of -1
			// arrives as -1.
			Message statusMsg = new Message();
			statusMsg.arg1 = lastStatus;

			resultHandler.sendMessage(statusMsg);
		}

	}

	/**
	 * Does nothing once modes is set. If the service has no list yet, it sends a request, and
	 * the list arrives later as message 12322.
	 */
	public void loadModes() {
		if (null == modes) {
			List<ModeInfo> reported = bluetoothService.getModeList();
			if (reported == null) {
				bluetoothService.sendRequest((short) 19785);
			} else {
				modes = filterModes(reported);
				prepareForShow(modes);
			}

		}

	}

	/**
	 * The tab position is used as an index into modes, so both must be built in the same order.
	 * The "light" tab never sends a mode change.
	 */
	private void selectTab(String tabId) {
		// 默认操作是切换数据源
		int index = indexOfTab(tabId);
		if (!"light".equals(tabId)) {
			if (null != modes && modes.size() > index) {
				requestModeChange(modes.get(index));
			}
		}
	}

	@Override
	public void onSingleTap(MotionEvent e) {
	}

	@Override
	public void onSwipeUp() {
	}

	@Override
	public void onSwipeDown() {
	}

	@Override
	public void onSwipeRight() {
	}

	@Override
	public void onSwipeLeft() {
	}

	@Override
	public void onSwipeRightInTopHalf() {
		// Only swipes in the top half send requests; the other gestures are ignored.
		bluetoothService.sendRequest( (short) 20011 );
	}

	@Override
	public void onSwipeLeftInTopHalf() {
		bluetoothService.sendRequest((short) 20525);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		app = (MyApplication) getApplication();
		appContext = app.getApplicationContext();
		bluetoothService = app.getDeviceService();
		// The handler is set before loadModes, so a reply to its list request reaches
		// messageHandler.
		bluetoothService.setHandler(messageHandler);

		initTabs();
		loadModes();

		Intent callerIntent = getIntent();

		// Without extras, applySdkVersion is not called, so the app's feature flags keep their
		// defaults.
		if (null != callerIntent.getExtras()) {
			// 读取启动时传入的配置信息
			Bundle extra = callerIntent.getExtras();

			int cfgValue = extra.getInt("1111");

			applySdkVersion(cfgValue);

			app.setSdkVersion(cfgValue);
		}

		// Created after loadModes. updateDevicePlayMode, its only user here, returns early while
		// paused, which lasts until onResume.
		gestureController = new GestureController(this, R.id.realtabcontent);
		gestureController.setListener(this);
		
		// Registered last and unregistered in onDestroy.
		registerReceiver( disconnectReceiver, new IntentFilter("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (noticeDialog != null && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}
		if (fatalDialog != null && fatalDialog.isShowing()) {
			fatalDialog.dismiss();
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		// The shared Bluetooth control is released when this activity is destroyed.
		bluetoothService.release();
		unregisterReceiver(disconnectReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.app_version:
			Toast.makeText(this,
					getResources().getString(R.string.APP_VERSION),
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.sdk_version:
			// Shows the label chosen by applySdkVersion.
			Toast.makeText(this, getResources().getString(sdkVersionRes),
					Toast.LENGTH_SHORT).show();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*
	 * 设置第一个tab选项的宽度为屏幕宽度的四分之一
	 */
	private void adjustTabWidth() {
		android.view.Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();

		TabWidget tabWidget = tabHost.getTabWidget();

		View tab = tabWidget.getChildAt(0);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w / 4,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tab.setLayoutParams(params);
	}

	/**
	 * Set by the first disconnect broadcast and never reset.
	 */
	private boolean disconnectReported = false;
}
