/*
 * Browses the folder tree of a connected player and starts tracks from it. Every folder change
 * goes through loadFolder, which waits while the play status is 0 and then asks the player for a
 * listing. When that listing is not ready at once, a later 12306 message reaches handleUpdate
 * through playerHandler and is matched against readingPathItem (the folder being fetched) before
 * it replaces currentFolder (the folder shown). A progress dialog covers each wait and closes
 * through dismissRunnable on delayHandler when its timeout ends. onResume and onPause pair
 * beginListing with endListing, and a 12312 message closes the screen once the device's mode name
 * is no longer "music".
 */
package com.jieli.subActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.MyMarqueeTextView;
import com.jieli.bluetooth.BluetoothControl;
import com.jieli.bluetooth.FileEntry;
import com.jieli.bluetooth.Id3Info;
import com.zhongxinagda.bluetoothplayer.R;

import java.util.List;

public class MusicFileActivity extends Activity {

	private static final String TAG = "MusicFileActivity";
	private MyApplication app;
	private BluetoothControl player;
	/**
	 * This flag is false and nothing sets it, so every debug log below is skipped.
	 */
	private boolean debugLogging = false;

	private Button playPauseButton;
	/**
	 * This list comes from getChildEntries and is handed to the adapter through setItems.
	 */
	private List<FileEntry> fileList;
	private FileEntry currentFolder;
	/**
	 * handleUpdate applies a 12306 listing only when its arg2 equals this entry's fileId.
	 * dismissRunnable clears the field, so a reply that arrives after the timeout is applied only
	 * if it is for the folder already shown.
	 */
	private FileEntry readingPathItem;
	private MyMarqueeTextView playingFileText;
	private MyMarqueeTextView pathText;
	private FileListAdapter fileAdapter;
	private ImageView albumImage;
	private Toast toast = null;
	private ProgressDialog progressDialog;
	private boolean reloadPending = false;
	public static boolean sVisible = false;
	/**
	 * The application holds this handler from onCreate on; message 0x200 closes the screen.
	 */
	private Handler closeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x200:
				if (debugLogging) {
					Log.v(TAG, "=closeFileHandler=");
				}
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * This handler is used only to post delayed runnables: the dialog timeout and the status
	 * polling.
	 */
	private Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * The previous toast is cancelled, so quick calls replace it rather than queue behind it.
	 */
	private void showToast(int textId) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, textId, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showToast(String text) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * This counter is shared by the chain of retries that loadFolder posts, and it is reset once
	 * the wait ends.
	 */
	private int statusWaits = 0;

	/**
	 * While the status is 0, this shows the dialog and checks again every 50 ms, up to 120 times,
	 * on the main looper without blocking it. That is at most about 6 s (120 × 50 ms), which
	 * matches the 6000 ms dialog timeout.
	 * requestListing result 1 fills the list now, -1 clears it, and 0 keeps a 3000 ms dialog up until
	 * 12306 arrives.
	 */
	private void loadFolder(final int folderId, final boolean force) {
		if (player.getPlayStatus() == 0 && statusWaits++ < 120) {
			// each check keeps the dialog up for another 6 s, so it does not time out while the wait lasts
			showProgress(getResources().getString(R.string.flag_DEVICE_STAUS_NONE), 6000);
			delayHandler.postDelayed(new Runnable() {
				public void run() {
					loadFolder(folderId, force);
				}
			}, 50);
			return;
		}
		// After 120 waits the listing is requested even if the status is still 0. Resetting the
		// counter gives the next load a fresh 120 checks.
		statusWaits = 0;
		int ret = player.requestListing(folderId, force);
		if (ret == 1) {
			dismissProgress();
			// currentFolder changes here only on an immediate result. For result 0, the
			// readingPathItem the caller set lets a later 12306 finish the change.
			currentFolder = player.getEntry(folderId);
			fileList = player.getChildEntries(folderId);
			fileAdapter.setItems(fileList);
			pathText.setText(player.getEntryPath(folderId));
		}
		else if (ret == -1) {
			dismissProgress();
			showToast(R.string.mReadingPathItem_showToast);
			fileAdapter.setItems(null);
		}
		else if (ret == 0) {
			showProgress(getResources().getString(R.string.flag_DEVICE_STAUS_NONE), 3000);
		}
	}

