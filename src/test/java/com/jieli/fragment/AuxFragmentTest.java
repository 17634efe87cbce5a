/*
 * Drives the line-in tab through the MainScreen helpers against a SpeakerStandIn. It opens
 * AuxRecordActivity from the record button, records, pauses, saves and then leaves by back, and
 * finally checks the no-storage toast and playback of the saved recording. record and backToMain
 * must be used in pairs: the first pauses the main screen's controller while the record screen
 * runs, and the second waits until that screen has finished and then resumes the main screen.
 * Speaker answers arrive asynchronously, so every check polls through MainScreen.waitFor.
 */
package com.jieli.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subActivity.AuxRecordActivity;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuxFragmentTest {
    /**
     * Set by the test itself, because each test opens its own tab; tearDown stops it afterwards.
     */
    private MainScreen m;

    @After
    public void tearDown() {
        m.stop();
    }

    /** Taps record and opens the screen the app starts (status 15), the main screen paused under it. */
    private AuxRecordActivity record() {
        // Clearing first means the poll below can only find the screen started by this tap.
        shadowOf(m.activity).clearNextStartedActivities();
        m.activity.findViewById(R.id.btn_record_rec_save).performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        // The start may happen later on the main looper, so the intent is polled for instead of
        // read once.
        MainScreen.waitFor("record screen", () -> {
            started.set(shadowOf(m.activity).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(AuxRecordActivity.class.getName(), started.get().getComponent().getClassName());
        // The main screen is paused while the record screen is on top, as Android would do, and is
        // resumed again in backToMain.
        m.controller.pause();
        // Built from the started intent so the record screen gets whatever extras the main screen
        // put in it.
        ActivityController<AuxRecordActivity> c = Robolectric.buildActivity(AuxRecordActivity.class, started.get()).setup();
        // The record screen counts as ready only when m.control reports IDLE.
        MainScreen.waitFor("recorder ready", () -> m.control.getPlayStatus() == SpeakerStandIn.IDLE);
        return c.get();
    }

    private void backToMain(AuxRecordActivity screen) {
        // Leaving counts as done only when the screen is finishing and both m.speaker and
        // m.control report PLAYING again.
        MainScreen.waitFor("closed", () -> screen.isFinishing() && m.speaker.getPlayStatus() == SpeakerStandIn.PLAYING
                && m.control.getPlayStatus() == SpeakerStandIn.PLAYING);
        m.controller.resume();
        MainScreen.idle();
    }

    @Test
    public void lineInRecordsOnItsRecordScreen() {
        m = new MainScreen().link().open().tapTab(4, SpeakerStandIn.LINEIN);
        SpeakerStandIn s = m.speaker;
        // Profile 2 with a record mode: the record buttons show, the volume -/+ do not.
        assertEquals(View.VISIBLE, m.activity.findViewById(R.id.btn_record_rec_save).getVisibility());
        assertEquals(View.VISIBLE, m.activity.findViewById(R.id.btn_rec_play).getVisibility());
        assertEquals(View.GONE, m.activity.findViewById(R.id.btn_playing_vol_inc).getVisibility());

        AuxRecordActivity screen = record();
        // Entering the record screen must already have sent command 21061 to the speaker.
        assertTrue(s.getCommands().contains(21061));
        TextView text = screen.findViewById(R.id.show_record_linein_status);
        ImageView logo = screen.findViewById(R.id.linein_logo_record);
        View pause = screen.findViewById(R.id.btn_record_pause_linein);
        View save = screen.findViewById(R.id.btn_record_save_stop_linein);
        // The same button toggles: the first tap starts recording and the second pauses it,
        // swapping the logo between its activity and normal images and the button between pause
        // and play.
        pause.performClick();
        MainScreen.waitFor("recording", () -> s.getPlayStatus() == SpeakerStandIn.PLAYING
                && text.getText().toString().equals(screen.getString(R.string.mTextViewForStatus_recording)));
        assertEquals(R.drawable.img_mode_line_in_logo_activity, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.button_playing_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        assertTrue(save.isEnabled());
        pause.performClick();
        MainScreen.waitFor("paused", () -> s.getPlayStatus() == SpeakerStandIn.PAUSED
                && text.getText().toString().equals(screen.getString(R.string.mTextViewForStatus_pause)));
        assertEquals(R.drawable.img_mode_line_in_logo_normal, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.button_playing_play, shadowOf(pause.getBackground()).getCreatedFromResId());
        save.performClick();
        backToMain(screen);

        // Back leaves without a recording, with the same 20011.
        AuxRecordActivity again = record();
        // n marks the end of the earlier commands, so get(n) is the first command sent after the
        // back press.
        int n = s.getCommands().size();
        // Both down and up are dispatched so the back handling runs whichever of the two it acts
        // on.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        backToMain(again);
        assertEquals(Integer.valueOf(20011), s.getCommands().get(n));

        // With no storage reported, the main screen must show the No_Device_aux_fm toast.
        s.setStatus(SpeakerStandIn.NO_STORAGE);
        MainScreen.waitFor("toast", () -> m.activity.getString(R.string.No_Device_aux_fm).equals(ShadowToast.getTextOfLatestToast()));

        // The one recording saved plays on the speaker, which moves the app to the music tab.
        m.activity.findViewById(R.id.btn_rec_play).performClick();
        // Playback is confirmed only when the speaker's current file is REC001.MP3 and the tab
        // host has switched to the tab tagged "music".
        MainScreen.waitFor("recording plays", () -> "REC001.MP3".equals(s.getCurrentFile()) && "music".equals(m.tabs.getCurrentTabTag()));
    }
}
