/*
 * Runs the music player screen. It shows the playing file's name and album art, mirrors play
 * status, storage type, EQ and repeat mode on the mini-bar buttons, and turns button presses into
 * requests sent through playerController. Updates arrive through refreshStatus as Message objects:
 * 12313 carries an Id3Info, and 12312 can end a pending delete. The mini bar is inflated apart
 * from the fragment view and shown in a PopupWindow opened by the more button. A delete runs from
 * the delete button through a confirmation dialog to a progress dialog, which a status message or
 * a 30 s timer closes.
 */
package com.jieli.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jieli.bluetooth.Id3Info;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.MyMarqueeTextView;
import com.jieli.subActivity.MusicFileActivity;
import com.zhongxinagda.bluetoothplayer.R;

public class MusicFragment extends BaseContainerFragment{
	/**
	 * Gates only the debug log at the top of refreshStatus; the other log lines always print.
	 */
	private boolean logEnabled = false;
	private AlertDialog deleteDialog;
	
	/**
	 * Set when a delete press during status 2 or 6 has sent the 0x5050 request; declining the
	 * confirmation then sends that request again after 500 ms and clears the flag. Confirming
	 * leaves it set, and status 3 on the next delete press clears it.
	 */
	private boolean deletePlayingFile = false;
	


	/**
	 * Null until startDelete first runs. Each delete replaces it with a new dialog, which the
	 * 12312 status, the 30 s timer or onDestroyView closes.
	 */
	private ProgressDialog progressDialog;

	
	/**
	 * Posted 500 ms after the confirmation is declined, and only when deletePlayingFile was set.
	 */
	Runnable stopRunnable = new Runnable() {
		public void run() {
			playerController.sendRequest((short) 0x5050);
		}
	};
	
	/**
	 * Bound to the looper of the thread that creates the fragment, so the timer's dismiss runs on
	 * that thread.
	 */
	private Handler dismissHandler = new Handler();
	/**
	 * The 30 s fallback posted by startDelete. It dismisses whatever dialog progressDialog holds
	 * at the moment it fires.
	 */
	Runnable dismissRunnable = new Runnable() {
		public void run() {
			progressDialog.dismiss();
		}
	};
	
	/**
	 * Set by bindPlayerButtons and read by initMiniBar for the delete feature check.
	 */
	private MyApplication app;

	private ImageView albumImage;
	private MyMarqueeTextView nameText;

	private Button explorerButton;
	private Button deleteMusicButton;
	private Button changeSdUsbButton;
	private Button eqModeButton;
	private Button cycleModeButton;

	/**
	 * Inflated with no parent and used as the popup content, so the mini-bar buttons are looked up
	 * on this view, not on the activity.
	 */
	private View miniBarView;
	
	private Button moreMusicButton;
	private PopupWindow morePopup;     
	/**
	 * Read once in initPopup; the popup height is not recomputed when the configuration changes.
	 */
	private int displayHeight;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.music_layout, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Public and static, so another class or instance can set it to keep the next onResume from
	 * overwriting the display.
	 */
	public static boolean skipNextUpdate = false;
	
