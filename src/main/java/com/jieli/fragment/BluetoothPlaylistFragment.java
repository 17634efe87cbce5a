/*
 * Lists the device's local music and offers a version popup. onCreate registers a listener on the
 * application's shared music player. onActivityCreated then sets up the volume and version
 * buttons, builds the popup, and loads the playlist on a background thread. That thread replaces
 * the player's playlist and hands a new adapter to the list on the UI thread. The listener keeps
 * the adapter's playing id in step with track changes, and tapping a row plays that position.
 * onDestroyView closes the popup and the main activity's shared dialogs, and onDestroy removes the
 * listener.
 */
package com.jieli.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.audio.media_player.MusicInfo;
import com.jieli.audio.media_player.MusicPlayer;
import com.jieli.audio.media_player.PlayerListener;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MusicListAdapter;
import com.jieli.bluetoothplayer.MyApplication;
import com.zhongxinagda.bluetoothplayer.R;

import java.util.List;

public class BluetoothPlaylistFragment extends BaseContainerFragment {
	/**
	 * Null until initVersionPopup runs; the click and key handlers check for that.
	 */
	private PopupWindow versionPopup;
	private Button moreVersionButton;
	private MusicPlayer mediaPlayer;
	private TextView sdkVersionText, appVersionText;
	/**
	 * sdkVersionRes is the string resource picked by setSdkVersion; displayHeight sets the popup's
	 * height.
	 */
	private int sdkVersionRes, displayHeight;
	private MyApplication app;
	private ListView playlistView;
	/**
	 * Null until the loading thread builds it; it is assigned on that background thread and then
	 * used on the UI thread.
	 */
	private MusicListAdapter playlistAdapter;
	private ImageView logoView;

