/*
 * Checks that in U-disk mode the volume seek bar is disabled and stays at its value while the inc
 * and dec buttons still change the speaker's volume, and that switching to line-in enables the bar
 * again. Tab switches go through tapBeforeAnswer, so the speaker's reply to the mode change
 * arrives only after the new tab's screen has opened.
 */
package com.jieli.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

@RunWith(RobolectricTestRunner.class)
public class UdiskFragmentTest {
    private MainScreen m;

    @After
    public void tearDown() {
        m.stop();
    }

    /**
     * Taps a tab as over the air: the speaker (its state is locked while it is held) answers the mode
     * change only once the tab's screen has opened, then the tab and the speaker's mode are awaited.
     */
    private void tapBeforeAnswer(int index, int mode) {
        // While this thread holds the speaker's lock, the click and the idled looper open the
        // screen. The wait comes after the lock is released, because the speaker can only answer
        // once the lock is free.
        synchronized (m.speaker) {
            m.tabs.getTabWidget().getChildTabViewAt(index).performClick();
            MainScreen.idle();
        }
        MainScreen.waitFor("mode " + mode, () -> m.control.getCurrentMode() == mode && m.tabs.getCurrentTab() == index);
    }

    @Test
    public void udiskTabHasAWorkingBarAndNoVolumeBar() {
        m = new MainScreen().link().open();
        SpeakerStandIn s = m.speaker;
        tapBeforeAnswer(5, SpeakerStandIn.UDISK);
        SeekBar bar = m.activity.findViewById(R.id.volume_seekBar);
        View play = m.activity.findViewById(R.id.btn_playing_playpause);
        View inc = m.activity.findViewById(R.id.btn_playing_vol_inc);
        View dec = m.activity.findViewById(R.id.btn_playing_vol_dec);
        assertFalse(bar.isEnabled());
        // The bar is disabled but still shows 50. Each click then moves the volume by one, from 50
        // to 51 and back to 50, on both the speaker and the bar.
        assertEquals(50, bar.getProgress());
        assertEquals(View.VISIBLE, inc.getVisibility());
        assertEquals(View.VISIBLE, dec.getVisibility());

        inc.performClick();
        MainScreen.waitFor("volume 51", () -> s.getVolume() == 51 && bar.getProgress() == 51);
        dec.performClick();
        MainScreen.waitFor("volume 50", () -> s.getVolume() == 50 && bar.getProgress() == 50);
        assertFalse(bar.isEnabled());
        play.performClick();
        MainScreen.waitFor("paused", () -> s.getPlayStatus() == SpeakerStandIn.PAUSED
                && shadowOf(play.getBackground()).getCreatedFromResId() == R.drawable.button_playing_play);
        // The play click paused playback but left the speaker in UDISK mode.
        assertEquals(SpeakerStandIn.UDISK, s.getMode());

        // Leaving the U-disk mode gives the volume bar back.
        tapBeforeAnswer(4, SpeakerStandIn.LINEIN);
        MainScreen.waitFor("bar enabled", () -> ((SeekBar) m.activity.findViewById(R.id.volume_seekBar)).isEnabled());
    }
}
