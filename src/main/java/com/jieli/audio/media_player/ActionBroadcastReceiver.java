/*
 * Turns media-button broadcasts into calls on the media-session callback that MusicPlayer
 * registers through setMediaCallback, so hardware keys reach the same resume, pause and skip
 * methods as the session. The callback and player sit in static fields, because the system may
 * create a new receiver object for each broadcast. Only key-up events act, and each of the five
 * handled key codes maps to one callback method. Until setMediaCallback has run, every broadcast
 * is ignored.
 */
package com.jieli.audio.media_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class ActionBroadcastReceiver extends BroadcastReceiver{
    /**
     * Null until a MusicPlayer is constructed; while null, onReceive does nothing.
     */
    private static MediaSessionCompat.Callback mediaCallback;
    /** The player the callback drives; the play/pause key asks it whether it plays. */
    private static MusicPlayer player;
    private String tag = getClass().getSimpleName();

    /**
     * Each call replaces the earlier pair, so the player constructed last receives the buttons.
     */
    public static void setMediaCallback(MediaSessionCompat.Callback callback, MusicPlayer musicPlayer){
        mediaCallback = callback;
        player = musicPlayer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(mediaCallback != null && intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A press arrives as a key-down and then a key-up broadcast; acting on only one keeps
            // a single press from firing twice.
            if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        mediaCallback.onSkipToPrevious();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        mediaCallback.onSkipToNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        mediaCallback.onPlay();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        mediaCallback.onPause();
                        break;
                    // A headset's single button sends this one code for both.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The current state picks the action: while playing the key pauses, and
                        // while paused it calls onPlay, which resumes.
                        if (player.isPlaying()) {
                            mediaCallback.onPause();
                        } else {
                            mediaCallback.onPlay();
                        }
                        break;
                }
            }
        }
    }
}
