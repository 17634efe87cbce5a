/*
 * Checks the MusicPlayer the application holds, against three readable 10-second tracks A, B and
 * C. It covers media-button broadcasts sent to ActionBroadcastReceiver, skipping files whose data
 * source throws, resume with nothing loaded, wrap-around of manual skips, and what each PlayMode
 * does when a track ends. The main looper is paused, so every state check idles it first.
 */
package com.jieli.audio.media_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.stubs.HostMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private MusicPlayer player;

    @Before
    public void bindPlayerWithThreeTracks() {
        HostMediaStore.install();
        // Each track lasts 10000 ms, so finishTrack() can advance the clock by exactly one track's
        // length.
        HostMediaStore.addAudio("A", 10000, true);
        HostMediaStore.addAudio("B", 10000, true);
        HostMediaStore.addAudio("C", 10000, true);
        idle();
        player = ((MyApplication) RuntimeEnvironment.getApplication()).getMediaPlayer();
        // The playlist is the local music in the order A, B, C, so playAt(0) is A and playAt(2) is
        // C.
        player.setPlaylist(player.getLocalMusic());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(String title) {
        // Idles first so that the work the player posted to the main looper has run before its
        // state is read.
        idle();
        assertTrue(player.isPlaying());
        assertEquals(title, player.getCurrentMusic().getTitle());
    }

    private void finishTrack() {
        // Moves the looper clock 10000 ms ahead, the length of every track, so the current one
        // reaches its end and the player's end-of-track step runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
    }

    private void press(int keyCode) {
        // A press is sent as ACTION_DOWN followed by ACTION_UP, each as an explicit broadcast to
        // ActionBroadcastReceiver.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClass(RuntimeEnvironment.getApplication(), ActionBroadcastReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        idle();
    }

    @Test
    public void mediaButtonsDriveThePlayer() {
        player.playAt(0);
        assertPlaying("A");
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertPlaying("A");
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying("B");
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying("A");
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // a headset's single button
        assertFalse(player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying("A");
    }

    private static void unreadable(String title) {
        // Makes ShadowMediaPlayer throw IOException when this path is set as a data source, so the
        // player cannot load that track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/" + title + ".mp3"), new IOException());
    }

    @Test
    public void unreadableFilesAreSkippedAndAllUnreadableStops() {
        unreadable("B");
        player.playAt(0);
        assertPlaying("A");
        // B cannot be loaded, so a skip from A passes over it and lands on C.
        player.skipToNext();
        assertPlaying("C");
        unreadable("A");
        unreadable("C");
        // With all three unreadable, playAt returns false and, after idling, nothing is playing.
        assertFalse(player.playAt(0));
        idle();
        assertFalse(player.isPlaying());
    }

    @Test
    public void resumeWithNoTrackPlaysTheFirst() {
        MediaPlayer mp = ReflectionHelpers.getField(player, "mediaPlayer");
        // The private mediaPlayer field is read by reflection; EMULATE makes calls in an invalid
        // state act as the real MediaPlayer would, instead of using the shadow's default.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(player.resume());
        assertPlaying("A");
    }

    @Test
    public void manualSkipsWrapInEveryOrderedMode() {
        for (PlayMode mode : new PlayMode[]{PlayMode.ONE_LOOP, PlayMode.ALL_LOOP, PlayMode.SEQUENCE}) {
            // playMode is set by reflection on the private field. The same wrap-around is expected
            // in all three modes, so manual skips ignore both ONE_LOOP's repeat and SEQUENCE's
            // stop at the end.
            ReflectionHelpers.setField(player, "playMode", mode);
            player.playAt(2);
            player.skipToNext();
            assertPlaying("A");
            player.skipToPrevious();
            assertPlaying("C");
            player.skipToPrevious();
            assertPlaying("B");
        }
    }

    @Test
    public void endOfTrackFollowsThePlayMode() {
        player.playAt(2);
        assertPlaying("C");
        finishTrack();
        assertPlaying("A"); // ALL_LOOP, the default, wraps

        // From A, SEQUENCE moves on to B and then C. After C it stops, and C stays the current
        // track.
        ReflectionHelpers.setField(player, "playMode", PlayMode.SEQUENCE);
        finishTrack();
        assertPlaying("B");
        finishTrack();
        assertPlaying("C");
        finishTrack();
        idle();
        assertFalse(player.isPlaying()); // SEQUENCE stops after the last
        assertEquals("C", player.getCurrentMusic().getTitle());

        ReflectionHelpers.setField(player, "playMode", PlayMode.ONE_LOOP);
        // In ONE_LOOP the track that ends is B, and B starts again.
        player.playAt(1);
        finishTrack();
        assertPlaying("B");

        // ALL_RANDOM picks another track after B ends, and playback continues.
        ReflectionHelpers.setField(player, "playMode", PlayMode.ALL_RANDOM);
        finishTrack();
        idle();
        assertTrue(player.isPlaying());
        assertNotEquals("B", player.getCurrentMusic().getTitle());

        ReflectionHelpers.setField(player, "playMode", PlayMode.NONE);
        finishTrack();
        idle();
        assertFalse(player.isPlaying());
    }
}