	/**
	 * A null info leaves everything unchanged. The file name is set only when it differs from the
	 * text shown. When there is no album art, info.data is set to null, so a later call with the
	 * same object skips parsing and shows the default logo.
	 */
	private void updateNowPlaying(Id3Info info) {
		if(info == null) {			
			return;
		}		
		if (info.fileName != null) {
			if(info.fileName.equals(playingFileText.getText().toString())) {
				
			} else {
				playingFileText.setText(info.fileName);
			}
		}
		Bitmap bitmap = null;
		if(info.data != null) {
			info.parse(info.data);				
			info.albumArt.parse(info.data);
			if(info.albumArt.data != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;					
				bitmap = BitmapFactory.decodeByteArray(info.albumArt.data, 0, info.albumArt.data.length);								
			} else {
				info.data = null;
			}		
		}		

		if (bitmap != null) {
			albumImage.setImageBitmap(bitmap);
		} else {
			albumImage.setImageResource(R.drawable.img_album_logo);
		}
	}

	/**
	 * If a dialog is already showing, only its timeout moves: the message stays the same. For
	 * example, loadFolder calls this every 50 ms with 6000, so the timeout keeps moving 6 s ahead.
	 * A dialog built while paused is not shown, but its timeout is still posted.
	 */
	private void showProgress(String message, int time) {
		if (progressDialog != null && progressDialog.isShowing()) {
			delayHandler.removeCallbacks(dismissRunnable);
			delayHandler.postDelayed(dismissRunnable, time);
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			progressDialog.setTitle(R.string.mProgressDialog_set_title);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			if (!paused) {
				progressDialog.show();
			}
			delayHandler.postDelayed(dismissRunnable, time);
		}
	}

