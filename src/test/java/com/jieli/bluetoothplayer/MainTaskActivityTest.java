/*
 * Drives MainTaskActivity through a MainScreen helper linked to a SpeakerStandIn. The tests check
 * that tabs and speaker modes follow each other both ways, that an unanswered mode change times
 * out after five seconds, the exit and lost-link dialogs, and that swipes skip tracks. tap()
 * clicks a tab and returns the progress dialog it opens, while swipe() feeds touch events straight
 * to the listener on the tab content. The static fatalDialog and exitDialog fields outlive an
 * activity, so setUp clears them and assertions on them see only the current test's dialogs.
 */
package com.jieli.bluetoothplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.stubs.SpeakerStandIn;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTaskActivityTest {
    /**
     * Assigned by each test and stopped in tearDown, so every test must set it.
     */
    private MainScreen m;

    @Before
    public void setUp() {
        // the dialogs are static: none is left over from an earlier test
        MainTaskActivity.fatalDialog = null;
        MainTaskActivity.exitDialog = null;
    }

    @After
    public void tearDown() {
        m.stop();
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private ProgressDialog tap(int tab) {
        // A tab click opens the mode-change progress, which the speaker's answer closes later.
        m.tabs.getTabWidget().getChildTabViewAt(tab).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(string(R.string.progress_mode_change), shadowOf(progress).getTitle().toString());
        return progress;
    }

    @Test
    public void oneTabPerSpeakerModeAndTabsAndModesFollowEachOther() {
        m = new MainScreen().link().open();
        // The first command the speaker receives after open is 19785.
        assertEquals(19785, (int) m.speaker.getCommands().get(0));
        // Entry i of this array is the title of tab i, so tap(3) is radio and tap(1) is music.
        int[] titles = {R.string.bluetooth_mode, R.string.music_mode, R.string.rec_mode, R.string.radio_mode,
                R.string.linein_mode, R.string.udisk_mode, R.string.rtc_mode, R.string.light_mode};
        TabWidget widget = m.tabs.getTabWidget();
        for (int i = 0; i < titles.length; i++) {
            TextView title = widget.getChildTabViewAt(i).findViewById(R.id.txt_tabtxt);
            assertEquals(string(titles[i]), title.getText().toString());
        }
        assertEquals("blue", m.tabs.getCurrentTabTag());
        BaseContainerFragment blue = m.app.getCurrentPlayer();

        // Commands sent before the tap are counted so that the first one after it can be read by
        // index.
        int sent = m.speaker.getCommands().size();
        ProgressDialog progress = tap(3);
        assertEquals(string(R.string.progress_set_msg_change, string(R.string.radio_mode)),
                shadowOf(progress).getMessage().toString());
        MainScreen.waitFor("speaker in radio", () -> m.speaker.getMode() == SpeakerStandIn.RADIO);
        // The mode change reaches the speaker as 19780.
        assertEquals(19780, (int) m.speaker.getCommands().get(sent));
        MainScreen.waitFor("progress gone", () -> !progress.isShowing());
        assertEquals("fm", m.tabs.getCurrentTabTag());
        // Six seconds of looper time passes the five-second timeout tested below, which shows the
        // answer cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull("the answered change leaves no timeout", MainTaskActivity.fatalDialog);

        // A change started on the speaker's side moves the screen's tab too.
        m.speaker.changeMode(SpeakerStandIn.LINEIN);
        MainScreen.waitFor("line-in tab", () -> "aux".equals(m.tabs.getCurrentTabTag()));
        assertEquals(SpeakerStandIn.LINEIN, m.control.getCurrentMode());

        m.tapTab(0, SpeakerStandIn.BT);
        // Going back to tab 0 reuses the fragment made at open rather than building a new one.
        assertSame("the tab shown again keeps its page", blue, m.app.getCurrentPlayer());
        assertTrue(blue.isVisible());
        // the screen reopened while the app knows the modes: their tabs come at once
        TabHost again = Robolectric.buildActivity(MainTaskActivity.class).setup().get().findViewById(android.R.id.tabhost);
        assertEquals(8, again.getTabWidget().getTabCount());
        // the screen made again (a rotation): the page its container restores stays, with its state, and is current
        blue.setArguments(new Bundle());
        blue.getArguments().putBoolean("kept", true);
        m.controller.recreate();
        MainScreen.idle();
        BaseContainerFragment restored = m.app.getCurrentPlayer();
        assertTrue(restored.getArguments() != null && restored.getArguments().getBoolean("kept"));
        assertTrue(restored.isVisible());
    }

    @Test
    public void unansweredModeChangeShowsTheFatalDialogAfterFiveSeconds() {
        m = new MainScreen().link().open();
        // The speaker stops answering, so the mode change tapped next gets no reply.
        m.speaker.setAnswering(false);
        ProgressDialog progress = tap(1);
        // At 4999 ms nothing has fired yet, and one more millisecond reaches the 5000 ms timeout
        // exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(progress.isShowing());
        assertNull(MainTaskActivity.fatalDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(progress.isShowing());
        assertTrue(MainTaskActivity.fatalDialog.isShowing());
        assertEquals(string(R.string.No_data_can_not_change), shadowOf(MainTaskActivity.fatalDialog).getMessage().toString());
        // The speaker never switched, so it stays in Bluetooth mode.
        assertEquals(SpeakerStandIn.BT, m.speaker.getMode());
    }

    @Test
    public void backAsksToExitAndALostLinkShowsTheFatalDialog() {
        m = new MainScreen().link().open();
        m.activity.onBackPressed();
        AlertDialog exit = MainTaskActivity.exitDialog;
        assertTrue(exit.isShowing());
        assertEquals(string(R.string.exit_title), shadowOf(exit).getTitle().toString());
        // The negative button closes the exit dialog and keeps the activity open.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle();
        assertFalse(exit.isShowing());
        assertFalse(m.activity.isFinishing());

        // A link dropped on the speaker's side brings the fatal dialog with the connect message
        // and deselects the control.
        m.speaker.dropLink();
        MainScreen.waitFor("fatal dialog", () -> MainTaskActivity.fatalDialog != null);
        assertTrue(MainTaskActivity.fatalDialog.isShowing());
        assertEquals(string(R.string.No_bluetooth_please_connect_with_the_device),
                shadowOf(MainTaskActivity.fatalDialog).getMessage().toString());
        assertFalse(m.control.isSelected());
    }

    /** A quick horizontal swipe at height y, as the touch reaches the view the gesture controller listens to. */
    private void swipe(float fromX, float toX, float y) {
        View content = m.activity.findViewById(R.id.realtabcontent);
        View.OnTouchListener touch = shadowOf(content).getOnTouchListener();
        // All three events share down time t, with event times 10 ms apart and a move at the
        // midpoint, so the gesture is short and fast.
        long t = SystemClock.uptimeMillis();
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Events go to the listener directly rather than through dispatch down the view tree.
            touch.onTouch(content, MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], y, 0));
        }
    }

    @Test
    public void topHalfSwipesSkipTracks() {
        m = new MainScreen().link().open().tapTab(1, SpeakerStandIn.MUSIC);
        List<Integer> before = m.speaker.getCommands();
        // Swipe heights are taken as fractions of the display height.
        int height = m.activity.getWindowManager().getDefaultDisplay().getHeight();
        // Left to right in the top quarter moves to the next track.
        swipe(40, 260, height / 4);
        MainScreen.waitFor("next track", () -> "City Lights.mp3".equals(m.speaker.getCurrentFile()));
        swipe(260, 40, height / 4);
        MainScreen.waitFor("previous track", () -> "Morning Walk.mp3".equals(m.speaker.getCurrentFile()));
        // A swipe at three quarters of the height is ignored, while the one at exactly half height
        // still skips back.
        swipe(40, 260, height * 3 / 4);
        swipe(260, 40, height / 2);
        MainScreen.waitFor("skipped again", () -> !"Morning Walk.mp3".equals(m.speaker.getCurrentFile()));
        List<Integer> sent = m.speaker.getCommands();
        // The first swipe sends 20011 and each backward swipe sends 20525. These are the codes the
        // next and previous buttons send in PlayerBarTest.
        assertEquals("the bottom-half swipe sends nothing", Arrays.asList(20011, 20525, 20525),
                sent.subList(before.size(), sent.size()));
    }
}
