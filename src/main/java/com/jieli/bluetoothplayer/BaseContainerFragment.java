/*
 * Hosts one child page in R.id.base_container_framelayout and wires whichever player controls the
 * activity's layout contains to requests sent through the BluetoothControl that onAttach takes
 * from the application. onActivityCreated binds the buttons. onResume binds the volume bar, resets
 * updateCount and calls refreshStatus, which copies the controller's play status and volume onto
 * the controls. Child pages are swapped with replaceFragment and unwound with popBackStack.
 * refreshStatus and updateVolumeBar share lastVolume, modeName and updateCount to decide when the
 * volume bar is redrawn.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jieli.bluetooth.BluetoothControl;
import com.zhongxinagda.bluetoothplayer.R;

/**
 * Base fragment with no view of its own: onCreateView returns null. Controls are found through
 * getActivity(), and each is wired only if it exists.
 */
public class BaseContainerFragment extends Fragment {

	/**
	 * Set in onAttach from the application's device service; every request and reading in this
	 * class goes through it.
	 */
	public BluetoothControl playerController;	

	private Button playPauseButton;
	private SeekBar volumeSeekBar;
	private MyApplication app;
	private boolean debugLog =false;
	private byte lastStatus = -1;
	/**
	 * Raw volume from the last redraw check in refreshStatus. It starts at 0, so the first
	 * non-zero reading always counts as a change.
	 */
	private int lastVolume = 0;
	/**
	 * Number of refreshStatus calls since the last onResume; 0 marks the first refresh.
	 */
	private int updateCount = 0;
	/**
	 * Mode name the bar was last set up for. refreshStatus compares the current mode with it, and
	 * null (never set) always counts as a change.
	 */
	private String modeName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Enables the volume bar only when app.isVolumeBarEnabled() is true and the mode name is not
	 * "udsik".
	 */
	private void updateVolumeBar() {
        // Storing the mode here lets the next refreshStatus see no mode change unless the device
        // switches mode again.
        modeName = playerController.getModeName(playerController.getCurrentMode());
		if(debugLog)
			Log.e("BaseContainerFragment","setSeekBarProgress = --"+modeName);

		// Keeps only the low 8 bits, so progress lies in 0..255; for example a reading of -1
		// becomes 255.
		int volume = playerController.getVolume() & 0xff;
		volumeSeekBar = (SeekBar) this.getActivity().findViewById(R.id.volume_seekBar);
		if(volumeSeekBar != null) {
			if (app.isVolumeBarEnabled() && !modeName.equals("udsik")) {
				volumeSeekBar.setEnabled(true);
			} else {
				volumeSeekBar.setEnabled(false);
			}
			volumeSeekBar.setProgress(volume);
			// Only non-zero levels are stored, so sendUnmute restores the level from before the
			// mute rather than 0.
			if(volume > 0 && app != null) {
				app.setLastVolume(volume);
			}
		}
	}
	
	private Button volumeIncButton;
	private Button volumeDecButton;
	private Button volumeIconButton;
	private Button silentButton;
	private LinearLayout overlayLayout;