	@Override
	public void refreshStatus(Object message) {
		if(logEnabled) {
			Log.d("MusicFragment", "SubMusicFragment updatePlayingInfo");
		}
		super.refreshStatus(message);
		if (null != message) {
			// A message of another type makes the cast throw. The exception is swallowed, so the
			// button refresh below still runs.
			try {
				Message msg = (Message) message;
				if (null != msg) {
					switch (msg.what) {
					case 12312:
						// The dialog from startDelete closes only when the low byte of arg2 is
						// 0x0E. For example, arg2 0x10E masks to 0x0E and closes it, while 0x0F
						// does not.
						if((byte) (msg.arg2 & 0xff) == 0x0E) {
							progressDialog.dismiss();
						} 
						break;
					case 12313:
						// A null obj reaches updateNowPlaying, which then changes nothing. An obj
						// of another type throws here and is swallowed below.
						Id3Info id3Info = (Id3Info) msg.obj;
						updateNowPlaying(id3Info);

						break;
					default:
						break;
					}
				}
			} catch (Exception e) {

			}
		}
		// This reads the mini-bar buttons, so it must not run before onActivityCreated() has called initMiniBar.
		byte deviceType = playerController.getStorageType();

		byte status = playerController.getPlayStatus();
		// Only status 2 or 6 touches the explorer button and the SD/USB icon. Every other status
		// leaves them as they were.
		switch (status) {
		// Status 1 is listed but changes nothing, like any unmatched status.
		case 1:
			
			break;
		case 2:
		case 6:
			// The explorer button is made visible here and never hidden again in this class, so it
			// stays shown once status 2 or 6 has been seen.
			explorerButton.setVisibility(View.VISIBLE);
			// Only device types 0 and 1 have an icon. Any other value leaves the previous
			// background in place.
			switch (deviceType) {
			case 0:
				changeSdUsbButton.setBackgroundResource(R.drawable.button_playing_usb);
				break;
			case 1:
				changeSdUsbButton.setBackgroundResource(R.drawable.button_playing_sd);
				break;
			default:
				break;
			}
			break;
		}


		// EQ modes outside 0..5 and cycle modes outside 0..3 keep the last background.
		switch (playerController.getEqMode()) {
		case 0:
			eqModeButton.setBackgroundResource(R.drawable.button_playing_eq_normal);
			break;
		case 1:
			eqModeButton.setBackgroundResource(R.drawable.button_playing_eq_rock);
			break;
		case 2:
			eqModeButton.setBackgroundResource(R.drawable.button_playing_eq_pop);
			break;
		case 3:
			eqModeButton.setBackgroundResource(R.drawable.button_playing_eq_classic);
			break;
		case 4:
			eqModeButton.setBackgroundResource(R.drawable.button_playing_eq_jazz);
			break;
		case 5:
			eqModeButton.setBackgroundResource(R.drawable.button_playing_eq_country);
			break;
		default:
			break;
		}

		switch (playerController.getMusicRepeat()) {
		case 0:
			cycleModeButton.setBackgroundResource(R.drawable.button_playing_cycle_all);
			break;
		case 1:
			cycleModeButton.setBackgroundResource(R.drawable.button_playing_cycle_folder);
			break;
		case 2:
			cycleModeButton.setBackgroundResource(R.drawable.button_playing_cycle_one);
			break;
		case 3:
			cycleModeButton.setBackgroundResource(R.drawable.button_playing_cycle_suffer);
			break;
		default:
			break;
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: bindPlayerButtons sets app, which initMiniBar reads, and initMiniBar
		// creates miniBarView, which initPopup uses as the popup content.
		bindPlayerButtons(); 
		initMiniBar();
		initPopup();
		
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Every dialog that may still show is dismissed before super.onDestroyView(), so none stays attached
		// to the window. This includes the static dialogs owned by MainTaskActivity.
		if (deleteDialog != null && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (morePopup != null && morePopup.isShowing()) 
		{
			morePopup.dismiss();
		}
		
		if (MainTaskActivity.noticeDialog != null && MainTaskActivity.noticeDialog.isShowing()) {
			MainTaskActivity.noticeDialog.dismiss();
		}
		if (MainTaskActivity.fatalDialog != null && MainTaskActivity.fatalDialog.isShowing()) {
			MainTaskActivity.fatalDialog.dismiss();
		}
		if (MainTaskActivity.exitDialog != null && MainTaskActivity.exitDialog.isShowing()) {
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

		Id3Info info = playerController.getId3Info();

		// A placeholder is used when the controller has no tag, so the display is still refreshed.
		if (null == info) {
			// The placeholder has index -1 and no tag bytes, so it shows the playing-file text
			// with the default logo.
			info = new Id3Info(getString(R.string.tv_explorer_playing_file), -1, null);
		}

		// The flag is static, so any instance can set it. It is consumed by the next onResume() and
		// suppresses exactly one refresh.
		if (skipNextUpdate) {
			skipNextUpdate = false;
		} else {
			updateNowPlaying(info);
		}
		
        
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null id3Info changes nothing. A null fileName keeps the current name but still refreshes
	 * the picture.
	 */
	private void updateNowPlaying(Id3Info id3Info) {

		Bitmap bitmap = null;

		if (null != id3Info) {
			if (null != id3Info.fileName) {
				// The same name is not set again, so repeated refreshes of one track leave the
				// text view untouched.
				if (!id3Info.fileName.equals(nameText.getText().toString())) {
					nameText.setText(id3Info.fileName);
				}
			}
			// The tag is parsed on every call while data is set. Only a tag without a picture is
			// cleared, so a tag with art is parsed again on each refresh.
			if (null != id3Info.data) {
				id3Info.parse(id3Info.data);
				id3Info.albumArt.parse(id3Info.data);
				if (null != id3Info.albumArt.data) {
					bitmap = BitmapFactory.decodeByteArray(id3Info.albumArt.data, 0,
							id3Info.albumArt.data.length);
				} else {
					// With no image, the tag data is dropped so later calls on this object skip
					// parsing.
					id3Info.data = null;
				}
			}
			// A missing tag, missing image or undecodable image (decodeByteArray returns null) all
			// fall back to the default logo.
			if (null != bitmap) {
				albumImage.setImageBitmap(bitmap);
			} else {
				albumImage.setImageResource(R.drawable.img_album_logo);
			}

		}
	}
	

	/**
	 * Not cancelable, so only its two buttons close it. Each call builds a new dialog and
	 * overwrites deleteDialog.
	 */
	private void showDeleteConfirm() {

		deleteDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_delete_music)
				.setCancelable(false)
				.setMessage(getResources().getString(R.string.current_music_info))
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming starts the delete before this dialog closes and leaves
						// deletePlayingFile as it was.
						startDelete();
						deleteDialog.dismiss();

					}
				})
				.setNegativeButton(R.string.dialog_notify_btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.i("MusicFragment", "delete_playing_file = "
								+ deletePlayingFile);
						// Declining when the flag is set sends the stop command 500 ms later and
						// clears the flag; a clear flag stays clear.
						if (deletePlayingFile) {
							// A new Handler is created on the click thread rather than using
							// dismissHandler, and nothing here removes this delayed request.
							new Handler().postDelayed(stopRunnable, 500);
							deletePlayingFile = false;
						}
						deleteDialog.dismiss();
					}
				}).create();
		deleteDialog.show();
	}


	private void startDelete() {

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setTitle(R.string.dialog_delete_music);
		progressDialog.setMessage(getString(R.string.progress_delete_waiting)
				+ getString(R.string.progress_set_msg_change_wait));
		progressDialog.show();

		// The dialog normally closes when a status message with arg2 byte 0x0E arrives.
		playerController.sendRequest((short) 0x4445);
		// close the progress dialog after 30 s at the latest; the timer of an earlier delete is dropped
		dismissHandler.removeCallbacks(dismissRunnable);
		dismissHandler.postDelayed(dismissRunnable, 30000);
	}
	
	private void bindPlayerButtons() {

		// The activity's application must be a MyApplication, or this cast throws.
		app = (MyApplication) getActivity().getApplication();
		// These views belong to the fragment layout but are found through the activity, so that
		// layout must already be attached when this runs.
		albumImage = (ImageView) getActivity().findViewById(R.id.img_album_logo);
		nameText = (MyMarqueeTextView) getActivity().findViewById(R.id.tv_playing_name);

		moreMusicButton = (Button) getActivity().findViewById(R.id.more_music_button);
        moreMusicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// morePopup is null until initPopup has run, and a popup that is already showing
				// is not shown again. It appears at the bottom of music_layout's window with an x
				// offset of 70.
				if (morePopup != null && !morePopup.isShowing()) {
					morePopup.showAtLocation((View) getActivity().findViewById(R.id.music_layout), Gravity.BOTTOM, 70, 0);
				}
			}
		});

		Button volDecButton = (Button) getActivity().findViewById(R.id.btn_playing_vol_dec);
		Button volIncButton = (Button) getActivity().findViewById(R.id.btn_playing_vol_inc);
		if (app.isVolumeBarEnabled()) {
			volDecButton.setVisibility(View.GONE);
			volIncButton.setVisibility(View.GONE);
		} else {
			volDecButton.setVisibility(View.VISIBLE);
			volIncButton.setVisibility(View.VISIBLE);
		}

	}
	private void initMiniBar() {
		miniBarView = getActivity().getLayoutInflater().inflate(R.layout.z_music_mini_bar, null);
		
		explorerButton = (Button) miniBarView.findViewById(R.id.btn_playing_explorer);
		deleteMusicButton = (Button) miniBarView.findViewById(R.id.btn_delete_music_file);
		changeSdUsbButton = (Button) miniBarView.findViewById(R.id.btn_music_change_sd_usb);
		eqModeButton = (Button) miniBarView.findViewById(R.id.btn_playing_eq_mode);
		cycleModeButton = (Button) miniBarView.findViewById(R.id.btn_playing_cycle_mode);

		// The delete button's visibility is fixed here from the application flag and not updated
		// later.
		if (app.isDeleteSupported()) {
			deleteMusicButton.setVisibility(View.VISIBLE);
		} else {
			deleteMusicButton.setVisibility(View.GONE);
		}

		explorerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started without asking for a result, so a choice made there reaches this screen
				// only through later status messages.
				Intent intent = new Intent(getActivity(), MusicFileActivity.class);
				MusicFragment.this.startActivity(intent);

			}
		});

		eqModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button only sends the request. Its background changes when refreshStatus
				// next reads the new mode from the controller.
				playerController.sendRequest((short) 0x4551);
			}
		});

		cycleModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerController.sendRequest((short) 0x4359);
			}
		});

		deleteMusicButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Status is read at press time, before the dialog opens, so the flag reflects the
				// state at the moment delete was pressed.
				byte status = playerController.getPlayStatus();
				Log.i("MusicFragment", "status = " + status);
				// For status 2 or 6 a command is sent and the flag set before the confirmation
				// opens. Status 3 clears the flag. Any other status keeps the flag's current
				// value.
				switch (status) {
				case 0x02:
				case 0x06:
					playerController.sendRequest((short) 0x5050);
					deletePlayingFile = true;
					break;
				case 0x03:
					deletePlayingFile = false;
					break;
				default:
					break;
				}		
				showDeleteConfirm();
			}
		});

		changeSdUsbButton.setOnClickListener(new View.OnClickListener() { 
	
			@Override
			public void onClick(View v) {
				// Sends the 0x4E44 request. The SD/USB icon changes only when a later
				// refreshStatus sees status 2 or 6.
				playerController.sendRequest((short) 0x4E44);
			}
		});

		// Unlike the other views, these are looked up through getView(). Both are hidden, but the
		// touch listeners below are still attached.
		Button buttonPlayingBackward = (Button) getView().findViewById(R.id.btn_playing_backward);
		Button buttonPlayingForward = (Button) getView().findViewById(R.id.btn_playing_forward);
		buttonPlayingBackward.setVisibility(View.GONE);
		buttonPlayingForward.setVisibility(View.GONE);
		// Created on the calling thread's looper. what 1 sends 0x4155, what 2 sends 0x4144, and
		// any other value sends nothing.
		final Handler seekHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0x01:
					playerController.sendRequest((short) 0x4155);
					break;
				case 0x02:
					playerController.sendRequest((short) 0x4144);
					break;
				}
				super.handleMessage(msg);
			}
		};

		// repeats the seek command every 500 ms while the button is held
		final Runnable forwardRunnable = new Runnable() {

			public void run() {
				Log.i("MusicFragment", "mForwardRunnable ");
				Message msg = new Message();
				msg.what = 0x01;
				seekHandler.sendMessage(msg);
				// Reposting itself on the same handler keeps the repeat going until
				// removeCallbacks cancels it.
				seekHandler.postDelayed(this, 500);
			}
		};

		// Same cycle as forwardRunnable, but with what 2.
		final Runnable backwardRunnable = new Runnable() {

			public void run() {
				Log.i("MusicFragment", "mBackwardRunnable ");
				Message msg = new Message();
				msg.what = 0x02;
				seekHandler.sendMessage(msg);
				seekHandler.postDelayed(this, 500);
			}
		};

		buttonPlayingForward.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Removing first means a repeated ACTION_DOWN restarts the chain instead of
					// running two in parallel.
					seekHandler.removeCallbacks(forwardRunnable);
					seekHandler.post(forwardRunnable);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					seekHandler.removeCallbacks(forwardRunnable);
					Log.i("MusicFragment", "mForwardRunnable remove ");
				}

				// Returning false leaves the event to the button's normal touch handling.
				return false;
			}
		});

		buttonPlayingBackward.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Mirrors the forward button's handling, using backwardRunnable.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					seekHandler.removeCallbacks(backwardRunnable);
					seekHandler.post(backwardRunnable);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("MusicFragment", "mBackwardRunnable remove ");
					seekHandler.removeCallbacks(backwardRunnable);
				}
				return false;
			}
		});
		
	}
	private void initPopup() {
		displayHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		// The popup takes a quarter of the display height, e.g. 1920 px gives 480 px.
		morePopup = new PopupWindow(miniBarView, ViewGroup.LayoutParams.MATCH_PARENT, displayHeight/4, true); 
		morePopup.setTouchable(true);
		morePopup.setOutsideTouchable(true);
		// A non-null background is what lets an outside touch dismiss the popup on older platform
		// versions.
		morePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		// The content view must be focusable to receive key events through the listener below.
		morePopup.getContentView().setFocusableInTouchMode(true);   
		morePopup.getContentView().setFocusable(true);
		// The listener sits on the content view, which gets key events through the focusable popup
		// window while it shows.
		morePopup.getContentView().setOnKeyListener(new View.OnKeyListener() 
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = true;
				// Only the first ACTION_DOWN of MENU dismisses, so holding the key acts once.
				// Other keys return false and pass on.
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

					if (morePopup != null && morePopup.isShowing()) {
						morePopup.dismiss();
					}
				} else {
					result = false;
				}
				return result;
			}
		});
	}
}
