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

/**
 * Holds state that lives as long as the process: the Bluetooth control, the bound media player,
 * the current activity and fragment, and the mode flags.
 */
public class MyApplication extends Application {
	private BluetoothControl deviceService;		// 蓝牙服务运行时数据
	private MusicPlayer mediaPlayer;			// 音乐播放服务运行时数据
	private MediaServiceConnection serviceConn;	// 音乐播放运行控制器
	private Handler handler;					// 播放控制处理器
	private Activity currentActivity;			// 当前活动定位
	public BaseContainerFragment currentPlayer; 	// 当前播放视图
	
	// 程序状态情况记录
	public int mode = -1;
	private boolean entered = false;
	private boolean connected = false;
	private boolean paused = false;
	private boolean active = false;
	private boolean recording = false;
	private boolean ready = false;
	private boolean enabled = false;
	private boolean visible = false;
	
	// 程序内部传递数据
	private int index = 0;
	
	
	/**
	 * Each message cancels any pending monitorTask and schedules a new one 1 s later, so at most
	 * one is queued. The sync request is sent only while the app is in the background.
	 */
	private Handler monitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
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
	 * Returns false when this package's process is not found in the running list.
	 */
	private boolean isAppInBackground() {
		boolean result = false;
		
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses(); 
		
		for (ActivityManager.RunningAppProcessInfo info : list) {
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
		if ( null == serviceConn ) {
			serviceConn = new MediaServiceConnection();
		}
		bindService(playerService, serviceConn,
				Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Creates the control lazily if called before onCreate has set it.
	 */
	public BluetoothControl getDeviceService() {
		if ( null == deviceService ) {
			deviceService = new BluetoothControl(getApplicationContext());
		}
		return deviceService;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setCurrentActivity(Activity mCurrentActivity) {
		this.currentActivity = mCurrentActivity;
	}
	
	public void setHandler(Handler mHandler) {
		this.handler = mHandler;
	}

	public void setCurrentPlayer(BaseContainerFragment player) {
		this.currentPlayer = player;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	public int getMode() {
		return this.mode;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public BaseContainerFragment getCurrentPlayer() {
		return currentPlayer;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public Activity getCurrentActivity() {
		return this.currentActivity;
	}

	public void setConnected(boolean mConnected) {
		this.connected = mConnected;
	}
	
	public boolean isReady() {
		return ready;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isPaused() {
		return paused;
	}

	public Handler getHandler() {
		return handler;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Stays null until the media service connection reports that it is connected.
	 */
	public MusicPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		deviceService = new BluetoothControl(getApplicationContext());

		bindPlayerService();
	}

	private class MediaServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Nothing clears mediaPlayer on disconnect, so it keeps its last value.
			MyApplication.this.mediaPlayer = ((JL_MediaPlayerService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

}