	/**
	 * Enables or disables the bar by the same rule as updateVolumeBar and attaches the listener.
	 * Runs on every onResume, so the listener is replaced rather than added twice.
	 */
	private void bindVolumeListener() {
		volumeSeekBar = (SeekBar) this.getActivity().findViewById(R.id.volume_seekBar);
		if(volumeSeekBar != null) {
			if(debugLog)
				Log.e("BaseContainerFragment","boolean = "+app.isVolumeBarEnabled()+",name = "+modeName);
			modeName = playerController.getModeName(playerController.getCurrentMode());
			if (app != null) {
				if (app.isVolumeBarEnabled() && !modeName.equals("udsik")) {
					volumeSeekBar.setEnabled(true);
				} else {
					volumeSeekBar.setEnabled(false);
				}
			}
			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// Sends one request when the user lets go of the thumb, not one per step while
				// dragging.
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(debugLog)
						Log.e("BaseContainerFragment", "onStopTrackingTouch===>"+seekBar.getProgress());

					int progress = seekBar.getProgress();

					byte[] payload = new byte[4];
					// The level goes in the first of four bytes; for example progress 200 is
					// stored as the byte -56 (0xC8). Progress 0 uses the command sendMute and
					// sendUnmute send, and any other progress uses the increment button's command.
					payload[0] = (byte)(progress & 0xFF);
					if (progress > 0)
						playerController.sendRequestWithData((short)22059, payload);
					else if (progress <= 0)
						playerController.sendRequestWithData((short)22061, payload);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					if(debugLog)
						Log.d("BaseContainerFragment", "onStartTrackingTouch"+seekBar.getProgress());
				}

				// Intermediate progress is ignored; only the final position in onStopTrackingTouch
				// is sent.
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});
		}
	}

	private Button prevButton;
	private Button nextButton;
	/**
	 * Looks up each control in the activity's layout and attaches a listener only when the id is
	 * found, so a layout can leave any of them out. Each listener sends one fixed request code.
	 */
	private void bindPlayerButtons() {
		app = (MyApplication) this.getActivity().getApplication();
		prevButton = (Button) this.getActivity().findViewById(R.id.btn_playing_prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					playerController.sendRequest((short) 20525);
				}
			});
		}
		nextButton = (Button) this.getActivity().findViewById(R.id.btn_playing_next);
		if(nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					playerController.sendRequest((short) 20011);
					playerController.getPlayStatus();
				}
			});
		}
		playPauseButton = (Button) this.getActivity().findViewById(R.id.btn_playing_playpause);
		if(playPauseButton != null) {
			playPauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					playerController.sendRequest((short) 20560);
				}
			});
		}
		
		volumeDecButton = (Button) this.getActivity().findViewById(R.id.btn_playing_vol_dec);
		if(volumeDecButton != null) {
			volumeDecButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					playerController.sendRequest((short) 22061);
				}
			});
		}
		
		volumeIncButton = (Button) this.getActivity().findViewById(R.id.btn_playing_vol_inc);
		if(volumeIncButton != null) {
			volumeIncButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					playerController.sendRequest((short) 22059);
				}
			});
		}
		
		// The volume icon mutes and the silent icon unmutes. refreshStatus shows only one of the
		// pair at a time.
		volumeIconButton = (Button) this.getActivity().findViewById(R.id.iv_playing_vol);
		if(volumeIconButton != null) {
			volumeIconButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					sendMute();
				}
			});
		}
		silentButton = (Button) this.getActivity().findViewById(R.id.iv_playing_vol_silent);
		if(silentButton != null) { 
			silentButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View view) {	
					sendUnmute();
				}
			});
		}    
	}

	private void sendMute() {
		// The payload stays all zeros. sendUnmute uses the same command but puts the stored
		// index in the first byte.
		byte[] payload = new byte[4];
		playerController.sendRequestWithData((short)22061, payload);
	}

	/**
	 * Within this class, the stored level is set only from non-zero readings in updateVolumeBar.
	 */
	private void sendUnmute() {
		byte[] payload = new byte[4];
		payload[0] = (byte)(app.getLastVolume() & 0xFF);
		playerController.sendRequestWithData((short)22061, payload);
	}

	/**
	 * Status 1 and 3 show the play image, 2 and 6 the pause image, and 0 disables the button; any
	 * other code leaves the button unchanged. Needs playPauseButton from bindPlayerButtons, which
	 * refreshStatus checks before calling.
	 */
	public void updatePlayPauseButton(byte status) {
		switch(status) {
		case 1:
			playPauseButton.setBackgroundResource(R.drawable.button_playing_play);
			playPauseButton.setEnabled(true);
			break;
		case 2:
			playPauseButton.setBackgroundResource(R.drawable.button_playing_pause);
			playPauseButton.setEnabled(true);
			break;
		case 3:
			playPauseButton.setBackgroundResource(R.drawable.button_playing_play);
			playPauseButton.setEnabled(true);
			break;
		case 6:
			playPauseButton.setBackgroundResource(R.drawable.button_playing_pause);
			playPauseButton.setEnabled(true);
			break;
			case 0:
				playPauseButton.setEnabled(false);
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fetched at attach time, before onActivityCreated and onResume use app and the
		// controller.
		app = (MyApplication) activity.getApplication();
		playerController = app.getDeviceService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};

	/**
	 * For a container whose view was made again (its tab shown again, or the screen recreated): the
	 * child manager still holds the page installed the first time, which becomes the current player again.
	 */
	public void reuseInstalledPage() {
		((MyApplication) getActivity().getApplication()).setCurrentPlayer((BaseContainerFragment) installedPage());
	}

	/** The page the child manager holds in the container, installed or restored with the screen; null before one is. */
	public Fragment installedPage() {
		return getChildFragmentManager().findFragmentById(R.id.base_container_framelayout);
	}

	/**
	 * With addToBackStack, popBackStack can bring back the replaced page.
	 * executePendingTransactions runs the commit at once, so installedPage returns the new page as
	 * soon as this method returns.
	 */
	public void replaceFragment(Fragment fragment,
			boolean addToBackStack) {
		final FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        if (addToBackStack)
            transaction.addToBackStack(null);
		transaction.replace(R.id.base_container_framelayout, fragment);
		transaction.commit();
		this.getChildFragmentManager().executePendingTransactions();
		
	}

	/**
	 * message is ignored. The play button and the silent/volume icons are refreshed from the
	 * controller.
	 */
	public void refreshStatus(Object message) {
		byte status = playerController.getPlayStatus();

		if(debugLog)
			Log.i("BaseContainerFragment", "status = "+status);
	    
		// lastStatus and the button change only when the layout has a play button.
		if(playPauseButton != null) {
			lastStatus = status;
			updatePlayPauseButton(status);
		}
		int volume = playerController.getVolume();
		// The icons swap only when both exist: a reading of 0 or less shows the silent icon, and
		// above 0 shows the volume icon.
		if(silentButton != null && volumeIconButton != null) {
			if(volume <= 0) {
				silentButton.setVisibility(View.VISIBLE);
				volumeIconButton.setVisibility(View.GONE);
			} else {
				silentButton.setVisibility(View.GONE);
				volumeIconButton.setVisibility(View.VISIBLE);
			}
		}

		// Skipped only on the first refresh after onResume() resets updateCount, and only when volume is
		// 0. In that case neither the bar nor lastVolume changes.
		if (volume != 0 || updateCount != 0) {
			// The bar is redrawn when the volume differs from the last one seen, or the mode from the one
			// it was drawn for (a tab opens before the speaker reports the mode the tap asked for).
			if (volume != lastVolume || !playerController.getModeName(playerController.getCurrentMode()).equals(modeName)) {

				lastVolume = volume;
				// When the flag is set, one redraw is dropped and the flag cleared. lastVolume
				// already holds the new value, so the same volume does not trigger a redraw on the
				// next call either.
				if (skipNextUpdate) {
					skipNextUpdate = false;
				} else
					updateVolumeBar();
			}
		}

	    // Incremented after the checks, so the refresh made in onResume still sees 0.
	    updateCount++;
		
	}

	/**
	 * Returns true when a child page is on the back stack and a pop was requested, false when the
	 * stack is empty. Unlike replaceFragment, the pop is queued and not run at once.
	 */
	public boolean popBackStack() {
        if (this.getChildFragmentManager().getBackStackEntryCount() > 0) {
            this.getChildFragmentManager().popBackStack();
            return true;
        }

        return false;
    }
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the activity's onCreate has finished, so its layout is there for the
		// findViewById lookups.
		bindPlayerButtons();	
	}

	
	private boolean skipNextUpdate = false;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private Handler handler = new Handler();
	private final Runnable hideRunnable = new Runnable() {

		public void run() {
			overlayLayout.setVisibility(View.GONE);
			handler.removeCallbacks(BaseContainerFragment.this.hideRunnable);
		}
	};

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters: the listener and modeName are set first, then updateCount is reset so the
	 * refresh below counts as the first one. That refresh leaves the bar untouched when the volume
	 * reads 0.
	 */
	@Override
	public void onResume() {
		super.onResume();
		bindVolumeListener();
		updateCount =0;
	    refreshStatus(null);
	}
}
