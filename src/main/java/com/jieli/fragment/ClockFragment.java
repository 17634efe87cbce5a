/*
 * Shows a device's real-time clock as hour and minute text, moves it forward locally, and lets the
 * user set the device time or its alarm through a popup panel. The shown value, deviceTime, starts
 * from playerController or from the phone's Calendar. A 500 ms Timer posts ticks through
 * tickHandler to advance it. refreshStatus overwrites it with in-range fields from message code
 * 12320. SettingPanel edits its own ClockSettings, either the time half or the alarm half, and
 * sends it with sendClockSettings. Order matters: onAttach stores the activity, onActivityCreated
 * binds views and builds the panel, and onDestroy stops the timer.
 */
package com.jieli.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetooth.ClockSettings;
import com.zhongxinagda.bluetoothplayer.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ClockFragment extends BaseContainerFragment
{
	/**
	 * Stored in onAttach; bindClockViews and SettingPanel.initViews look up their views through
	 * it, so both need onAttach to have run.
	 */
	private Activity activity;

	private Button stopAlarmButton;

	private TextView hourText;
	private TextView colonText;
	private TextView minuteText;

	private Button timeSettingButton;
	private Button alarmSettingButton;
	private SettingPanel settingPanel;

	/**
	 * The clock shown on screen, shared by the tick, refreshStatus and panel setup. Month is
	 * zero-based as in Calendar.MONTH, and -1 in hour, minute or second marks a time not yet
	 * received.
	 */
	private ClockSettings deviceTime;

	private PopupWindow settingPopup;

	private MyApplication application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.rtc_layout, container, false);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startClockTick();
	}

	@Override
	public void refreshStatus(Object status)
	{
		// application is assigned in onActivityCreated(), so this relies on it having run first.
		if(application.isAlarmRinging())
		{
			showStopAlarmButton();
		}else
		{
			stopAlarmButton = (Button) getActivity().findViewById(R.id.btn_stop_alarm);
			stopAlarmButton.setVisibility(View.GONE);
		}
		super.refreshStatus(status);
		if (status != null)
		{
			try
			{
				Message message = (Message) status;
				if (message != null)
				{
					switch (message.what)
					{
					// message.obj is cast to ClockSettings; a wrong type or null object throws,
					// and the empty catch below drops the message.
					case 12320:
						ClockSettings dt = (ClockSettings) message.obj;
						// The time half is taken only if every field is in range, so a reply with
						// hour 24 leaves the shown time as it was. Month accepts 0 through 12.
						if (dt.year > 0 && dt.year < 10000 && dt.month >= 0 && dt.month <= 12 && dt.day > 0
								&& dt.day <= 31 && dt.hour >= 0 && dt.hour < 24 && dt.minute >= 0 && dt.minute < 60
								&& dt.second >= 0 && dt.second < 60)
						{
							if (deviceTime == null)
								deviceTime = new ClockSettings();
							deviceTime.year = dt.year;
							deviceTime.month = dt.month;
							deviceTime.day = dt.day;
							deviceTime.hour = dt.hour;
							deviceTime.minute = dt.minute;
							deviceTime.second = dt.second;
						}

						// The alarm half is checked on its own, with mode 1 to 3 and on/off 0 or
						// 1, so one half can update while the other is rejected.
						if (dt.alarmYear > 0 && dt.alarmYear < 10000 && dt.alarmMonth >= 0 && dt.alarmMonth <= 12
								&& dt.alarmDay > 0 && dt.alarmDay <= 31 && dt.alarmHour >= 0 && dt.alarmHour < 24
								&& dt.alarmMinute >= 0 && dt.alarmMinute < 60 && dt.alarmMode > 0 && dt.alarmMode < 4
								&& (dt.alarmOnOff == 0 || dt.alarmOnOff == 1))
						{
							if (deviceTime == null)
								deviceTime = new ClockSettings();

							deviceTime.alarmYear = dt.alarmYear;
							deviceTime.alarmMonth = dt.alarmMonth;
							deviceTime.alarmDay = dt.alarmDay;
							deviceTime.alarmHour = dt.alarmHour;
							deviceTime.alarmMinute = dt.alarmMinute;

							deviceTime.alarmMode = dt.alarmMode;
							deviceTime.alarmOnOff = dt.alarmOnOff;
						}
						// Passes the merged values to the panel, whose setTime redraws its
						// pickers.
						if (settingPanel != null)
							settingPanel.setTime(deviceTime);

						// This call also flips the colon phase, so a device reply can shift which
						// tick adds the next second.
						blinkClock();
						break;
					}
				}
			} catch (Exception e)
			{
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Builds the clock views from activity, so onAttach(Activity) must already have stored it.
		bindClockViews();
		application = (MyApplication) getActivity().getApplication();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause()
	{
		// Closes the settings popup so it does not stay open while the fragment is paused.
		if (settingPanel != null)
			settingPanel.dismiss();
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		// Closes any of the three dialogs held statically on MainTaskActivity that is still
		// showing before this view is torn down.
		if (MainTaskActivity.noticeDialog != null && MainTaskActivity.noticeDialog.isShowing())
		{
			MainTaskActivity.noticeDialog.dismiss();
		}

		if (MainTaskActivity.fatalDialog != null && MainTaskActivity.fatalDialog.isShowing())
		{
			MainTaskActivity.fatalDialog.dismiss();
		}

		if (MainTaskActivity.exitDialog != null && MainTaskActivity.exitDialog.isShowing())
		{
			MainTaskActivity.exitDialog.dismiss();
		}

		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy()
	{
		stopClockTick();
		super.onDestroy();
	}
	
	private String tag = this.getClass().getCanonicalName();

	private void bindClockViews()
	{
		// A null result or -1 in hour, minute or second means the device time is unknown.
		deviceTime = playerController.getClockSettings();
		if (deviceTime == null || deviceTime.hour == -1 || deviceTime.minute == -1
				|| deviceTime.second == -1)
		{
			// No valid device time yet: ask for it and show the phone's time meanwhile
			playerController.queryClock();
			Calendar c = Calendar.getInstance();
			deviceTime = new ClockSettings();
			deviceTime.year = (short) c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so March gives 2, matching the +1 added wherever
			// months are displayed.
			deviceTime.month = (byte) c.get(Calendar.MONTH);
			deviceTime.day = (byte) c.get(Calendar.DAY_OF_MONTH);
			deviceTime.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
			deviceTime.minute = (byte) c.get(Calendar.MINUTE);
			deviceTime.second = (byte) c.get(Calendar.SECOND);
		}
		hourText = (TextView) activity.findViewById(R.id.tv_playing_clock_hour);
		colonText = (TextView) activity.findViewById(R.id.tv_playing_clock_points);
		minuteText = (TextView) activity.findViewById(R.id.tv_playing_clock_minute);
		hourText.setText(String.format("%02d", deviceTime.hour));
		minuteText.setText(String.format("%02d", deviceTime.minute));
		LinearLayout clockLayout = (LinearLayout) activity.findViewById(R.id.layout_playing_clock_timer);
		// A tap asks the device for its clock again; a long press offers to copy the phone's time
		// to it.
		clockLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playerController.queryClock();
			}
		});
		clockLayout.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				offerPhoneTime();
				return true;
			}
		});
		timeSettingButton = (Button) activity.findViewById(R.id.btn_playing_time_setting);
		timeSettingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// setAlarmMode hides the date picker and refreshes, then setTime loads the current
				// values into the panel.
				settingPanel.setAlarmMode(false);
				settingPanel.setTime(deviceTime);
				settingPanel.show();
			}
		});
		alarmSettingButton = (Button) activity.findViewById(R.id.btn_playing_alarm_setting);
		alarmSettingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The panel opens with the current deviceTime; the device's alarm reply arrives
				// later through refreshStatus, which calls setTime again.
				playerController.queryAlarm();
				settingPanel.setAlarmMode(true);
				settingPanel.setTime(deviceTime);
				settingPanel.show();
			}
		});
		// Built last because initViews copies deviceTime, which the code above has made non-null.
		settingPanel = new SettingPanel();
	}

	private void offerPhoneTime()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		// Captured when the dialog opens, so confirming sends exactly the time shown, even if the
		// user waits before tapping.
		final ClockSettings phoneTime = buildCurrentTime();
		// Lists the phone and device times with months shifted +1 for display; fields are not
		// zero-padded, so 9:05:03 prints as 9:5:3.
		String value = getString(R.string.set_time) + getString(R.string.cellphone_time) + phoneTime.year
				+ getString(R.string.clock_year) + (phoneTime.month + 1) + getString(R.string.clock_month) + phoneTime.day
				+ getString(R.string.clock_day) + " " + phoneTime.hour + ":" + phoneTime.minute + ":"
				+ phoneTime.second + "\n" + getString(R.string.device_time) + deviceTime.year
				+ getString(R.string.clock_year) + (deviceTime.month + 1) + getString(R.string.clock_month) + deviceTime.day
				+ getString(R.string.clock_day) + " " + deviceTime.hour + ":" + deviceTime.minute + ":"
				+ deviceTime.second;
		dialog.setTitle(R.string.dialog_notify).setMessage(value)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						playerController.sendClockSettings(phoneTime);
						dialog.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling does nothing, so no time is sent.
					public void onCancel(DialogInterface dialog)
					{
					}
				}).create().show();
	}


	
	private void showStopAlarmButton()
	{ 
		// Looked up on every call, and the touch listener is replaced each time refreshStatus sees
		// the alarm ringing.
		stopAlarmButton = (Button) getActivity().findViewById(R.id.btn_stop_alarm);
		stopAlarmButton.setVisibility(View.VISIBLE);
		stopAlarmButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
				// Request code 20560 goes out on finger down, and the button is hidden on release.
				// Returning false lets the button's own touch handling run too.
				case MotionEvent.ACTION_DOWN:
					playerController.sendRequest((short) 20560);
					break;
				case MotionEvent.ACTION_UP:
					stopAlarmButton.setVisibility(View.GONE);
					break;
				}
				return false;
			}

		});

	}

	private Timer timer;
	private TimerTask timerTask;

	private ClockSettings buildCurrentTime()
	{
		// Fills only the date and time fields; the alarm fields keep whatever a new ClockSettings
		// holds.
		Calendar c = Calendar.getInstance();
		ClockSettings time = new ClockSettings();
		time.year = (short) c.get(Calendar.YEAR);
		time.month = (byte) c.get(Calendar.MONTH);
		time.day = (byte) c.get(Calendar.DAY_OF_MONTH);
		time.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		time.minute = (byte) c.get(Calendar.MINUTE);
		time.second = (byte) c.get(Calendar.SECOND);
		return time;
	}

	private void stopClockTick()
	{
		if (timer != null)
		{
			// A cancelled Timer cannot be scheduled again, so startClockTick always builds a new
			// one.
			timer.cancel();
			timer.purge();
		}
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
	}

	private void startClockTick()
	{
		// Any earlier timer and task are cancelled first, so calling this twice never leaves two
		// timers ticking.
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
		// Ticks every 500 ms to blink the colon and advance the shown clock
		timer = new Timer();
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The task runs on the Timer's own thread. The tick is handed to tickHandler so view
				// changes run on tickHandler's looper thread.
				Message message = new Message();
				message.what = 88;
				tickHandler.sendMessage(message);
			}
		};
		// The first tick runs at once, then one every 500 ms, so the clock gets two ticks per
		// second.
		timer.schedule(timerTask, 0, 500);
	}

	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler tickHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 88:
				blinkClock();
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Tracks the blink phase; the tick that shows the colon again is the one that adds a second.
	 */
	private boolean colonHidden = false;

	private void blinkClock()
	{
		// Each pair of ticks adds one second. For example, 23:59:59 rolls to 00:00:00 and
		// increments day.
		if (colonHidden == true)
		{
			colonHidden = false;

			deviceTime.second++;

			if (deviceTime.second >= 60)
			{
				deviceTime.second = 0;
				deviceTime.minute++;
				if (deviceTime.minute >= 60)
				{
					deviceTime.minute = 0;
					deviceTime.hour++;

					if (deviceTime.hour >= 24)
					{
						deviceTime.hour = 0;
						deviceTime.day++;

						// Days are not wrapped to month lengths; once the day passes 28 the device
						// is queried, so its reply through refreshStatus replaces the date.
						if (deviceTime.day > 28)
						{
							playerController.queryClock();
						}
					}
				}
			}
			hourText.setText(String.format("%02d", deviceTime.hour));
			minuteText.setText(String.format("%02d", deviceTime.minute));
			colonText.setVisibility(View.VISIBLE);
		} else
		{
			colonHidden = true;
			colonText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResume()
	{
		// Each resume asks the device for its clock; the reply comes back through refreshStatus.
		playerController.queryClock();
		super.onResume();
	}

	/**
	 * Popup editor working on its own ClockSettings, data. alarmMode picks which half is edited,
	 * and the date picker is a second step shown in place of the time picker.
	 */
	public class SettingPanel
	{
		/**
		 * True while the alarm half is being edited; set only through setAlarmMode.
		 */
		private boolean alarmMode;

		View rootView;

		TextView dateText;
		TimePicker timePicker;
		DatePicker datePicker;

		View alarmModeLayout;
		RadioButton onetimeRadio;
		RadioButton everydayRadio;
		RadioButton weeklyRadio;
		RadioButton alarmOnRadio;
		RadioButton alarmOffRadio;

		private void refresh()
		{
			byte hour;
			byte minute;

			if (alarmMode == false)
			{
				// In time mode the chained assignment sets each alarm date and time field to -1
				// (the byte and short casts keep -1), so a later send carries only the time half;
				// alarmMode and alarmOnOff are left as they are.
				data.alarmYear = (short) (data.alarmMonth = (byte) (data.alarmDay = (byte) (data.alarmHour = (byte) (data.alarmMinute = -1))));

				hour = data.hour;
				minute = data.minute;

				String message = "" + data.year + getString(R.string.clock_year) + (data.month + 1)
						+ getString(R.string.clock_month) + data.day + getString(R.string.clock_day);

				dateText.setText(message);

				// updateDate is skipped while any date field is -1, leaving the picker on its
				// previous date.
				if (data.year != -1 && data.month != -1 && data.day != -1)
					datePicker.updateDate(data.year, data.month, data.day);

				timePicker.setCurrentHour((int) hour);
				timePicker.setCurrentMinute((int) minute);
				alarmModeLayout.setVisibility(View.INVISIBLE);

				// The date and time pickers share the space, so only one is visible at a time.
				if (datePicker.getVisibility() == View.VISIBLE)
				{
					timePicker.setVisibility(View.INVISIBLE);
				} else
				{
					timePicker.setVisibility(View.VISIBLE);
				}
			} else
			{
				// In alarm mode every time field, second included, is set to -1 in the same way.
				data.year = (short) (data.month = (byte) (data.day = (byte) (data.hour = (byte) (data.minute = (byte) (data.second = -1)))));

				String message = "" + data.alarmYear + getString(R.string.clock_year) + (data.alarmMonth + 1)
						+ getString(R.string.clock_month) + data.alarmDay + getString(R.string.clock_day);

				dateText.setText(message);

				hour = data.alarmHour;
				minute = data.alarmMinute;
				timePicker.setCurrentHour((int) hour);
				timePicker.setCurrentMinute((int) minute);

				if (data.alarmYear != -1 && data.alarmMonth != -1 && data.alarmDay != -1)
					datePicker.updateDate(data.alarmYear, data.alarmMonth, data.alarmDay);

				// Any nonzero alarmOnOff counts as on.
				alarmOnRadio.setChecked(data.alarmOnOff != 0);
				alarmOffRadio.setChecked(data.alarmOnOff == 0);

				// Modes 1, 2 and 3 map to the three radios; any other value leaves all of them
				// unchecked.
				onetimeRadio.setChecked(data.alarmMode == 1);
				everydayRadio.setChecked(data.alarmMode == 2);
				weeklyRadio.setChecked(data.alarmMode == 3);

				if (datePicker.getVisibility() == View.VISIBLE)
				{
					timePicker.setVisibility(View.INVISIBLE);
					alarmModeLayout.setVisibility(View.INVISIBLE);
				} else
				{
					timePicker.setVisibility(View.VISIBLE);
					alarmModeLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		public void show()
		{
			// Centred with a 40 px downward offset; background, touch and focus settings are
			// applied after it is shown.
			settingPopup.showAtLocation(rootView, Gravity.CENTER, 0, 40);
			settingPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
			settingPopup.setOutsideTouchable(true);
			settingPopup.setTouchable(true);
			settingPopup.getContentView().setFocusableInTouchMode(true);
			settingPopup.getContentView().setFocusable(true);
			settingPopup.getContentView().setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Back closes the popup and is consumed; other keys pass through.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if (settingPopup != null && settingPopup.isShowing())
							settingPopup.dismiss();
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Copies every field, then refresh sets the half not being edited to -1 in data.
		 */
		public void setTime(ClockSettings time)
		{
			data.year = time.year;
			data.month = time.month;
			data.day = time.day;
			data.hour = time.hour;
			data.minute = time.minute;
			data.second = time.second;

			data.alarmYear = time.alarmYear;
			data.alarmMonth = time.alarmMonth;
			data.alarmDay = time.alarmDay;
			data.alarmHour = time.alarmHour;
			data.alarmMinute = time.alarmMinute;

			data.alarmMode = time.alarmMode;
			data.alarmOnOff = time.alarmOnOff;

			refresh();
		}

		public void setAlarmMode(boolean alarmMode)
		{
			this.alarmMode = alarmMode;
			// Changing mode always returns to the time-picker step.
			datePicker.setVisibility(View.GONE);
			this.refresh();
		}

		/**
		 * The working values; the confirm button sends this object as it stands.
		 */
		private ClockSettings data;

		public SettingPanel()
		{
			initViews();
		}

		public void dismiss()
		{
			settingPopup.dismiss();
		}

		public void initViews()
		{
			rootView = activity.findViewById(R.id.layout_clock_root);
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.rtc_setting_layout, null);
			// A full-screen focusable popup, so it takes key input such as back.
			settingPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			rootView.setFocusableInTouchMode(true);

			dateText = (TextView) view.findViewById(R.id.tv_rtc_adjust_date_shown);
			datePicker = (DatePicker) view.findViewById(R.id.layout_rtc_time_date_ticker);
			timePicker = (TimePicker) view.findViewById(R.id.layout_rtc_time_ticker);

			Button showDatePickerButton = (Button) view.findViewById(R.id.btn_rtc_adjust_time_show_datepicker);
			Button okButton = (Button) view.findViewById(R.id.btn_rtc_time_adjust_confirm);
			Button cancelButton = (Button) view.findViewById(R.id.btn_rtc_time_adjust_cancel);
			Button localTimeButton = (Button) view.findViewById(R.id.btn_rtc_time_adjust_local);

			alarmModeLayout = view.findViewById(R.id.layout_rtc_settting_alarm_mode_onoff);
			onetimeRadio = (RadioButton) view.findViewById(R.id.rb_alarm_mode_onetime);
			everydayRadio = (RadioButton) view.findViewById(R.id.rb_alarm_mode_everyday);
			weeklyRadio = (RadioButton) view.findViewById(R.id.rb_alarm_mode_everyweek);
			alarmOnRadio = (RadioButton) view.findViewById(R.id.rb_alarm_onoff_on);
			alarmOffRadio = (RadioButton) view.findViewById(R.id.rb_alarm_onoff_off);

			timePicker.setIs24HourView(true);

			timePicker.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.GONE);

			// Needs deviceTime to be non-null, which bindClockViews ensures before constructing
			// the panel.
			data = deviceTime.copy();

			this.refresh();

			localTimeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Writes the phone's current time into whichever half is being edited, then
					// redraws.
					resetToNow();
					refresh();
				}
			});
			showDatePickerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					datePicker.setVisibility(View.VISIBLE);
					refresh();
				}
			});
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// OK is two-step: at the date step it stores the date and returns to the time
					// step; otherwise it reads the time, sends all of data and closes.
					if (datePicker.getVisibility() == View.VISIBLE)
					{
						readDatePicker();
						datePicker.setVisibility(View.GONE);
						refresh();
					} else
					{
						readTimePicker();
						playerController.sendClockSettings(data);
						settingPopup.dismiss();
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel at the date step only leaves that step; a date already stored in data
					// stays.
					if (datePicker.getVisibility() == View.VISIBLE)
					{
						datePicker.setVisibility(View.GONE);
						refresh();
					} else
					{
						settingPopup.dismiss();
					}
				}
			});
		}

		protected void readTimePicker()
		{
			int hour = timePicker.getCurrentHour();
			int min = timePicker.getCurrentMinute();

			if (alarmMode)
			{
				// Hours 0 to 23 and minutes 0 to 59 fit in a byte unchanged.
				data.alarmHour = (byte) hour;
				data.alarmMinute = (byte) min;

				// With no radio checked, mode 0 is stored.
				int alarmMode = 0;
				if (onetimeRadio.isChecked())
					alarmMode = 1;
				else if (everydayRadio.isChecked())
					alarmMode = 2;
				else if (weeklyRadio.isChecked())
					alarmMode = 3;

				data.alarmMode = (byte) alarmMode;
				data.alarmOnOff = (byte) (alarmOnRadio.isChecked() ? 1 : 0);
			} else
			{
				data.hour = (byte) hour;
				data.minute = (byte) min;
			}
		}

		protected void readDatePicker()
		{
			if (alarmMode)
			{
				// DatePicker months are zero-based, matching Calendar.MONTH in the other fields.
				data.alarmYear = (short) datePicker.getYear();
				data.alarmMonth = (byte) datePicker.getMonth();
				data.alarmDay = (byte) datePicker.getDayOfMonth();
			} else
			{
				data.year = (short) datePicker.getYear();
				data.month = (byte) datePicker.getMonth();
				data.day = (byte) datePicker.getDayOfMonth();
			}
		}

		protected void resetToNow()
		{
			ClockSettings timeNow = buildCurrentTime();

			// The alarm half has no seconds, so only time mode copies them.
			if (alarmMode)
			{
				data.alarmYear = timeNow.year;
				data.alarmMonth = timeNow.month;
				data.alarmDay = timeNow.day;

				data.alarmHour = timeNow.hour;
				data.alarmMinute = timeNow.minute;
			} else
			{
				data.year = timeNow.year;
				data.month = timeNow.month;
				data.day = timeNow.day;

				data.hour = timeNow.hour;
				data.minute = timeNow.minute;
				data.second = timeNow.second;
			}
		}
	}

}
