/*
 * Puts the Bluetooth tab's container fragment in a bare FragmentActivity over a HostMediaStore
 * filled with tracks. It checks that the list read in the background shows the two qualifying
 * tracks with numbers, that a tapped row plays on the app's MusicPlayer and turns red, that
 * playback moves on to the next row, that the more button shows the version popup, and that
 * destroying the screen removes its player listener. The second test holds the media store busy so
 * the read is still running when the screen closes, and checks that the list still arrives
 * afterwards.
 */
package com.jieli.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.audio.media_player.MusicPlayer;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.fragments.BluetoothContainerFragment;
import com.jieli.stubs.HostMediaStore;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPlaylistFragmentTest {

    @Test
    public void listsPhoneMusicPlaysTappedRowAndAdvances() throws Exception {
        // The store must be installed before tracks are added and before the fragment queries it.
        HostMediaStore.install();
        // Only Alpha and Beta are listed below: Ringtone is added with false, and Beep's 9999 is
        // one below Alpha's 10000.
        HostMediaStore.addAudio("Alpha", 10000, true);
        HostMediaStore.addAudio("Ringtone", 30000, false);
        HostMediaStore.addAudio("Beep", 9999, true);
        HostMediaStore.addAudio("Beta", 12000, true);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.setSdkVersion(2); // the speaker's SDK profile, as MainTaskActivity stores it
        // Runs whatever the application posted after the SDK profile was set, before the fragment
        // is built.
        shadowOf(Looper.getMainLooper()).idle();
        MusicPlayer player = app.getMediaPlayer();

        // The Bluetooth tab's container, added as the app's tab host adds it; it replaces in the playlist.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BluetoothContainerFragment()).commitNow();
        ListView list = activity.findViewById(R.id.lv_music);
        // The list is filled off the main thread; the loop waits up to 50 × 100 ms = 5 s, idling
        // the looper each time so the posted adapter gets set.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Rows are numbered from 1 in list order.
        assertEquals("1-Alpha", row(list, 0).getText().toString());
        assertEquals("2-Beta", row(list, 1).getText().toString());

        list.performItemClick(row(list, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals("Alpha", player.getCurrentMusic().getTitle());
        assertEquals(Color.RED, row(list, 0).getCurrentTextColor());
        assertTrue(Color.RED != row(list, 1).getCurrentTextColor());

        // Alpha lasts 10000 ms, so 10 s of looper time lets it end and the player moves on to the
        // next row, Beta.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(player.isPlaying());
        assertEquals("Beta", player.getCurrentMusic().getTitle());
        assertEquals(Color.RED, row(list, 1).getCurrentTextColor());

        activity.findViewById(R.id.more_version).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.CFG_SDK_VERSION_02),
                ((TextView) popup.getContentView().findViewById(R.id.tv_sdk_version)).getText().toString());
        assertEquals(activity.getString(R.string.APP_VERSION),
                ((TextView) popup.getContentView().findViewById(R.id.tv_app_version)).getText().toString());

        screen.destroy();
        // The player's listeners field is read by reflection; if it were not empty, the player
        // would still reference the destroyed screen.
        assertTrue("the closed screen's listener is gone", ((List<?>) ReflectionHelpers.getField(player, "listeners")).isEmpty());
    }

    @Test
    public void screenClosedWhileTheListIsReadGetsTheList() throws Exception {
        HostMediaStore.install();
        HostMediaStore.addAudio("Alpha", 10000, true);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // the media store is busy, so the list is still being read when the screen closes
        SQLiteDatabase db = ReflectionHelpers.getField(app.getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider(), "db");
        db.beginTransaction();
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BluetoothContainerFragment()).commitNow();
        ListView list = screen.get().findViewById(R.id.lv_music);
        screen.destroy();
        db.endTransaction();
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list still gets its adapter after the screen is destroyed, with the one track,
        // Alpha.
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Passing a null convertView inflates a fresh row, so its text and colour reflect the
     * adapter's current state and not a recycled view.
     */
    private static TextView row(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list);
    }
}
