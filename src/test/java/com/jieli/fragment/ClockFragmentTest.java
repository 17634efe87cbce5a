/*
 * Opens the RTC tab through MainScreen and checks the clock against a SpeakerStandIn. It shows the
 * speaker's time and lets it tick, sets the phone's time by long press, edits the date and time in
 * the popup panel, reads and sends the alarm, and stops a ringing alarm. The time and alarm
 * buttons open the same popup, so the views taken from p stay valid for the alarm steps. Because
 * the speaker's clock keeps running, near compares times with a tolerance in seconds, and every
 * speaker answer is polled with waitFor.
 */
package com.jieli.fragment;

import static com.jieli.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jieli.MainScreen;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.stubs.SpeakerStandIn;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class ClockFragmentTest {
    private MainScreen m;

    @After
    public void tearDown() {
        if (m != null) {
            if (m.controller != null) {
                // Pause, stop and destroy run in lifecycle order before m.stop.
                m.controller.pause().stop().destroy(); // the clock's onDestroy ends its tick
            }
            m.stop();
        }
    }

    @Test
    public void clockTicksSetsTimeAndAlarmAndStopsTheRinging() {
        m = new MainScreen().link().open().tapTab(6, SpeakerStandIn.RTC);
        MainTaskActivity a = m.activity;
        SpeakerStandIn speaker = m.speaker;
        TextView hour = a.findViewById(R.id.tv_playing_clock_hour);
        TextView minute = a.findViewById(R.id.tv_playing_clock_minute);
        View clock = a.findViewById(R.id.layout_playing_clock_timer);

        // The speaker's clock, 12 hours off the phone's: a tap asks for it, and it ticks on by itself.
        LocalDateTime t = LocalDateTime.now().plusHours(12).withMinute(59).withSecond(58);
        String before = String.format("%02d:59", t.getHour());
        String after = String.format("%02d:00", t.plusHours(1).getHour());
        speaker.setClock(t);
        clock.performClick();
        // Either value is accepted, because the tick may already have happened by the first check.
        waitFor("speaker's time", () -> shown(hour, minute).equals(before) || shown(hour, minute).equals(after));
        waitFor("a tick into the next hour", () -> shown(hour, minute).equals(after));

        // A long press offers the phone's time; confirming sets it on the speaker.
        clock.performLongClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The message must start with the set_time and cellphone_time texts followed by the
        // current year.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith(a.getString(R.string.set_time)
                + a.getString(R.string.cellphone_time) + LocalDateTime.now().getYear()));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Five seconds of slack covers the time between the send and the check.
        waitFor("phone time on the speaker", () -> near(speaker.getClock(), LocalDateTime.now(), 5)
                && shown(hour, minute).equals(String.format("%02d:%02d", speaker.getClock().getHour(), speaker.getClock().getMinute())));

        // The time panel: cancel closes it; in the date view cancel drops the date, OK keeps it; OK then sends.
        a.findViewById(R.id.btn_playing_time_setting).performClick();
        PopupWindow panel = shadowOf(m.app).getLatestPopupWindow();
        View p = panel.getContentView();
        DatePicker date = p.findViewById(R.id.layout_rtc_time_date_ticker);
        TimePicker time = p.findViewById(R.id.layout_rtc_time_ticker);
        TextView dateText = p.findViewById(R.id.tv_rtc_adjust_date_shown);
        p.findViewById(R.id.btn_rtc_time_adjust_cancel).performClick();
        assertFalse(panel.isShowing());
        a.findViewById(R.id.btn_playing_time_setting).performClick();
        // In the date view, cancel closes only the date picker and drops the picked date, so the
        // date text still starts with this year.
        p.findViewById(R.id.btn_rtc_adjust_time_show_datepicker).performClick();
        date.updateDate(2040, 0, 1);
        p.findViewById(R.id.btn_rtc_time_adjust_cancel).performClick();
        assertTrue(panel.isShowing());
        assertEquals(View.GONE, date.getVisibility());
        assertTrue(dateText.getText().toString().startsWith("" + LocalDateTime.now().getYear()));
        p.findViewById(R.id.btn_rtc_adjust_time_show_datepicker).performClick();
        // DatePicker months count from zero, so month 4 here is the fifth month, written as 5 in
        // LocalDateTime.of below.
        date.updateDate(2031, 4, 6);
        p.findViewById(R.id.btn_rtc_time_adjust_confirm).performClick();
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(dateText.getText().toString().startsWith("2031"));
        time.setHour(21);
        time.setMinute(43);
        p.findViewById(R.id.btn_rtc_time_adjust_confirm).performClick();
        assertFalse(panel.isShowing());
        // The speaker ticks on from 21:43 once the time is set, so a 60 s window around 21:44
        // accepts any reading from 21:43:00 to 21:45:00.
        waitFor("edited time on the speaker", () -> near(speaker.getClock(), LocalDateTime.of(2031, 5, 6, 21, 44), 60));

        // "now" in the panel puts the phone's time back.
        a.findViewById(R.id.btn_playing_time_setting).performClick();
        p.findViewById(R.id.btn_rtc_time_adjust_local).performClick();
        p.findViewById(R.id.btn_rtc_time_adjust_confirm).performClick();
        waitFor("now on the speaker", () -> near(speaker.getClock(), LocalDateTime.now(), 5));

        // The alarm panel shows the speaker's alarm (tomorrow 07:30, daily, on) and sends the edited one.
        LocalDateTime alarm = speaker.getAlarm();
        RadioButton weekly = p.findViewById(R.id.rb_alarm_mode_everyweek);
        RadioButton daily = p.findViewById(R.id.rb_alarm_mode_everyday);
        RadioButton on = p.findViewById(R.id.rb_alarm_onoff_on);
        a.findViewById(R.id.btn_playing_alarm_setting).performClick();
        waitFor("speaker's alarm", () -> time.getHour() == 7 && time.getMinute() == 30 && daily.isChecked() && on.isChecked());
        p.findViewById(R.id.btn_rtc_adjust_time_show_datepicker).performClick();
        // The alarm panel's date picker starts on the speaker's alarm day.
        assertEquals(alarm.getDayOfMonth(), date.getDayOfMonth());
        date.updateDate(2031, 4, 7);
        p.findViewById(R.id.btn_rtc_time_adjust_confirm).performClick();
        time.setHour(6);
        time.setMinute(45);
        weekly.setChecked(true);
        ((RadioButton) p.findViewById(R.id.rb_alarm_onoff_off)).setChecked(true);
        p.findViewById(R.id.btn_rtc_time_adjust_confirm).performClick();
        // Choosing weekly must reach the speaker as alarm mode 3, and choosing off must clear
        // isAlarmOn.
        waitFor("alarm on the speaker", () -> speaker.getAlarm().equals(LocalDateTime.of(2031, 5, 7, 6, 45))
                && speaker.getAlarmMode() == 3 && !speaker.isAlarmOn());

        // While the alarm rings the stop button shows; pressing it stops the ringing and the button goes.
        View stop = a.findViewById(R.id.btn_stop_alarm);
        speaker.setStatus(SpeakerStandIn.ALARM_RINGING);
        waitFor("stop button", () -> stop.getVisibility() == View.VISIBLE);
        // A raw down and up pair sends the stop through the button's touch handling instead of
        // only its click listener.
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("ringing stopped", () -> speaker.getPlayStatus() == SpeakerStandIn.ALARM_STOPPED
                && stop.getVisibility() == View.GONE);
    }

    /**
     * Joins the two views' text as HH:MM, the same form as the expected strings built with %02d.
     */
    private static String shown(TextView hour, TextView minute) {
        return hour.getText() + ":" + minute.getText();
    }

    /**
     * The absolute difference in whole seconds, so the order of a and b does not matter.
     */
    private static boolean near(LocalDateTime a, LocalDateTime b, long seconds) {
        return Math.abs(Duration.between(a, b).getSeconds()) <= seconds;
    }
}
