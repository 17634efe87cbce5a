/*
 * Opens the music tab and checks the now-playing name and album art. It then uses the popup bar
 * from more_music_button to switch to USB, change EQ and cycle mode, delete the current file and
 * open the file explorer, each time waiting until the SpeakerStandIn state and the button image
 * agree. Deleting needs the confirm dialog before any command is sent, and a ProgressDialog is
 * shown until the speaker answers.
 */
package com.jieli.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subActivity.MusicFileActivity;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {
    private MainScreen m;

    @After
    public void after() {
        m.stop();
    }

    /**
     * Uses an ImageView's drawable and any other view's background, returning the resource id it
     * was created from, so the tests compare with R.drawable ids.
     */
    private static int image(View v) {
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void nowPlayingMiniBarDeleteAndExplorerFollowTheSpeaker() {
        m = new MainScreen().link().open().tapTab(1, SpeakerStandIn.MUSIC);
        TextView name = m.activity.findViewById(R.id.tv_playing_name);
        ImageView art = m.activity.findViewById(R.id.img_album_logo);
        // Any image other than the default logo shows that the track's own picture was loaded.
        MainScreen.waitFor("now playing with its picture", () -> "Morning Walk.mp3".equals(name.getText().toString())
                && image(art) != R.drawable.img_album_logo);

        m.activity.findViewById(R.id.more_music_button).performClick();
        View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Album art is turned off before the switch, so the USB track has no picture and the
        // default logo must come back.
        m.speaker.setAlbumArt(false);
        bar.findViewById(R.id.btn_music_change_sd_usb).performClick();
        MainScreen.waitFor("USB", () -> m.speaker.isUsb() && image(bar.findViewById(R.id.btn_music_change_sd_usb)) == R.drawable.button_playing_usb);
        // the USB stick's first track, whose tag has no picture: the default logo
        assertEquals("Highway.mp3", name.getText().toString());
        assertEquals(R.drawable.img_album_logo, image(art));

        bar.findViewById(R.id.btn_playing_eq_mode).performClick();
        MainScreen.waitFor("EQ rock", () -> m.speaker.getEq() == 1 && image(bar.findViewById(R.id.btn_playing_eq_mode)) == R.drawable.button_playing_eq_rock);
        bar.findViewById(R.id.btn_playing_cycle_mode).performClick();
        MainScreen.waitFor("cycle folder", () -> m.speaker.getCycle() == 1 && image(bar.findViewById(R.id.btn_playing_cycle_mode)) == R.drawable.button_playing_cycle_folder);

        bar.findViewById(R.id.btn_delete_music_file).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Command 0x4445 must not have been sent while only the confirm dialog is showing.
        assertFalse(m.speaker.getCommands().contains(0x4445));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        // the wait dialog was shown (the speaker may have answered already: its 30 s fallback has not run)
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        MainScreen.waitFor("deleted, wait closed", () -> m.speaker.getCommands().contains(0x4445) && !wait.isShowing());
        // The deleted file is no longer the speaker's current file.
        assertNotEquals("Highway.mp3", m.speaker.getCurrentFile());

        bar.findViewById(R.id.btn_playing_explorer).performClick();
        // The explorer is started directly by the tap, so it is read once without waiting.
        Intent started = shadowOf(m.activity).getNextStartedActivity();
        assertEquals(MusicFileActivity.class.getName(), started.getComponent().getClassName());
    }
}
