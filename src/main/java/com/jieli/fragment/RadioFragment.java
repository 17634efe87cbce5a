/*
 * Drives an FM radio screen that turns taps on tuning, preset and record controls into requests
 * sent through playerController, and redraws itself from the controller's state. onActivityCreated
 * wires the on-screen buttons, a pop-up mini bar of tuning and record buttons, and the
 * saved-station list, in a set order. Station actions send a 5-byte payload of 0xFF, the
 * frequency's high byte, its low byte, the channel index and 0. Changes come back through
 * refreshStatus, which calls refreshUi to read play status, frequency and station list from the
 * controller. The stations list, currentFrequency and the adapter are shared by all these steps,
 * and markSelected writes a "station_selected" flag into the station maps.
 */
package com.jieli.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.subActivity.RadioRecordActivity;
import com.zhongxinagda.bluetoothplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * FM收音机页面
 */
public class RadioFragment extends BaseContainerFragment {
	private LinearLayout rootLayout;
	private LinearLayout playingFrequencyLayout;
	private TextView frequencyText;
	private Button playPauseButton;
	private Button moreButton;
	private TextView currentChannelView;
	private View miniBarView;
	private PopupWindow popupWindow;
	private Button popListButton;
	private Button frequencyIncButton;
	private Button frequencyDecButton;
	private Button recordSaveButton;
	private Button playRecordButton;
	private ListView stationListView;
	/**
	 * Display height read in createMiniBarPopup. The mini bar popup is a quarter of this tall.
	 */
	private int screenHeight;
	private Toast toast;
	/**
	 * Station maps keyed by "station_index" and "station_frequency". It starts as a shallow clone
	 * in bindStationList and is replaced by the controller's list on every refreshUi.
	 * findChannelIndex and markCurrentStation search this field, not the adapter's list.
	 */
	private List<Map<String, Integer>> stations;
	/**
	 * Frequency in tenths of a MHz, as formatFrequency shows it. It stays 0 until refreshUi reads
	 * an in-range value, and an out-of-range reading leaves the last valid value in place.
	 */
	private int currentFrequency;
	private StationAdapter adapter;
	private byte lastStatus = -1;
	private ProgressDialog progressDialog;
	/**
	 * Kept as a field so that a null station list still shows the last known count.
	 */
	private int channelCount = 0;
	private MyApplication application;