	/**
	 * beginListing runs before the root entry is read. The fileList filled here is passed to the
	 * adapter by setupFileList, so onCreate calls this first.
	 */
	private void initViews() {
		albumImage = (ImageView) findViewById(R.id.img_explorer_album);
		playingFileText = (MyMarqueeTextView) findViewById(R.id.tv_explorer_playing_file);
		pathText = (MyMarqueeTextView) findViewById(R.id.tv_explorer_path);
		pathText.setForceScroll(false);
		pathText.setText(getString(R.string.root_path));
		Button refreshButton = (Button) findViewById(R.id.btn_explorer_refresh);
		Button backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A parentId of -1 marks the root, so back leaves the screen instead of going up a
				// level; so does no folder shown at all.
				if (currentFolder != null && currentFolder.parentId != -1) {
					readingPathItem = player.getEntry(currentFolder.parentId);
					loadFolder(readingPathItem.fileId, false);
				}
				else {
					finish();
				}
			}
		});
		pathText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentFolder != null && currentFolder.parentId != -1) {
					readingPathItem = player.getEntry(currentFolder.parentId);
					loadFolder(readingPathItem.fileId, false);
				}
				else {
					finish();
				}
			}
		});
		albumImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Refresh sets readingPathItem to the folder shown, so a delayed 12306 for that folder is
		// applied as a fresh listing.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refresh reloads the shown folder, if any, with force set to true. The toast comes
				// first, so an error from the load replaces it.
				showToast(R.string.hand_refresh_success);
				readingPathItem = currentFolder;
				if (readingPathItem != null) {
					loadFolder(readingPathItem.fileId, true);
				}
			}
		});
		playPauseButton = (Button) findViewById(R.id.btn_playing_playpause);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				player.sendRequest((short) 20560);
			}
		});

		player.beginListing();
		if (currentFolder == null) {
			currentFolder = player.getRootEntry();
			if (currentFolder != null) {
				fileList = player.getChildEntries(currentFolder.fileId);
			}
		}
	}

	/**
	 * Errors from cancel are swallowed. The field and the pending timeout are cleared even when no
	 * dialog was showing, so the next showProgress builds a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.cancel();
			} catch (Exception e) {
			}
		}
		progressDialog = null;
		delayHandler.removeCallbacks(dismissRunnable);
	}

	/**
	 * This is true until the first onResume, so a dialog built during onCreate is not shown.
	 */
	private boolean paused = true;

	/**
	 * This is the dialog timeout. Clearing readingPathItem makes handleUpdate ignore a late
	 * listing unless it is for the folder shown.
	 */
	private final Runnable dismissRunnable = new Runnable() {
		public void run() {
			dismissProgress();
			if (!paused) {				
				
			}
			readingPathItem = null;
		}
	};

	public void setupFileList() {
		fileAdapter = new FileListAdapter(this, fileList,
				R.layout.listview_file_item, new String[] { "INDEX", "_name",
						"_index" }, new int[] { R.id.tv_explorer_index,
						R.id.tv_explorer_filename });

		ListView fileListView = (ListView) this.findViewById(R.id.lv_explorer_files);
		fileListView.setAdapter(fileAdapter);
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				return false;
			}
		});

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				// Tapping the row that is already selected does nothing. setItems resets the
				// selection to -1, so after a new listing every row responds again.
				if (fileAdapter.getSelectedPosition() != position) {
					fileAdapter.setSelectedPosition(position);
					fileAdapter.notifyDataSetChanged();

					FileEntry entry = fileAdapter.getItems()
							.get(position);
					if (entry.isFolder()) {
						readingPathItem = player.getEntry(entry.fileId);
						loadFolder(readingPathItem.fileId, false);
					} else {
						// This is the same wait as in loadFolder, on the main looper without
						// blocking it, but with a limit of 100 × 50 ms = 5 s. The dialog is
						// dismissed before the track is sent.
						final FileEntry file = entry;
						new Runnable() {
							int checksLeft = 100;
							public void run() {
								if (player.getPlayStatus() == 0 && checksLeft-- > 0) {
									// checksLeft is 99 only after the first wait; for example,
									// status 0 with 100 left gives 99. So the dialog opens once
									// and is not reopened on every poll.
									if (checksLeft == 99) {
										showProgress(
												getResources()
														.getString(
																R.string.flag_DEVICE_STAUS_NONE),
												6000);
									}
									delayHandler.postDelayed(this, 50);
									return;
								}
								// A value below 100 means at least one wait took place, so the
								// dialog it opened is closed. After 100 waits, the value drops to
								// -1 and the track is sent anyway.
								if (checksLeft < 100) {
									dismissProgress();
								}
								player.sendTrack(file.fileId);
								showToast(getString(R.string.play_showToast) + file.showName);
							}
						}.run();
					}
				}
			}
		});

		fileListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}
	
	/**
	 * Status 0 disables the button without changing its image. Statuses 2 and 6 show the pause
	 * image, 1 and 3 show the play image, and any other value leaves the button as it is.
	 */
	public void updatePlayButton(byte status) {
		switch (status) {
		case 0:
			playPauseButton.setEnabled(false);
			break;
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
		default:
			break;
		}
	}

	/**
	 * This flag is set by 12310 and cleared by the next 12306, which rebuilds the view from the
	 * root.
	 */
	private boolean resetPending = false;
	/**
	 * Messages reach here through playerHandler. For 12306, arg1 is the listing result (1 for
	 * success, -1 for failure), and arg2 is the id of the folder that was listed.
	 */
	public void handleUpdate(Object message) {
		if (debugLogging) {
			Log.i(TAG, "-updatePlayingInfo -");
		}
		// Any exception thrown while handling a message is logged here.
		try {
			Message msg = (Message) message;
			if (msg != null) {
				switch (msg.what) {
				case 12306:
					if (debugLogging) {
						Log.i(TAG,"MESSAGE_UPDATE_FILELIST:arg1="+ msg.arg1
								+ ".arg2="+ msg.arg2
								+ "mReadingPathItem = "+ readingPathItem);
					}
					// resetPending is set by 12310 after reloadRootListing. The next 12306 then
					// rebuilds the view from the player's current track.
					if (resetPending) {
						if (debugLogging) {
							Log.d(TAG, "CHANGE RESET");
						}
						currentFolder = player.getRootEntry();
						pathText.setText(player.getEntryPath(currentFolder.fileId));
						fileList = player.getChildEntries(currentFolder.fileId);
						fileAdapter.setItems(fileList);
						resetPending = false;
					}
					// When no folder is awaited, only a successful listing of the folder already
					// shown is applied, as a refresh with a toast.
					if (readingPathItem == null) {
						if (msg.arg1 == 1){
							if (msg.arg2 == currentFolder.fileId) {// local refresh
								if (debugLogging) {
									Log.d(TAG, "null if");
								}
								fileList = player.getChildEntries(currentFolder.fileId);
								fileAdapter.setItems(fileList);
								showToast(R.string.flag_MESSAGE_UPDATE_FILELIST_showToast);
							}
						}
						break;
					}
					// A listing for some other folder, or with arg1 equal to 0, is ignored, and
					// the dialog stays up until its timeout.
					if (msg.arg1 == 1 || msg.arg1 == -1){
						if (msg.arg2 == readingPathItem.fileId) {
							if (msg.arg1 == -1){
								showToast(R.string.flag_READ_DIR_STATUS_ERROR_showToast);
							}
							else {
								currentFolder = readingPathItem;
								pathText.setText(player.getEntryPath(readingPathItem.fileId));
								fileList = player.getChildEntries(currentFolder.fileId);
								fileAdapter.setItems(fileList);
							}
							dismissProgress();
						}
					}
					break;
				case 12313:
					updateNowPlaying((Id3Info)msg.obj);
					break;
				case 12310:
					// The root listing is reloaded now, and the view is rebuilt when the next
					// 12306 arrives.
					player.reloadRootListing();
					resetPending = true;
					break;
				case 12307:
					// 12307 opens a 3 s dialog, or pushes back the timeout of one already showing.
					showProgress(getResources().getString(
							R.string.flag_MESSAGE_DATA_RECEIVING), 3000);
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "handleUpdate", ex);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_file_layout);
		setTitle(R.string.music_file);
		app = (MyApplication) this.getApplication();
		// The application gets closeHandler, and the player gets playerHandler. setupFileList must
		// follow initViews, because the adapter is built from the fileList that initViews fills.
		app.setHandler(closeHandler);
		player = app.getDeviceService();
		player.setHandler(playerHandler);
		initViews();
		setupFileList();
	}

	@Override
	public void onDestroy() {

		if (readingPathItem != null) {
			readingPathItem = null;
		}
		// Another screen may have set its own handler since then; this clears only the one this
		// screen set.
		if (app.getHandler() == closeHandler) {
			app.setHandler(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (debugLogging) {
				Log.v(TAG, "back,mShownPathItem.mParentId ="
						+ currentFolder.parentId);
			}

			if (currentFolder != null && currentFolder.parentId != -1) {
				readingPathItem = player.getEntry(currentFolder.parentId);
				loadFolder(readingPathItem.fileId, false);
			} else {
				finish();
			}
			// Back is consumed: it either goes up a folder or finishes the screen. Other keys go
			// on to the system.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Setting paused means a dialog created from now on is built but not shown.
		paused = true;
		player.endListing();
	}

	@Override
	public void onResume() {
		super.onResume();
		player.beginListing();
		if (currentFolder != null) {
			pathText.setText(player.getEntryPath(currentFolder.fileId));
		}
		// Without tag info, a placeholder with only a name and null data is used, so the default
		// album logo is shown.
		Id3Info info = player.getId3Info();
		if (info == null) {
			 info = new Id3Info(getString(R.string.tv_explorer_playing_file), -1, null);
		}
		updateNowPlaying(info);
		
		paused = false;
		if (reloadPending) {
			reloadPending = false;
		}
		if (debugLogging) {
			Log.i(TAG, "usb/sd = " + app.isStorageChanged());
		}
		// A storage change drops any folder being awaited and reloads the root listing. The flag
		// is cleared, so the next resume does not reload again.
		if(app.isStorageChanged()){
			readingPathItem = null; // refresh
			player.reloadRootListing();
			showToast(R.string.storage_change_update);
			app.setStorageChanged(false);
		}
		byte status = player.getPlayStatus();
		if (debugLogging) {
			Log.i(TAG, "deviceStatus = " + status);
		}
		updatePlayButton(status);
		app.setCurrentActivity(this);
				
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		// The dialog and its pending timeout are removed, so no dialog is left over the stopped
		// screen.
		dismissProgress();
		super.onStop();
	}

	/**
	 * The player's messages arrive here; only the listed kinds are handled, and the rest are
	 * ignored.
	 */
	private Handler playerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12306:
			case 12310:
			case 12307:
			case 12313:
				handleUpdate(msg);
				break;
			case 12312:
				// Only the low byte of arg2 is the status. For example, arg2 0x102 gives status 2.
				// The screen closes once the connected mode's name is not "music".
				byte deviceStatus = (byte) (msg.arg2 & 0xff);
				if (debugLogging) {
					Log.e(TAG, "arg2 = " + (msg.arg2 & 0xff));
				}
				updatePlayButton(deviceStatus);
				
				int deviceMode = player.getCurrentMode();
				if (!player.getModeName(deviceMode).equals(
						"music")) {
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * selectedPos is -1 when no row is selected; setItems resets it to -1 each time a new list is
	 * set.
	 */
	public static class FileListAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;
		private List<FileEntry> items = null;
		private String[] keyString = null;
		private String lastShownName = null;
		private int[] valueViewID = null;
		private int selectedPos = -1;

		public int getSelectedPosition() {
			return selectedPos;
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
		}

		public void setItems(List<FileEntry> list) {
			items = list;
			selectedPos = -1;
			this.notifyDataSetChanged();
		}

		public List<FileEntry> getItems() {
			return items;
		}

		public FileListAdapter(Context context, List<FileEntry> list,
				int rowLayout, String[] from, int[] to) {
			this.context = context;
			items = list;
			keyString = new String[from.length];
			valueViewID = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, valueViewID, 0, to.length);
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return (items == null) ? 0 : items.size();
		}

		public Object getItem(int position) {
			return (items != null) ? items.get(position) : null;
		}

		/**
		 * Every row reports an id of 0, so the click handlers go by position.
		 */
		public long getItemId(int position) {
			return 0;
		}

		private final class ViewHolder {
			public ImageView iconView;
			public RelativeLayout itemLayout;
			public TextView extraText = null;
			public TextView nameText = null;
			public TextView indexText = null;
		}

		/**
		 * A recycled view is reused, but a new holder is built and the child views are looked up
		 * on every call. The selected row scrolls its name as a marquee on a lighter background,
		 * while other rows cut their names at the end. With a null list, the view is returned
		 * unchanged.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			FileEntry entry = null;
			if (view == null) {
				view = inflater.inflate(R.layout.listview_file_item, null);
			}
			holder.nameText = (TextView) view
					.findViewById(R.id.tv_explorer_filename);
			holder.iconView = (ImageView) view
					.findViewById(R.id.tv_explorer_icon);
			holder.itemLayout = (RelativeLayout) view
					.findViewById(R.id.tv_explorer_itemlayout);
			if (items != null) {
				entry = items.get(position);
			}
			if (entry != null) {
				lastShownName = entry.showName;
				holder.nameText.setText(lastShownName);

				if (selectedPos == position) {
					holder.nameText
							.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
					holder.nameText.setSelected(true);
					holder.itemLayout.setBackgroundColor(0xffd5d5fc);
				} else {
					holder.nameText.setSelected(false);
					holder.nameText
							.setEllipsize(android.text.TextUtils.TruncateAt.END);
					holder.itemLayout.setBackgroundColor(0xffd5d5d7);
				}
				if (entry.isFolder()) {
					holder.iconView
							.setImageResource(R.drawable.ic_explorer_folder);
				} else {
					holder.iconView
							.setImageResource(R.drawable.ic_explorer_music_file);
				}
			}
			return view;
		}
	}

}
