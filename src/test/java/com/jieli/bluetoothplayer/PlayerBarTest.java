/*
 * Checks the playback bar of the player tabs against a SpeakerStandIn. Its buttons send commands,
 * its play art and enabled state follow the speaker's status, and the volume bar, mute and unmute
 * keep the speaker's level, the control's level and the icons in step. view() looks views up in
 * the current activity. art() reads the drawable resource a view's background was created from, so
 * icon changes can be compared by id.
 */
package com.jieli.bluetoothplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.jieli.MainScreen;
import com.jieli.stubs.SpeakerStandIn;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerBarTest {
    /**
     * Assigned by each test and stopped in tearDown.
     */
    private MainScreen m;

    @After
    public void tearDown() {
        m.stop();
    }

    private View view(int id) {
        return m.activity.findViewById(id);
    }

    private static int art(View v) {
        // A drawable swap on the button shows up as a different resource id here.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The line-in tab's bar (profile 2: volume bar on, -/+ hidden; those are tapped on the U-disk tab). */
    @Test
    public void barSendsItsCommandsAndFollowsTheSpeaker() {
        m = new MainScreen().link().open().tapTab(4, SpeakerStandIn.LINEIN);
        SpeakerStandIn s = m.speaker;
        View play = view(R.id.btn_playing_playpause);
        SeekBar bar = (SeekBar) view(R.id.volume_seekBar);
        // The speaker starts at volume 50 and playing, which shows the pause art.
        MainScreen.waitFor("bar drawn", () -> bar.getProgress() == 50 && art(play) == R.drawable.button_playing_pause);
        assertTrue(bar.isEnabled());

        // The command count is taken before the taps, so each tap is awaited as one more recorded
        // command.
        int n = s.getCommands().size();
        view(R.id.btn_playing_prev).performClick();
        MainScreen.waitFor("prev", () -> s.getCommands().size() == n + 1);
        view(R.id.btn_playing_next).performClick();
        MainScreen.waitFor("next", () -> s.getCommands().size() == n + 2);
        play.performClick();
        // Once paused, the button shows the play art and stays enabled.
        MainScreen.waitFor("paused", () -> s.getPlayStatus() == SpeakerStandIn.PAUSED
                && art(play) == R.drawable.button_playing_play && play.isEnabled());
        // A stop from the speaker's side disables play.
        s.setStatus(SpeakerStandIn.STOPPED);
        MainScreen.waitFor("stopped", () -> !play.isEnabled());

        // Prev, next and play send 20525, 20011 and 20560 in that order, and the stop from the
        // speaker adds none.
        assertEquals(Arrays.asList(20525, 20011, 20560), s.getCommands().subList(n, n + 3));
    }

    /** The Music tab: Mute takes the level to 0 and shows Unmute, which gives back that level; the bar released at 0 silences too. */
    @Test
    public void muteSilencesAndUnmuteGivesBackTheLevel() {
        m = new MainScreen().link().open().tapTab(1, SpeakerStandIn.MUSIC);
        SpeakerStandIn s = m.speaker;
        SeekBar bar = (SeekBar) view(R.id.volume_seekBar);
        // setProgress from code does not fire onStopTrackingTouch, so the test calls it as a
        // released drag would.
        bar.setProgress(75);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        MainScreen.waitFor("volume 75", () -> s.getVolume() == 75 && m.control.getVolume() == 75);
        // Mute sets the speaker and the bar to 0 and swaps the speaker icon for the silent one.
        view(R.id.iv_playing_vol).performClick();
        MainScreen.waitFor("silent", () -> s.getVolume() == 0 && bar.getProgress() == 0
                && view(R.id.iv_playing_vol_silent).getVisibility() == View.VISIBLE
                && view(R.id.iv_playing_vol).getVisibility() == View.GONE);
        // Unmute restores 75, the level before muting.
        view(R.id.iv_playing_vol_silent).performClick();
        MainScreen.waitFor("unmuted", () -> s.getVolume() == 75 && bar.getProgress() == 75
                && view(R.id.iv_playing_vol).getVisibility() == View.VISIBLE
                && view(R.id.iv_playing_vol_silent).getVisibility() == View.GONE);

        // Releasing the bar at 0 shows the silent icon, just as mute does.
        bar.setProgress(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        MainScreen.waitFor("bar at 0", () -> s.getVolume() == 0
                && view(R.id.iv_playing_vol_silent).getVisibility() == View.VISIBLE);
        // Compares the last four commands recorded after the steps above.
        assertEquals(Arrays.asList(22059, 22061, 22061, 22061), s.getCommands().subList(s.getCommands().size() - 4, s.getCommands().size()));
    }
}