	public RadioFragment() {

	}
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_layout, container, false);
		
		return view;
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
	 * Reacts to a status change by reading the play status from the controller. Status 15 starts
	 * RadioRecordActivity, and each call that sees 15 starts it again. Status 16 shows a toast.
	 * The screen is then redrawn before the base class handles the object.
	 */
	@Override
	public void refreshStatus(Object object) {
		byte status = playerController.getPlayStatus();

		if (status == 15) {
			Intent intent = new Intent(getActivity(), RadioRecordActivity.class);
			startActivity(intent);
		}
		if (status == 16) {
			showToast(R.string.No_Device_aux_fm);
		}
		refreshUi();
		super.refreshStatus(object);
	}

	/**
	 * Builds the channel-count label. With a null list the count is not reset, so the previous
	 * count is shown. For example, 3 stations give the sum_channel text followed by "3".
	 */
	private String channelCountText(List<Map<String, Integer>> stations) {
		if (stations != null) {
			channelCount = stations.size();
		}
		return getString(R.string.sum_channel) + channelCount;
	}

	private void bindStationList() {

		stations = playerController.getStationList();
		if (stations != null) {
			// ArrayList.clone is shallow, so the list is private but the station maps are still
			// shared with the controller. The cast requires getStationList to return an ArrayList or
			// null. refreshUi later swaps in the controller's own list, uncloned.
			stations = (List<Map<String, Integer>>) ((ArrayList<Map<String, Integer>>) stations)
					.clone();
		}
		// The list is found through the activity, so the fragment's layout must already be
		// attached. That holds by the time onActivityCreated runs.
		stationListView = (ListView) getActivity().findViewById(
				R.id.ls_stations);
		adapter = new StationAdapter(getActivity(), stations,
				R.layout.listview_item_radio_stations, new String[] {
						"station_index", "station_frequency" }, new int[] {
						R.id.tv_radio_station_index,
						R.id.tv_radio_station_frequency });
		if (adapter != null && stationListView != null) {
			stationListView.setAdapter(adapter);
			stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The frequency is read from the adapter's current list, the same list the
					// ListView is drawing, so the position matches the row that was tapped.
					int frequency = adapter.getStations().get(position)
							.get("station_frequency");
					tuneTo(frequency);
				}
			});

			// A long press on a row asks whether to delete that station.
			stationListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							int frequency = adapter.getStations()
									.get(position).get("station_frequency");
							confirmDelete(frequency);
							// Returning false leaves the long click marked as not handled.
							return false;
						}
					});
			// Returning false keeps the ListView's own scrolling and click handling.
			stationListView.setOnTouchListener(new View.OnTouchListener() {


				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		application = (MyApplication) getActivity().getApplication();
		// Order matters. bindPlayerButtons sets currentChannelView, bindMiniBarButtons inflates
		// miniBarView before createMiniBarPopup wraps it in the popup, and bindStationList creates
		// stationListView and adapter before markCurrentStation and the visibility switch below
		// use them.
		bindPlayerButtons();
		bindMiniBarButtons();
		createMiniBarPopup();
		bindStationList();
		markCurrentStation();
		// The saved-frequency flag chooses between the station list and the single current-channel
		// label. INVISIBLE keeps the list's space in the layout, while GONE removes the label's
		// space.
		if (application.isFrequencyShown()) {
			stationListView.setVisibility(View.VISIBLE);
			currentChannelView.setVisibility(View.GONE);
		} else {
			stationListView.setVisibility(View.INVISIBLE);
			currentChannelView.setVisibility(View.VISIBLE);
		}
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
		// Closes the mini bar popup and the shared MainTaskActivity dialogs before the view goes,
		// so that no window stays attached to a screen that no longer exists.
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		if(MainTaskActivity.noticeDialog != null && MainTaskActivity.noticeDialog.isShowing()){
			MainTaskActivity.noticeDialog.dismiss();
		}if(MainTaskActivity.fatalDialog != null && MainTaskActivity.fatalDialog.isShowing()){
			MainTaskActivity.fatalDialog.dismiss();
		}if(MainTaskActivity.exitDialog != null && MainTaskActivity.exitDialog.isShowing()){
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
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * 绑定播放页面内的按钮事件
	 */
	private void bindPlayerButtons() {
		// All of these views belong to the fragment's layout but are looked up through the
		// activity, so this must run after the view is attached.
		rootLayout = (LinearLayout) getActivity()
				.findViewById(R.id.layout_radio_root);
		playingFrequencyLayout = (LinearLayout) getActivity().findViewById(
				R.id.layout_playing_radio_frequency);
		frequencyText = (TextView) getActivity().findViewById(
				R.id.tv_radio_frequency);
		currentChannelView = (TextView) getActivity().findViewById(
				R.id.current_channel);
		playPauseButton = (Button) getActivity()
				.findViewById(R.id.btn_playing_playpause);
		// A long press on the frequency text opens the save or delete dialog for the frequency now
		// playing. Returning true stops a click from also firing.
		frequencyText.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				confirmSave(currentFrequency);
				return true;
			}
		});
		Button volDecButton = (Button) getActivity().findViewById(R.id.btn_playing_vol_dec);
		Button volIncButton = (Button) getActivity().findViewById(R.id.btn_playing_vol_inc);
		// Volume buttons are hidden while the volume bar is enabled. The check runs only when
		// the page is built.
		if(application.isVolumeBarEnabled()){
			volDecButton.setVisibility(View.GONE);
			volIncButton.setVisibility(View.GONE);
		}else{
			volDecButton.setVisibility(View.VISIBLE);
			volIncButton.setVisibility(View.VISIBLE);
		}
		moreButton = (Button) getActivity().findViewById(R.id.more_radio_button);
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is shown only when it was built and is not already open, so repeated
				// taps do not show it twice.
				if (popupWindow != null && !popupWindow.isShowing()) {
					// Anchored to the fm_layout view at the bottom, 70 pixels in from the side.
					popupWindow.showAtLocation((View) getActivity().findViewById(
							R.id.fm_layout), Gravity.BOTTOM, 70, 0);
				}
			}
		});
	}
	
	private void bindMiniBarButtons() {
		// Inflated with no parent because it becomes the popup's content in createMiniBarPopup.
		// Until then these buttons are not on screen.
		miniBarView = getActivity().getLayoutInflater()
				.inflate(R.layout.z_fm_mini_bar, null);
		popListButton = (Button) miniBarView
				.findViewById(R.id.btn_radio_poplist);
		frequencyIncButton = (Button) miniBarView
				.findViewById(R.id.btn_radio_frequency_inc);
		frequencyDecButton = (Button) miniBarView
				.findViewById(R.id.btn_radio_frequency_dec);
		recordSaveButton = (Button) miniBarView
				.findViewById(R.id.btn_record_rec_save);
		playRecordButton = (Button) miniBarView
				.findViewById(R.id.btn_rec_play);
		// Both record buttons appear only when the application reports record mode present and
		// record support. Otherwise neither appears.
		if (application.isRecordModePresent() && application.isRecordSupported()) {
			recordSaveButton.setVisibility(View.VISIBLE);
			playRecordButton.setVisibility(View.VISIBLE);
		} else {
			recordSaveButton.setVisibility(View.GONE);
			playRecordButton.setVisibility(View.GONE);
		}
		recordSaveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each mini-bar button sends one fixed request code with no payload. Any effect on
				// the screen comes back later through refreshStatus.
				playerController.sendRequest((short) 21061);
			}
		});
		playRecordButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				playerController.sendRequest((short) 20562);
				// Also sets the static skipNextUpdate flag on MusicFragment after the request is
				// sent.
				MusicFragment.skipNextUpdate = true;
			}
		});
		popListButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				playerController.sendRequest((short) 17997);
			}
		});
		// Consuming the long press with no action means a long press on this button sends nothing.
		// Without it, the click request would fire when the finger lifts.
		popListButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {

				return true;
			}
		});
		frequencyIncButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				playerController.sendRequest((short) 20038);
			}
		});
		// A long press sends a different code from a tap. Returning true stops the tap code from
		// also being sent.
		frequencyIncButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				playerController.sendRequest((short) 16725);
				return true;
			}
		});

		frequencyDecButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				playerController.sendRequest((short) 19526);
			}
		});
		frequencyDecButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				playerController.sendRequest((short) 16708);
				return true;
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void createMiniBarPopup() {
		screenHeight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		// For example, a 1920-pixel-high display gives a popup 480 pixels high, as wide as its
		// parent. The last argument makes the popup focusable, which lets it receive key events.
		popupWindow = new PopupWindow(miniBarView, ViewGroup.LayoutParams.FILL_PARENT,
				screenHeight / 4, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// An empty background drawable is set so that the popup gets a background, which
		// PopupWindow relies on to handle touches outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		// The content view must be focusable, even in touch mode, or the key listener below never
		// receives the menu key.
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);
		popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the first key-down of the menu key is handled, so holding the key does not
				// toggle the popup again. The key is consumed even when the popup is already
				// closed.
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (event.getRepeatCount() == 0)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Asks before deleting the station at a frequency. The row is highlighted while the dialog is
	 * open. Choosing No or cancelling with the back key clears the highlight with markSelected(0).
	 */
	private void confirmDelete(final int frequency) {
		final int channel = findChannelIndex(frequency);
		markSelected(frequency);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_notify_radio_title);
		builder.setMessage(getResources()
				.getString(R.string.delete_the_radio) + formatFrequency(frequency) + " ?")
				.setIcon(R.drawable.ic_dialog_info);

		builder.setPositiveButton(R.string.dialog_notify_btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For example, frequency 1015 (101.5 MHz) is 0x03F7, so the bytes are
						// 0xFF, 0x03, 0xF7, channel, 0. A channel of -1 is sent as 0xFF.
						byte payload[] = new byte[] { (byte) 0xff, (byte) (frequency >>> 8),
								(byte) (frequency), (byte) channel, 0 };
						playerController.sendRequestWithData((short) 17478, payload);
					}
				});
		// On Yes the highlight stays until the next refreshUi marks the row again.
		builder.setNegativeButton(R.string.dialog_notify_btn_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						markSelected(0);
					}
				});
		/**
		 * 返回键监听事件
		 */
		builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				markSelected(0);
			}
		});
		builder.create().show();
	}

	/**
	 * Redraws the screen from the controller: the progress dialog, the frequency or channel
	 * labels, and the list. The stations field and the adapter end up pointing at the controller's
	 * own list, so later markSelected calls change the controller's maps.
	 */
	private void refreshUi() {

		byte status = playerController.getPlayStatus();
		// A zero status never overwrites lastStatus, so it keeps the last non-zero status.
		if (status != 0) {
			lastStatus = status;
		}
		// Only status 5 shows the progress dialog. Any other status closes it if it is showing.
		if (status == 5) {
			showProgressDialog();
		} else if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		short frequency = playerController.getStationFrequency();
		// Accepts 870 to 1089, which is 87.0 to 108.9 MHz. For example, 1015 is stored, while 0 or
		// 1090 keeps the previous currentFrequency.
		if (frequency >= 870 && frequency < 1090) {
			currentFrequency = frequency;
		}
		stations = playerController.getStationList();
		// When the application is not enabled, the big text shows the channel count and the small
		// view shows the current station's index, or a blank when it is not saved. Otherwise the big
		// text shows the frequency.
		if (!application.isFrequencyShown()) {
			frequencyText.setText(channelCountText(stations));
			int channel = findChannelIndex(currentFrequency);
			if (channel != -1) {
				currentChannelView.setText(getResources().getString(
						R.string.current_channel)
						+ Integer.toString(channel));
			} else {
				currentChannelView.setText(" ");
			}
		} else {
			frequencyText.setText(formatFrequency(currentFrequency));
		}
		// Both branches give the list to the adapter. A highlight pass runs only when there is at
		// least one station.
		if (stations != null && stations.size() > 0) {
			adapter.setStations(stations);
			markSelected(currentFrequency);
		} else {
			adapter.setStations(stations);
		}

	}

	/**
	 * A new dialog is built only when none is showing, so repeated status-5 updates do not stack
	 * dialogs.
	 */
	private void showProgressDialog() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(R.string.mProgressDialog_title);

			progressDialog.setMessage(getResources().getString(
					R.string.mProgressDialog_msg));
			progressDialog.setIndeterminate(false);
			// 设置ProgressDialog 是否可以按退回按键取消
			progressDialog.setCancelable(false);
			// Since the dialog cannot be cancelled, the back key instead sends the same request
			// code as the mini bar's list button and consumes the key. The dialog itself stays
			// open until refreshUi sees a status other than 5.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						playerController.sendRequest((short) 17997);
						return true;
					}
					return false;
				};
			});

			progressDialog.show();
		}

	}

	/**
	 * Offers to save the current frequency, or to delete it when it is already a saved station.
	 * Which dialog appears depends on findChannelIndex.
	 */
	private void confirmSave(final int frequency) {
		// 值为-1表示不是已保存的台
		final int channel = findChannelIndex(frequency);
		final String message;
		AlertDialog.Builder builder;
		if (channel == -1) {
			message = getResources().getString(R.string.save_the_radio) + " "
					+ formatFrequency(currentFrequency) + " ?";
		} else {
			message = getResources().getString(R.string.delete_the_radio)
					+ " ("
					+ getResources().getString(R.string.radio_fq)
					+ " \ufffd\ufffd " + channel + "  \ufffd\ufffd"
					+ formatFrequency(currentFrequency) + ") ?";
		}
		builder = new AlertDialog.Builder(getActivity());
		// 设置标题显示保存还是删除
		builder.setTitle(channel == -1 ? R.string.builder_save_radio
				: R.string.builder_delete_radio);
		// 设置显示消息
		builder.setMessage(message);
		// 设置显示对话框图标
		builder.setIcon(R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.dialog_notify_btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 传入频率值和台式参数
						byte payload[] = new byte[] { (byte) 0xff, (byte) (frequency >>> 8),
								(byte) (frequency), 0, 0 };
						// Saving sends a different code from deleting, and its payload keeps 0 in
						// the channel byte. For example, an unsaved 1015 sends 0xFF, 0x03, 0xF7,
						// 0, 0.
						if (channel == -1) // 无此frequency,可保存
						{
							playerController.sendRequestWithData((short) 21318,
									payload);
						} else {
							// For deletion the saved channel index goes in byte 3, giving the same
							// payload layout as confirmDelete.
							payload[3] = (byte) channel;
							playerController.sendRequestWithData((short) 17478,
									payload);
						}
					}
				});
		builder.setNegativeButton(R.string.dialog_notify_btn_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		/**
		 * 返回键监听事件
		 */
		builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.create().show();
	}

	/**
	 * Highlights the tapped row at once, then asks the controller to tune. The highlight comes
	 * before any reply from the device.
	 */
	private void tuneTo(int frequency) {
		int channel = findChannelIndex(frequency);
		markSelected(frequency);
		// An unsaved frequency has channel -1, which becomes 0xFF in byte 3.
		byte payload[] = new byte[] { (byte) 0xff, (byte) (frequency >>> 8),
				(byte) (frequency), (byte) channel, 0 };
		playerController.sendRequestWithData((short) 21315, payload);

	}

	/**
	 * List adapter that draws each station's index and its frequency formatted as MHz. It holds
	 * the caller's list by reference, so changes to those maps show after notifyDataSetChanged.
	 */
	public static class StationAdapter extends BaseAdapter {

		private Context context = null;
		private LayoutInflater inflater = null;
		private List<Map<String, Integer>> stations = null;
		private String keys[] = null;
		private String text = null;
		private int viewIds[] = null;
		@SuppressWarnings("unused")
		private int selectedIndex = -1;

		public StationAdapter(Context context,
				List<Map<String, Integer>> stations, int resource,
				String[] from, int[] to) {
			this.context = context;
			this.stations = stations;
			// The key and id arrays are copied, so later changes to the caller's arrays do not
			// reach the adapter.
			this.keys = new String[from.length];
			this.viewIds = new int[to.length];
			System.arraycopy(from, 0, this.keys, 0, from.length);
			System.arraycopy(to, 0, this.viewIds, 0, to.length);
			this.inflater = LayoutInflater.from(context);
		}

		public List<Map<String, Integer>> getStations() {
			return stations;
		}
		public void setStations(List<Map<String, Integer>> stations) {
			this.stations = stations;
			this.notifyDataSetChanged();
		}
		public int getCount() {
			return (stations != null ? stations.size() : 0);
		}
		public Object getItem(int position) {
			return (stations != null ? stations.get(position) : null);
		}
		public long getItemId(int position) {
			// Every row reports id 0, so click handlers here use the position, not the id.
			return 0;
		}

		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused through convertView, but the child views are looked up again on
			// every call.
			final ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_radio_stations, null);
			}
			holder.indexView = (TextView) convertView
					.findViewById(R.id.tv_radio_station_index);
			holder.frequencyView = (TextView) convertView
					.findViewById(R.id.tv_radio_station_frequency);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.layout_radio_station_listitem);

			// With a null list nothing is looked up. A null map at a position leaves the reused
			// row's old text in place.
			Map<String, Integer> station = null;
			if (stations != null) {
				station = stations.get(position);
			}
			if (station != null) {
				text = Integer.toString(station.get("station_index"));
				holder.indexView.setText(text);
				text = formatFrequency(station.get("station_frequency"));
				holder.frequencyView.setText(text);
			}
			return convertView;
		}
		private final class ViewHolder {
			public TextView indexView = null;
			public TextView frequencyView = null;
			public RadioButton radioButton = null;
			public RelativeLayout itemLayout;
		}
	}

	/**
	 * Turns tenths of a MHz into text by integer division and remainder, for example 1015 becomes
	 * "101.5 MHz" and 875 becomes "87.5 MHz".
	 */
	private static String formatFrequency(int frequency) {
		return frequency / 10 + "." + frequency % 10 + " MHz";
	}
	/**
	 * Sets "station_selected" to 1 on every station whose frequency matches and to 0 on the rest,
	 * then redraws the list. Calling it with 0 clears the mark on any station with a nonzero
	 * frequency. It works on the adapter's list, which may be the controller's own.
	 */
	private void markSelected(int frequency) {
		List<Map<String, Integer>> list = adapter.getStations();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Integer> station = list.get(i);
				if (frequency == station.get("station_frequency")) {
					station.put("station_selected", 1);
				} else {
					station.put("station_selected", 0);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the current station in the stations field and hands that list to the adapter.
	 */
	private void markCurrentStation() {
		if (stations != null && stations.size() > 0) {

			// While currentFrequency is still 0, its value until refreshUi sets it, the marking is
			// skipped, but the list is still given to the adapter.
			if (currentFrequency != 0 && stations != null
					&& stations.size() > 0) {
				for (int i = 0; i < stations.size(); i++) {
					Map<String, Integer> station = stations.get(i);
					if (currentFrequency == station.get("station_frequency")) {
						station.put("station_selected", 1);
					} else {
						station.put("station_selected", 0);
					}
				}
			}
			adapter.setStations(stations);

		}

	}

	/**
	 * Returns the "station_index" of the first station whose frequency matches, or -1 when there
	 * is none or the list is null. For example, with stations [(1, 875), (2, 1015)], 1015 gives 2
	 * and 900 gives -1.
	 */
	private int findChannelIndex(int frequency) {
		if (stations != null) {
			for (int i = 0; i < stations.size(); i++) {
				Map<String, Integer> station = stations.get(i);
				if (frequency == station.get("station_frequency")) {
					return station.get("station_index");
				}
			}
		}
		return -1;
	}
	
	private void showToast(int messageID) {
		// Cancels any toast still showing so that a new message replaces it rather than waiting in
		// the queue.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getActivity(), messageID, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
