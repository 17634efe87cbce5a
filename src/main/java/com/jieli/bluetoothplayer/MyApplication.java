/*
 * Application-wide state shared by the activity and fragments. It owns the BluetoothControl, binds
 * the media player service at startup, and stores the current activity, the current player
 * fragment, a forwarding handler and feature flags set by MainTaskActivity. getDeviceService
 * builds the control only if none exists, so callers share the one made in onCreate. When
 * monitorHandler receives a message, it reschedules a request for one second later and, only while
 * the process is in the background, also sends another request at once.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.MusicPlayer;
import com.jieli.bluetooth.BluetoothControl;

import java.util.List;

public class MyApplication extends Application {
	private BluetoothControl deviceService;		// 蓝牙服务运行时数据
	private MusicPlayer mediaPlayer;			// 音乐播放服务运行时数据
	private MediaServiceConnection serviceConn;	// 音乐播放运行控制器
	private Handler handler;					// 播放控制处理器
	private Activity currentActivity;			// 当前活动定位
	/**
	 * Public and also reachable through getCurrentPlayer. messageHandler reads it to route status
	 * updates.
	 */
	public BaseContainerFragment currentPlayer; 	// 当前播放视图
	
	// 程序状态情况记录
	public int sdkVersion = -1;
	private boolean entered = false;
	private boolean recordModePresent = false;
	private boolean volumeBarEnabled = false;
	private boolean storageChanged = false;
	private boolean alarmRinging = false;
	private boolean recordSupported = false;
	private boolean frequencyShown = false;
	private boolean deleteSupported = false;
	
	// 程序内部传递数据
	private int lastVolume = 0;
	
	
	private Handler monitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message cancels and re-posts monitorTask. For example, messages at 0 ms and 600
			// ms make it run once, at 1600 ms. The delayed request is scheduled even in the
			// foreground, because the background check comes after it.
			super.handleMessage(msg);
			
			monitorHandler.removeCallbacks( monitorTask );
			monitorHandler.postDelayed(monitorTask, 1000L);

			if ( !isAppInBackground() ) {
				return;
			}
			
			// 定时同步
			deviceService.sendRequest( (short) 19800 );
		}
		
	};
	
	/**
	 * Checks only the entry whose process name equals this package. Returns false if no entry
	 * matches or if the importance is anything other than IMPORTANCE_BACKGROUND.
	 */
	private boolean isAppInBackground() {
		boolean result = false;
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses(); 
		
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.processName.equals(getPackageName())) {
				result = (info.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
				break;
			}
		}
		
		return result;
	}

	private Runnable monitorTask = new Runnable() {
		@Override
		public void run() {
			deviceService.sendRequest( (short) 19799 );
		}
  };
	
	private void bindPlayerService() {
		Intent playerService = new Intent(this, JL_MediaPlayerService.class);
		// One connection object is reused across binds.
		if ( null == serviceConn ) {
			serviceConn = new MediaServiceConnection();
		}
		bindService(playerService, serviceConn,
				Context.BIND_AUTO_CREATE);
	}
	
	public BluetoothControl getDeviceService() {
		// The control is created only if none exists, so callers share one instance.
		if ( null == deviceService ) {
			deviceService = new BluetoothControl(getApplicationContext());
		}
		return deviceService;
	}
	
	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setCurrentPlayer(BaseContainerFragment player) {
		this.currentPlayer = player;
	}

	public void setRecordSupported(boolean recordSupported) {
		this.recordSupported = recordSupported;
	}
	
	public int getSdkVersion() {
		return this.sdkVersion;
	}

	public void setFrequencyShown(boolean frequencyShown) {
		this.frequencyShown = frequencyShown;
	}

	public void setLastVolume(int lastVolume) {
		this.lastVolume = lastVolume;
	}

	public BaseContainerFragment getCurrentPlayer() {
		return currentPlayer;
	}

	public void setDeleteSupported(boolean deleteSupported) {
		this.deleteSupported = deleteSupported;
	}
	
	public Activity getCurrentActivity() {
		return this.currentActivity;
	}

	public void setRecordModePresent(boolean recordModePresent) {
		this.recordModePresent = recordModePresent;
	}
	
	public boolean isRecordSupported() {
		return recordSupported;
	}

	public void setStorageChanged(boolean storageChanged) {
		this.storageChanged = storageChanged;
	}

	public boolean isFrequencyShown() {
		return frequencyShown;
	}

	public void setAlarmRinging(boolean alarmRinging) {
		this.alarmRinging = alarmRinging;
	}

	public boolean isDeleteSupported() {
		return deleteSupported;
	}

	public void setVolumeBarEnabled(boolean volumeBarEnabled) {
		this.volumeBarEnabled = volumeBarEnabled;
	}

	public boolean isRecordModePresent() {
		return recordModePresent;
	}

	public boolean isStorageChanged() {
		return storageChanged;
	}

	public boolean isAlarmRinging() {
		return alarmRinging;
	}

	public boolean isVolumeBarEnabled() {
		return volumeBarEnabled;
	}

	public Handler getHandler() {
		return handler;
	}

	public int getLastVolume() {
		return lastVolume;
	}

	public MusicPlayer getMediaPlayer() {
		// Returns null until the service has connected.
		return mediaPlayer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here unconditionally, before the player service is bound.
		deviceService = new BluetoothControl(getApplicationContext());

		bindPlayerService();
	}

	private class MediaServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's LocalBinder, which requires the service to run
			// in this process.
			MyApplication.this.mediaPlayer = ((JL_MediaPlayerService.LocalBinder) service).getPlayer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

}
