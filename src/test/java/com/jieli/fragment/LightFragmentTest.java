/*
 * Opens the main screen, switches to tab 7 by tapping its tab view, and then uses the light grid
 * and the brightness bar, checking the mode, on/off state and brightness the SpeakerStandIn
 * receives. The grid has nine children: eight mode icons at positions 0 to 7 and the on/off toggle
 * at 8. Mode selection and on/off selection are kept apart. While the bar is dragged, the labels
 * follow the progress, and the brightness is sent only when the bar is released.
 */
package com.jieli.fragment;

import static com.jieli.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.stubs.SpeakerStandIn;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightFragmentTest {
    private MainScreen m;

    @After
    public void tearDown() {
        if (m != null) {
            m.stop();
        }
    }

    @Test
    public void modeGridOnOffAndBrightnessGoToTheSpeaker() {
        // The light tab sends no mode change (MainTaskActivity.selectTab): tap it and wait for its grid.
        m = new MainScreen().link().open();
        // The tab is tapped directly instead of using tapTab, so the wait below checks the tab
        // index and the grid view instead of a speaker mode.
        m.tabs.getTabWidget().getChildTabViewAt(7).performClick();
        MainTaskActivity a = m.activity;
        SpeakerStandIn speaker = m.speaker;
        waitFor("light tab", () -> m.tabs.getCurrentTab() == 7 && a.findViewById(R.id.rc_light_mode) != null);
        RecyclerView grid = a.findViewById(R.id.rc_light_mode);
        SeekBar bar = a.findViewById(R.id.light_seekBar);
        TextView left = a.findViewById(R.id.tv_light_braght_left);
        TextView right = a.findViewById(R.id.tv_light_braght_right);
        // The count reaches 9 only after the RecyclerView has laid out its items.
        waitFor("eight modes and on/off", () -> grid.getChildCount() == 9);
        assertEquals(R.drawable.light_mode_one_seletor, icon(grid, 0));
        assertEquals(R.drawable.light_mode_light_state_seletor, icon(grid, 8));

        // A mode tap selects it and sends the state (the light still off, brightness 0).
        grid.getChildAt(2).performClick();
        waitFor("mode 2 on the speaker", () -> speaker.getLightMode() == 2 && !speaker.isLightOn() && speaker.getBrightness() == 0);
        // Exactly one mode is selected: position 2.
        for (int i = 0; i < 8; i++) {
            assertEquals("mode " + i, i == 2, grid.getChildAt(i).isSelected());
        }
        assertFalse(grid.getChildAt(8).isSelected());

        // on/off toggles the light, keeping the mode
        grid.getChildAt(8).performClick();
        waitFor("light on", () -> speaker.isLightOn() && speaker.getLightMode() == 2);
        assertTrue(grid.getChildAt(8).isSelected());
        assertTrue(grid.getChildAt(2).isSelected());

        // Dragging the bar moves the labels; releasing it sends the brightness.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.75f, y, 0));
        // Captured once so the lambda below can compare the speaker's brightness with this exact
        // value.
        int level = bar.getProgress();
        assertTrue(level > 0);
        assertEquals(level + "", left.getText().toString());
        assertEquals(bar.getMax() + "", right.getText().toString());
        // The brightness is still 0 on the speaker, so nothing has been sent before the release.
        assertEquals(0, speaker.getBrightness());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, y, 0));
        waitFor("brightness on the speaker", () -> speaker.getBrightness() == level && speaker.isLightOn() && speaker.getLightMode() == 2);

        grid.getChildAt(8).performClick();
        // Turning the light off keeps the brightness that was last sent.
        waitFor("light off", () -> !speaker.isLightOn() && speaker.getBrightness() == level);
        assertFalse(grid.getChildAt(8).isSelected());
    }

    /**
     * Assumes each grid child is an ImageView; returns the resource id its drawable was created
     * from.
     */
    private static int icon(RecyclerView grid, int i) {
        return shadowOf(((ImageView) grid.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }
}
