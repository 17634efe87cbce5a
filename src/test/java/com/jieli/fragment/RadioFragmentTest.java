/*
 * Exercises the radio tab against m.speaker: tuning from the station list, deleting and saving
 * stations through confirm dialogs, stepping and seeking from the popup bar, scanning, recording
 * through RadioRecordActivity, and a profile opened with 0x50 that shows a station count and a
 * channel instead of a list. The speaker holds frequencies in tenths of a MHz, so 976 is shown as
 * "97.6 MHz". showsAfter waits until the speaker's stations, the frequency text and the adapter's
 * row count agree, and then checks each row's text. The dialog and popup checks read the latest
 * one Robolectric recorded, so each step must open its dialog before confirm runs.
 */
package com.jieli.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subActivity.RadioRecordActivity;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {
    private MainScreen m;
    /**
     * Set by the first test and read by showsAfter; only that test calls showsAfter.
     */
    private TextView frequency;
    private ListView list;

    @After
    public void tearDown() {
        m.stop();
    }

    @Test
    public void fmTabTunesSavesDeletesStepsSeeksAndScans() {
        m = new MainScreen().link().open().tapTab(3, SpeakerStandIn.RADIO);
        frequency = m.activity.findViewById(R.id.tv_radio_frequency);
        list = m.activity.findViewById(R.id.ls_stations);
        // the frequency and the stations frame the speaker reports on entering the radio
        showsAfter("97.6 MHz", Arrays.asList(915, 976, 1043), "1 91.5 MHz", "2 97.6 MHz", "3 104.3 MHz");
        assertEquals(View.VISIBLE, list.getVisibility());

        // Position 2 is the third row, 104.3 MHz, so the speaker tunes to 1043 and the saved list
        // stays as it was.
        list.performItemClick(null, 2, 0);
        MainScreen.waitFor("tuned", () -> m.speaker.getFrequency() == 1043);
        showsAfter("104.3 MHz", Arrays.asList(915, 976, 1043), "1 91.5 MHz", "2 97.6 MHz", "3 104.3 MHz");

        // long-pressing a station asks, then deletes it
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Row 0 is 91.5 MHz. After the delete, the rows renumber from 1, so 97.6 MHz becomes "1".
        confirm("Delete station 91.5 MHz ?");
        showsAfter("104.3 MHz", Arrays.asList(976, 1043), "1 97.6 MHz", "2 104.3 MHz");

        // long-pressing the frequency deletes it when saved...
        frequency.performLongClick();
        // The current 104.3 MHz is a saved station, so the long press offers to delete it. Only
        // the title is checked here, and confirm(null) skips the message check.
        assertEquals("Delete station", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm(null);
        showsAfter("104.3 MHz", Arrays.asList(976), "1 97.6 MHz");

        // the mini bar: step up, then save the unsaved frequency
        m.activity.findViewById(R.id.more_radio_button).performClick();
        // The latest popup window the shadow application recorded. Its content view is kept as
        // bar, and the later steps click bar's views without opening the popup again.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View bar = popup.getContentView();
        bar.findViewById(R.id.btn_radio_frequency_inc).performClick();
        // One step up goes from 1043 to 1044. That frequency is not saved, so the next long press
        // on the frequency offers to save it.
        showsAfter("104.4 MHz", Arrays.asList(976), "1 97.6 MHz");
        frequency.performLongClick();
        confirm("Save station 104.4 MHz ?");
        showsAfter("104.4 MHz", Arrays.asList(976, 1044), "1 97.6 MHz", "2 104.4 MHz");

        // One step down goes from 1044 to 1043. The saved list, now 976 and 1044, is unchanged.
        bar.findViewById(R.id.btn_radio_frequency_dec).performClick();
        showsAfter("104.3 MHz", Arrays.asList(976, 1044), "1 97.6 MHz", "2 104.4 MHz");
        // A long press jumps further than a step, here from 104.3 to 106.8 and back again with the
        // long press on dec, and the saved stations are left alone.
        bar.findViewById(R.id.btn_radio_frequency_inc).performLongClick();
        showsAfter("106.8 MHz", Arrays.asList(976, 1044), "1 97.6 MHz", "2 104.4 MHz");
        bar.findViewById(R.id.btn_radio_frequency_dec).performLongClick();
        showsAfter("104.3 MHz", Arrays.asList(976, 1044), "1 97.6 MHz", "2 104.4 MHz");

        // scan: the progress dialog shows while the speaker reports status 5 and closes after
        bar.findViewById(R.id.btn_radio_poplist).performClick();
        // The scan replaces the saved list with the six stations found and tunes to the first of
        // them, 88.7.
        showsAfter("88.7 MHz", Arrays.asList(887, 915, 976, 1015, 1043, 1068),
                "1 88.7 MHz", "2 91.5 MHz", "3 97.6 MHz", "4 101.5 MHz", "5 104.3 MHz", "6 106.8 MHz");
        // The progress dialog must be among the dialogs shown and must no longer be showing, which
        // proves it opened during the scan and closed after it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        assertFalse(progress.isShowing());
        // Compares the tail of the command list from the first 21315 to the end, so commands sent
        // earlier in the test do not matter; the tail must be exactly these nine.
        assertEquals(Arrays.asList(21315, 17478, 17478, 20038, 21318, 19526, 16725, 16708, 17997),
                m.speaker.getCommands().subList(m.speaker.getCommands().indexOf(21315), m.speaker.getCommands().size()));
    }

    @Test
    public void recordOpensRecordScreenThatFollowsTheSpeaker() {
        m = new MainScreen().link().open().tapTab(3, SpeakerStandIn.RADIO);
        MainScreen.waitFor("frequency", () -> ((TextView) m.activity.findViewById(R.id.tv_radio_frequency))
                .getText().toString().equals("97.6 MHz"));
        m.activity.findViewById(R.id.more_radio_button).performClick();
        View record = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_record_rec_save);
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        // A one-element array lets the lambda store the started Intent, because a lambda may only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // The start happens asynchronously after the click, so it is polled for rather than read
        // once.
        MainScreen.waitFor("status 15 starts the record screen",
                () -> (started[0] = shadowOf(m.activity).getNextStartedActivity()) != null);
        assertEquals(RadioRecordActivity.class.getName(), started[0].getComponent().getClassName());

        // the record screen comes to the front; the speaker's recorder gets ready
        m.controller.pause();
        MainScreen.waitFor("recorder ready", () -> m.speaker.getPlayStatus() == SpeakerStandIn.IDLE);
        // Built from the very Intent the main activity started, rather than a new one, so whatever
        // that Intent carries reaches the record screen.
        ActivityController<RadioRecordActivity> screen = Robolectric.buildActivity(RadioRecordActivity.class,
                started[0]).setup();
        RadioRecordActivity rec = screen.get();
        TextView status = rec.findViewById(R.id.show_record_radio_status);
        ImageView logo = rec.findViewById(R.id.record_radio_logo);
        View pause = rec.findViewById(R.id.btn_record_pause_radio);
        View save = rec.findViewById(R.id.btn_record_rec_save_radio);
        assertEquals("97.6 MHz", ((TextView) rec.findViewById(R.id.show_rec_radio_frequency)).getText().toString());
        // The screen shows "Ready" only once the speaker sends a status, so one is pushed by hand
        // here.
        m.speaker.sendStatus();
        MainScreen.waitFor("Ready", () -> status.getText().toString().equals("Ready"));
        assertTrue(pause.isEnabled());
        // Save stays disabled until a recording has started; it becomes enabled once the status
        // reads "Recording…".
        assertFalse(save.isEnabled());

        pause.performClick();
        MainScreen.waitFor("Recording", () -> status.getText().toString().equals("Recording…"));
        assertEquals(SpeakerStandIn.PLAYING, m.speaker.getPlayStatus());
        assertEquals(R.drawable.img_radio_logo_activity, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.button_playing_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        assertTrue(save.isEnabled());

        pause.performClick();
        MainScreen.waitFor("Paused", () -> status.getText().toString().equals("Paused"));
        assertEquals(SpeakerStandIn.PAUSED, m.speaker.getPlayStatus());
        assertEquals(R.drawable.img_radio_logo_normal, shadowOf(logo.getDrawable()).getCreatedFromResId());

        save.performClick();
        // Save finishes the screen straight away, so this is checked without waiting. The
        // speaker's return to PLAYING is awaited afterwards.
        assertTrue(rec.isFinishing());
        MainScreen.waitFor("saved, radio plays", () -> m.speaker.getPlayStatus() == SpeakerStandIn.PLAYING);
        List<Integer> sent = m.speaker.getCommands();
        // The commands from the first 21061 to the end must be exactly these four; the last,
        // 20011, is also the command the recorder tab's stop sends.
        assertEquals(Arrays.asList(21061, 20525, 20560, 20011), sent.subList(sent.indexOf(21061), sent.size()));
    }

    @Test
    public void channelProfileShowsStationCountAndCurrentChannel() {
        // The speaker and open both get 0x50. In this profile the frequency view shows a station
        // count, a channel label appears and the station list is invisible.
        m = new MainScreen(new SpeakerStandIn(RuntimeEnvironment.getApplication().getString(R.string.cfg_id_version),
                0x50)).link().open(0x50).tapTab(3, SpeakerStandIn.RADIO);
        TextView count = m.activity.findViewById(R.id.tv_radio_frequency);
        TextView channel = m.activity.findViewById(R.id.current_channel);
        MainScreen.waitFor("channel 2 of 3", () -> count.getText().toString().equals("Stations: 3")
                && channel.getText().toString().equals("Station 2"));
        assertEquals(View.VISIBLE, channel.getVisibility());
        assertEquals(View.INVISIBLE, ((View) m.activity.findViewById(R.id.ls_stations)).getVisibility());

        m.activity.findViewById(R.id.more_radio_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_radio_frequency_inc).performClick();
        // Stepping up to 97.7, which is not a saved station, blanks the channel label to a single
        // space while the count stays at 3.
        MainScreen.waitFor("unsaved 97.7", () -> m.speaker.getFrequency() == 977
                && channel.getText().toString().equals(" "));
        assertEquals("Stations: 3", count.getText().toString());
    }

    /** Waits until the speaker holds these stations and the screen shows the frequency and these rows. */
    private void showsAfter(String mhz, List<Integer> stations, String... rows) {
        // The condition's label joins the frequency and the stations, so a timeout names what was
        // awaited. The rows are built with getView and a null convertView, so each row is freshly
        // bound.
        MainScreen.waitFor(mhz + " " + stations, () -> m.speaker.getStations().equals(stations)
                && frequency.getText().toString().equals(mhz) && list.getAdapter().getCount() == rows.length);
        for (int i = 0; i < rows.length; i++) {
            View v = list.getAdapter().getView(i, null, list);
            // A row's index and frequency joined by a space, such as "2 97.6 MHz".
            assertEquals(rows[i], ((TextView) v.findViewById(R.id.tv_radio_station_index)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tv_radio_station_frequency)).getText());
        }
    }

    /**
     * A null message skips the message check, but the dialog must still be showing before its
     * positive button is clicked.
     */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        if (message != null) {
            assertEquals(message, shadowOf(dialog).getMessage().toString());
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