	// 播放器
	private PlayerListener playerListener = new PlayerListener() {
		@Override
		public void onMusicChanged(MusicInfo music) {
			super.onMusicChanged(music);
			// 切分播放状态
			if (playlistAdapter != null)
				// 设置播放实体信息ID
				playlistAdapter.setPlayingId(music.getId());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the list view is kept from the inflated layout; the buttons are found later through
		// the activity.
		View playlistLayout = inflater.inflate(R.layout.bluetooth_layout,
				container, false);
		// 绑定播放列表界面组件
		playlistView = (ListView) playlistLayout.findViewById(R.id.lv_music);
		return playlistLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is already attached in onCreate, so getActivity is available for reaching
		// the application.
		app = (MyApplication) getActivity().getApplication();
		// 获得播放器实例
		mediaPlayer = app.getMediaPlayer();
		// With no player, no listener is registered and loadPlaylist later does nothing.
		if (mediaPlayer != null) {
			// 注册播放器状态变化监听器
			mediaPlayer.addListener(playerListener);
		}

	}

	/**
	 * Reading local music and building the adapter run off the UI thread. Only setting the playing
	 * id and attaching the adapter are posted back, because views may only be touched on the UI
	 * thread.
	 */
	public void loadPlaylist() {
		if (mediaPlayer != null) {
			// Kept for the thread: the fragment loses its activity if the screen closes meanwhile.
			final Activity activity = getActivity();
			new Thread() {
				public void run() {
					// 获取播放列表信息（本地音乐列表）
					final List<MusicInfo> playlist = mediaPlayer
							.getLocalMusic();
					// 更新本地音乐列表
					mediaPlayer.setPlaylist(playlist);
					playlistAdapter = new MusicListAdapter(activity, playlist);
					// 将控制权交回主线程运行
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 设置Adapter
							playlistAdapter.setPlayingId(mediaPlayer
									.getCurrentMusic() == null ? -1
									: mediaPlayer.getCurrentMusic().getId());
							playlistView.setAdapter(playlistAdapter);
						}
					});

				};
			}.start();
			// Set at once, before loading finishes. Until the adapter arrives the list has no rows
			// to tap.
			playlistView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// 播放歌曲
							mediaPlayer.playAt(position);
						}
					});
		}
	}

	private void initButtons() {
		logoView = (ImageView) getActivity().findViewById(
				R.id.img_playing_bluetooth_logo);
		Button volDecButton = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_dec);
		Button volIncButton = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_inc);

		// Same rule as on the other screens: while the volume bar is enabled, both volume buttons
		// become GONE.
		if (app.isVolumeBarEnabled()) {
			volDecButton.setVisibility(View.GONE);
			volIncButton.setVisibility(View.GONE);
		} else {
			volDecButton.setVisibility(View.VISIBLE);
			volIncButton.setVisibility(View.VISIBLE);
		}
		moreVersionButton = (Button) getActivity().findViewById(R.id.more_version);

		moreVersionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until initVersionPopup has created the popup, and nothing while
				// it is already open.
				if (versionPopup != null && !versionPopup.isShowing()) {
					// Anchored at the bottom of the bluetooth_layout view, found through the
					// activity.
					versionPopup.showAtLocation(
							(View) getActivity().findViewById(R.id.bluetooth_layout),
							Gravity.BOTTOM, 0, 0);
				}
			}
		});
	}

	/**
	 * Values 1 and 2 get their own strings and 80 uses CFG_SDK_VERSION_50. Any other value,
	 * including zero or a negative one, falls back to CFG_SDK_VERSION.
	 */
	private void setSdkVersion(int sdkVersion) {
		if (sdkVersion == 1) {
			sdkVersionRes = R.string.CFG_SDK_VERSION_01;
		} else if (sdkVersion == 2) {
			sdkVersionRes = R.string.CFG_SDK_VERSION_02;
		} else if (sdkVersion == 80) {
			sdkVersionRes = R.string.CFG_SDK_VERSION_50;
		} else {
			sdkVersionRes = R.string.CFG_SDK_VERSION;
		}
	}

	/**
	 * Builds a full-width popup one quarter of the display height, using integer division (a
	 * 1920-pixel display gives 480). The last constructor argument makes it focusable, so its
	 * content can receive key events.
	 */
	private void initVersionPopup() {
		app = (MyApplication) getActivity().getApplication();
		setSdkVersion(app.getSdkVersion());
		View contentView = getActivity().getLayoutInflater()
				.inflate(R.layout.sdk_app_version_window, null);
		displayHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		versionPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				displayHeight / 4, true);
		sdkVersionText = (TextView) contentView.findViewById(R.id.tv_sdk_version);
		appVersionText = (TextView) contentView.findViewById(R.id.tv_app_version);
		sdkVersionText.setText(sdkVersionRes);
		appVersionText.setText(getResources().getString(
				R.string.APP_VERSION));
		versionPopup.setTouchable(true);
		versionPopup.setOutsideTouchable(true);
		// A background drawable is set, even with no bitmap, because on older platform versions
		// PopupWindow only handles outside touches when it has one.
		versionPopup.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		// The content view must be focusable for the key listener below to receive the MENU key.
		versionPopup.getContentView().setFocusableInTouchMode(true);
		versionPopup.getContentView().setFocusable(true);
		versionPopup.getContentView().setOnKeyListener(
				new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// A fresh MENU key-down is consumed and closes the popup if it is open.
						// MENU repeats, MENU key-up and every other key return false and pass on.
						if ((keyCode == KeyEvent.KEYCODE_MENU)
								&& (event.getRepeatCount() == 0)
								&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
							if (versionPopup != null
									&& versionPopup.isShowing()) {
								versionPopup.dismiss();
							}
							return true;
						}
						return false;
					}
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs before initVersionPopup, so the button exists before the popup does. See the
		// null check in its click handler.
		initButtons();
		initVersionPopup();
		// Called last, after the list view and buttons exist.
		loadPlaylist();
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			// Undoes the registration from onCreate, under the same null check.
			mediaPlayer.removeListener(playerListener);
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The popup is closed here so it is not left showing over a view that is being removed.
		if (versionPopup != null && versionPopup.isShowing()) {
			versionPopup.dismiss();
		}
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
