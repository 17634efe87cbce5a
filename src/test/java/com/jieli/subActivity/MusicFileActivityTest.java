/*
 * Opens MusicFileActivity over the music tab and browses the speaker's folders. It checks that a
 * tap made while the speaker reports play status 0 neither blocks the UI thread nor is lost, that
 * a restarted screen lists folders from a cache until it is refreshed, and that a tapped file
 * plays and is shown. names flattens the adapter's entries into a comma-separated string, and tap
 * clicks an entry by its name.
 */
package com.jieli.subActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.bluetooth.FileEntry;
import com.jieli.stubs.SpeakerStandIn;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicFileActivityTest {
    private MainScreen m;

    @After
    public void after() {
        m.stop();
    }

    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        // The adapter is checked on every pass, so a list with no adapter yields an empty string.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((FileEntry) list.getAdapter().getItem(i)).showName);
        }
        return String.join(",", names);
    }

    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getAdapter().getItem(i)).showName.equals(name)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails naming the entry when no row matches.
        throw new AssertionError(name + " not listed");
    }

    private ActivityController<MusicFileActivity> start() {
        // Each call builds a fresh activity, which is how the screen is restarted below.
        return Robolectric.buildActivity(MusicFileActivity.class, new Intent(m.app, MusicFileActivity.class)).setup();
    }

    @Test
    public void browsesTheSpeakersFoldersFromItAndFromTheCacheAndPlaysAFile() {
        m = new MainScreen().link().open().tapTab(1, SpeakerStandIn.MUSIC);
        ActivityController<MusicFileActivity> c = start();
        ListView list = c.get().findViewById(R.id.lv_explorer_files);
        TextView path = c.get().findViewById(R.id.tv_explorer_path);
        MainScreen.waitFor("root", () -> names(list).equals("Music,Pop,Intro.mp3"));

        // no status from the speaker yet: the screen shows that it waits, and is not blocked
        m.speaker.setStatus(SpeakerStandIn.STOPPED);
        MainScreen.waitFor("status 0", () -> m.control.getPlayStatus() == 0);
        // With the status at 0, the tap must return within a second and a waiting dialog must
        // show; the folder opens once the status turns to PLAYING.
        long t = System.currentTimeMillis();
        tap(list, "Music");
        assertTrue(System.currentTimeMillis() - t < 1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        m.speaker.setStatus(SpeakerStandIn.PLAYING);
        MainScreen.waitFor("Music", () -> names(list).equals("Blue River.mp3,City Lights.mp3,Morning Walk.mp3")
                && path.getText().toString().equals("Music/"));
        c.get().findViewById(R.id.btn_back).performClick();
        assertEquals("Music,Pop,Intro.mp3", names(list));

        // the speaker loses a file: the cache still lists it after a restart of the screen, a refresh does not
        m.control.sendRequest((short) 0x4445);
        MainScreen.waitFor("deleted", () -> "City Lights.mp3".equals(m.speaker.getCurrentFile()));
        c.pause().stop().destroy();
        c = start();
        ListView list2 = c.get().findViewById(R.id.lv_explorer_files);
        TextView path2 = c.get().findViewById(R.id.tv_explorer_path);
        // The new screen lists the root at once, and Music still shows Morning Walk.mp3, so both
        // listings come from the cache rather than the speaker.
        assertEquals("Music,Pop,Intro.mp3", names(list2));
        tap(list2, "Music");
        assertEquals("Blue River.mp3,City Lights.mp3,Morning Walk.mp3", names(list2));
        assertEquals("Music/", path2.getText().toString());
        // A refresh asks the speaker again, and the deleted file drops out of the list.
        c.get().findViewById(R.id.btn_explorer_refresh).performClick();
        MainScreen.waitFor("refreshed", () -> names(list2).equals("Blue River.mp3,City Lights.mp3"));

        // a file tapped while the status is 0 is sent once the speaker tells it, without blocking the screen
        m.speaker.setStatus(SpeakerStandIn.STOPPED);
        MainScreen.waitFor("status 0 again", () -> m.control.getPlayStatus() == 0);
        t = System.currentTimeMillis();
        // As before, the tap must not block while the status is 0; the file is sent once the
        // status turns to PLAYING.
        tap(list2, "Blue River.mp3");
        assertTrue(System.currentTimeMillis() - t < 1000);
        m.speaker.setStatus(SpeakerStandIn.PLAYING);
        // The toast text is the play_showToast string followed directly by the file name.
        String sent = c.get().getString(R.string.play_showToast) + "Blue River.mp3";
        MainScreen.waitFor("sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        TextView playing = c.get().findViewById(R.id.tv_explorer_playing_file);
        MainScreen.waitFor("playing", () -> "Blue River.mp3".equals(m.speaker.getCurrentFile())
                && "Blue River.mp3".equals(playing.getText().toString()));

        // Tapping the path goes back to the root listing.
        path2.performClick();
        assertEquals("Music,Pop,Intro.mp3", names(list2));
        // onKeyDown returns false for volume keys, so they are not consumed by this screen.
        assertFalse("volume keys go on to the system", c.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        c.get().findViewById(R.id.btn_back).performClick();
        // Back at the root, the back button finishes the screen.
        assertTrue(c.get().isFinishing());
    }
}
