/*
 * Drives the recorder tab through one full cycle on m.speaker: free, recording, paused, saved and
 * free again, then playback of the saved recording. Each step clicks a control and then polls
 * MainScreen.waitFor until the speaker state and the screen both match. The helper shows reads the
 * status text, the logo and play-button drawables by resource id, and the stop button's enabled
 * state, and folds them into one boolean so that it can serve as a wait condition.
 */
package com.jieli.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.stubs.SpeakerStandIn;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayingRecordFragmentTest {
    /**
     * Assigned by the test and stopped by tearDown after every run.
     */
    private MainScreen m;

    @After
    public void tearDown() {
        m.stop();
    }

    /**
     * Returns false rather than asserting, so waitFor can keep retrying until the UI catches up;
     * the play button must be enabled in every state, and only the stop button's enabled state
     * varies.
     */
    private boolean shows(int text, int logo, int button, boolean stopEnabled) {
        TextView status = m.activity.findViewById(R.id.tv_playing_record_status);
        View play = m.activity.findViewById(R.id.btn_playing_record_playpause);
        return status.getText().toString().equals(m.activity.getString(text))
                && shadowOf(m.activity.findViewById(R.id.img_playing_record_logo).getBackground()).getCreatedFromResId() == logo
                && shadowOf(play.getBackground()).getCreatedFromResId() == button
                && play.isEnabled()
                && m.activity.findViewById(R.id.btn_playing_record_stop).isEnabled() == stopEnabled;
    }

    @Test
    public void recorderTabRecordsPausesSavesAndPlaysBack() {
        m = new MainScreen().link().open().tapTab(2, SpeakerStandIn.RECORD);
        SpeakerStandIn s = m.speaker;
        View play = m.activity.findViewById(R.id.btn_playing_record_playpause);
        MainScreen.waitFor("free", () -> shows(R.string.mTextViewForStatus_free, R.drawable.img_record_normal,
                R.drawable.button_playing_play, false));
        assertEquals(View.VISIBLE, m.activity.findViewById(R.id.btn_mic_rec_play).getVisibility());

        play.performClick();
        MainScreen.waitFor("recording", () -> s.getPlayStatus() == SpeakerStandIn.PLAYING
                && shows(R.string.mTextViewForStatus_recording, R.drawable.img_record_logo_activity,
                R.drawable.button_playing_pause, true));
        play.performClick();
        MainScreen.waitFor("paused", () -> s.getPlayStatus() == SpeakerStandIn.PAUSED
                && shows(R.string.mTextViewForStatus_pause, R.drawable.img_record_normal,
                R.drawable.button_playing_play, true));
        // Counts the commands sent before stop is pressed, so get(n) at the assertion below is the
        // first command the stop click sent: with five earlier commands, index 5 is the stop's.
        int n = s.getCommands().size();
        m.activity.findViewById(R.id.btn_playing_record_stop).performClick();
        // Saved (status 8), then the recorder is free again.
        MainScreen.waitFor("saved", () -> s.getPlayStatus() == SpeakerStandIn.IDLE
                && shows(R.string.mTextViewForStatus_free, R.drawable.img_record_normal,
                R.drawable.button_playing_play, false));
        assertEquals(Integer.valueOf(20011), s.getCommands().get(n));

        // Playing the saved recording makes REC001.MP3 current, switches the speaker to MUSIC and
        // moves the tabs to "music", all of which are awaited together.
        m.activity.findViewById(R.id.btn_mic_rec_play).performClick();
        MainScreen.waitFor("recording plays", () -> "REC001.MP3".equals(s.getCurrentFile())
                && s.getMode() == SpeakerStandIn.MUSIC && "music".equals(m.tabs.getCurrentTabTag()));
    }
}
