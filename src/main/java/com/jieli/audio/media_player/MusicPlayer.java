/*
 * Plays tracks from a playlist through one Android MediaPlayer: play() starts asynchronous
 * preparation, onPrepared starts the audio, and onCompletion picks the next track according to the
 * PlayMode. A MediaSessionCompat and ActionBroadcastReceiver send system and hardware transport
 * controls into the same resume, pause and skip methods, and an audio-focus listener pauses and
 * resumes around other audio. Registered PlayerListeners hear of play, pause, track changes, mode
 * and completion, and addListener replays the current state. Static fields hold a
 * ServiceConnection that publishes the bound service's player as instance and runs queued
 * ServiceReadyCallbacks.
 */
package com.jieli.audio.media_player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    private ContentResolver contentResolver;
    private MusicQuery musicQuery;
    /**
     * Assigned only in onServiceConnected, from the service's player; the constructor does not set
     * it.
     */
    private static MusicPlayer instance;
    private static final String TAG = MusicPlayer.class.getSimpleName();
    private Context context;
    private MusicInfo currentMusic;
    private MediaPlayer mediaPlayer;
    private PlayMode playMode;
    private List<MusicInfo> playlist;
    private MediaSessionCompat mediaSession;
    /**
     * Static, and reassigned by every constructor call.
     */
    private static AudioManager audioManager;
    private static ServiceConnection serviceConnection;
    /**
     * False from the start of play() until onPrepared; onCompletion auto-advances only when it is
     * true.
     */
    private boolean prepared = false;
    /**
     * onPlay resumes, onPause pauses, onSkipToNext skips forward and onSkipToPrevious skips back. The constructor also passes this
     * object to ActionBroadcastReceiver, so the session and button broadcasts drive the same
     * methods.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            resume();
        }

        @Override
        public void onPause() {
            super.onPause();
            pause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipToPrevious();
        }
    };
    /**
     * Set only when a transient loss paused active playback, so regaining focus resumes what the
     * loss paused and leaves music the user paused alone.
     */
    private boolean resumeAfterFocusLoss = false;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Permanent loss pauses with no planned resume and replaces the media session with
                // a new active one.
                case AudioManager.AUDIOFOCUS_LOSS: {
                    pause();
                    Log.e(TAG, "loss focus");
                    setupMediaSession(context);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    if (isPlaying()) {
                        resumeAfterFocusLoss = true;
                        pause();
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN: {
                    // Cleared after resuming, so a later gain with no new transient loss does
                    // nothing.
                    if (resumeAfterFocusLoss) {
                        resume();
                        resumeAfterFocusLoss = false;
                    }
                    break;
                }
            }
        }
    };
    /**
     * Bounds autoPlayNext's recursion to five retries in a row; success or the last failure resets
     * it to 0.
     */
    private int retryCount = 0;
    /**
     * Counts the tracks in a row whose file could not be opened, so that the skips stop after one
     * pass over a playlist of unreadable files.
     */
    private int failedInRow = 0;

    static {
        pendingCallbacks = new ArrayList<>();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Replaces instance with the service's player, runs each queued callback once with
                // it, then empties the queue so none runs again on a later connect.
                MusicPlayer.instance = ((JL_MediaPlayerService.LocalBinder)iBinder).getPlayer();
                for (ServiceReadyCallback callback : pendingCallbacks) {
                    callback.onPlayerReady(instance);
                }
                pendingCallbacks.clear();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
    }

    public MusicInfo getCurrentMusic() {
        return currentMusic;
    }

    /**
     * Each call releases the previous session, then builds and activates a new one with a new
     * broadcast PendingIntent.
     */
    public void setupMediaSession(Context context) {
        ComponentName mediaButtonReceiver = new ComponentName(context.getApplicationContext().getPackageName(),
                ActionBroadcastReceiver.class.getName());
        // The PendingIntent targets ActionBroadcastReceiver by class, so media-button intents the
        // session hands out arrive there.
        Intent actionIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        actionIntent.setClass(context.getApplicationContext(), ActionBroadcastReceiver.class);
        PendingIntent pendingActionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 19088760, actionIntent, Intent.FILL_IN_ACTION);
        // Releasing before replacing leaves only one live session from this player.
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(context.getApplicationContext(), "JL_Mdiaplayer", mediaButtonReceiver,
                pendingActionIntent);
        // The action bitmask tells controllers which transport commands the session accepts.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(PlaybackStateCompat.STATE_PLAYING, 10L, 10f, SystemClock.elapsedRealtime()).build();
        mediaSession.setPlaybackState(state);
        // Without these flags the session would not receive media buttons or transport controls.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);
        // Activated only after the callback is set, so commands arriving once it is active have a
        // handler.
        mediaSession.setActive(true);
    }

    public interface ServiceReadyCallback{
        void onPlayerReady(MusicPlayer player);
    }
    private static List<ServiceReadyCallback> pendingCallbacks;
    /**
     * Starts with an empty playlist, no current track and ALL_LOOP mode; the listeners are
     * attached before anything can play.
     */
    public MusicPlayer(Context context) {
        this.contentResolver = context.getContentResolver();
        musicQuery = new MusicQuery(this.contentResolver);
        playlist = new ArrayList<>();
        this.context = context;
        playMode = PlayMode.ALL_LOOP;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer call onCompletion after an error; since
                // prepared is still false during preparation, such an error does not auto-advance.
                return false;
            }
        });
        currentMusic = null;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setupMediaSession(context.getApplicationContext());
        // Makes this player the media-button target, replacing any player registered before it.
        ActionBroadcastReceiver.setMediaCallback(mediaSessionCallback, this);
    }

    private List<PlayerListener> listeners = new ArrayList<>();

    private void notifyPlayModeChanged(PlayMode playMode) {

        for (PlayerListener listener : listeners) {
            listener.onPlayModeChanged(playMode);
        }
    }

    /**
     * Linear search by id: it returns the position, or -1 if the track is not in the playlist, and
     * 0 for a null track. For example, with three tracks and no current one, skipToNext starts
     * from 0 and plays index 1, and skipToPrevious wraps to index 2.
     */
    private int indexOfMusic(MusicInfo music) {
        if (music != null) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getId() == music.getId()) {
                    return i;
                }
            }
            return -1;
        }
        return 0;
    }

    /**
     * Flags entries whose id equals the current track's and returns the same list; other entries
     * keep their flag, and null stays null.
     */
    private List<MusicInfo> markCurrentInList(List<MusicInfo> list) {
        if (list == null) {
            return null;
        }
        for (MusicInfo item : list) {
            if (currentMusic != null && currentMusic.getId() == item.getId()) {
                item.setSelected(true);
            }
        }
        return list;
    }

    /**
     * With a null track no listener is notified.
     */
    private void notifyMusicSelected(MusicInfo music) {
        if (music != null) {
            music.setSelected(true);
            for (PlayerListener listener : listeners) {
                listener.onMusicChanged(music);
            }
        }
    }
    /**
     * Asks for full focus on the music stream and returns true only if it was granted; playback
     * has already started by the time resume and onPrepared call it.
     */
    private boolean requestAudioFocus(){
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.e(TAG, "requestAudioFocus: " + result);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            return true;
        }
        return false;
    }
    /**
     * Chooses the next track at the end of a track: ONE_LOOP replays the current one, SEQUENCE
     * stops after the last, ALL_LOOP wraps to 0, and ALL_RANDOM picks a different index. For
     * example, with three tracks and the current at index 2, SEQUENCE returns without playing and
     * ALL_LOOP plays index 0; a current track not in the list gives index 0.
     */
    private void autoPlayNext() {
        if (playlist == null || playlist.size() < 1) {
            return;
        }
        boolean result = false;
        switch (playMode) {
            case ONE_LOOP:
                result = play(currentMusic); // replay the current track
                break;
            case SEQUENCE:
            case ALL_LOOP:
                int nextMusicIndex = indexOfMusic(currentMusic);
                if (-1 == nextMusicIndex) {
                    nextMusicIndex = 0;
                } else if (playlist.size() - 1 <= nextMusicIndex) {
                    if (PlayMode.SEQUENCE == playMode) {
                        return;
                    } else {
                        nextMusicIndex = 0;
                    }
                } else {
                    nextMusicIndex += 1;
                }
                result = playAt(nextMusicIndex);
                break;
            case ALL_RANDOM:
                int index = -1;
                do {
                    // The draw is repeated while it equals the current track's position, except
                    // with one track, where a repeat is the only choice. playlist.indexOf compares
                    // with equals, which MusicInfo does not override, unlike indexOfMusic's id
                    // match.
                    index = (int) (Math.random() * playlist.size()) % playlist.size();
                } while (playlist.indexOf(currentMusic) == index && playlist.size() != 1);
                result = playAt(index);
                break;
        }
        // play sets currentMusic even when setDataSource fails, so each retry moves on from the
        // failed track.
        if(!result && retryCount < 5){
            retryCount++;
            autoPlayNext();
        }
        else{
            retryCount = 0;
        }
    }

    private void notifyPlay() {
        for (PlayerListener listener : listeners) {
            listener.onPlay();
        }
    }

    private void notifyPause() {
        for (PlayerListener listener : listeners) {
            listener.onPause();
        }
    }

    private void notifyCompletion() {
        for (PlayerListener listener : listeners) {
            listener.onComplete();
        }
    }


    /**
     * Keeps the caller's list object and leaves currentMusic as it is; if that track is not in the
     * new list, the next skip starts at index 0.
     */
    public void setPlaylist(List<MusicInfo> list) {
        this.playlist = list;
    }

    /**
     * The index must not be negative; an index at or past the end returns false without playing.
     */
    public boolean playAt(int index) {
        if (playlist != null && playlist.size() > index) {
            return play(playlist.get(index));
        }
        return false;
    }

    /**
     * A duplicate, by equals, is rejected with false. The state replay that follows goes to every
     * registered listener, not only the new one.
     */
    public boolean addListener(PlayerListener listener) {
        if (listeners.contains(listener)) {
            return false;
        } else {
            listeners.add(listener);
        }
        notifyMusicSelected(currentMusic);
        notifyPlayModeChanged(this.playMode);
        if (mediaPlayer.isPlaying()) {
            notifyPlay();
        } else {
            notifyPause();
        }
        return true;
    }

    /**
     * Returns false if the listener was not registered.
     */
    public boolean removeListener(PlayerListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Only starts async preparation; audio begins in onPrepared. true means preparation started. A
     * setDataSource failure skips to the track after it, until every track has failed in a row.
     */
    public boolean play(MusicInfo music) {
        boolean result = false;
        if (music != null) {
            try {
                // Cleared first, so onCompletion cannot auto-advance until the new track reports
                // prepared.
                prepared = false;
                // reset returns a used MediaPlayer to the idle state, which setDataSource
                // requires.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(music.getUrl());
                currentMusic = music;
                mediaPlayer.prepareAsync();
                failedInRow = 0;
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                // The skip goes on from this track, not from the one before it.
                currentMusic = music;
                // For example, with three unreadable tracks the first failure gives 1 < 3 and
                // skips, the second gives 2 < 3 and skips, and the third gives 3, so it resets the
                // count and stops. skipToNext calls play again, so each skip recurses.
                if (++failedInRow < playlist.size()) {
                    skipToNext();
                } else {
                    failedInRow = 0;
                }
            }
        }
        return result;
    }

    /**
     * With no current track it plays the first playlist entry; while already playing it only
     * notifies listeners; otherwise it restarts the paused player and returns false if start
     * throws.
     */
    public boolean resume() {
        if (currentMusic == null) {
            if (playlist != null && playlist.size() > 0) {
                currentMusic = playlist.get(0);
                // Playback starts in onPrepared, once the track is prepared.
                return play(currentMusic);
            } else {
                return false;
            }
        }
        boolean result = false;
        if (mediaPlayer.isPlaying()) {
            result = true;
            notifyPlay();
        } else {
            try {
                mediaPlayer.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            notifyPlay();
            requestAudioFocus();
            result = true;
        }
        return result;
    }

    /**
     * Listeners are notified even when nothing was playing; the result is false only if pause
     * throws.
     */
    public boolean pause() {
        boolean result = true;
        if (!mediaPlayer.isPlaying()) {
            notifyPause();
        } else{
            try {
                mediaPlayer.pause();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            notifyPause();
        }
        return result;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * ONE_LOOP and SEQUENCE skip like ALL_LOOP here and wrap from the last track to 0; for
     * example, with three tracks and the current at 2, index 0 plays. ALL_RANDOM may pick the
     * current track again.
     */
    public boolean skipToNext() {
        boolean result = false;
        switch (playMode) {
            case ONE_LOOP:
            case SEQUENCE:
            case ALL_LOOP:
                int nextMusicIndex = indexOfMusic(currentMusic);
                if (-1 == nextMusicIndex) {
                    nextMusicIndex = 0;
                } else if (playlist.size() - 1 > nextMusicIndex) {
                    nextMusicIndex += 1;
                } else {
                    nextMusicIndex = 0;
                }
                result = playAt(nextMusicIndex);
                break;
            case ALL_RANDOM:
                float randomFraction = (float) Math.random();
                if (playlist != null && playlist.size() > 0) {
                    result = playAt((int) (playlist.size() * randomFraction));
                }
                break;
        }
        return result;
    }

    /**
     * Steps back one index and wraps from 0 to the last track; a track not in the list gives index
     * 0.
     */
    public boolean skipToPrevious() {
        boolean result = false;
        switch (playMode) {
            case ONE_LOOP:
            case SEQUENCE:
            case ALL_LOOP:
                int previousMusicIndex = indexOfMusic(currentMusic);
                if (-1 != previousMusicIndex) {
                    if (previousMusicIndex == 0) {
                        previousMusicIndex = playlist.size() - 1;
                    } else {
                        previousMusicIndex = previousMusicIndex - 1;
                    }
                } else {
                    previousMusicIndex = 0;
                }
                result = playAt(previousMusicIndex);
                break;
            case ALL_RANDOM:
                float randomFraction = (float) Math.random();
                if (playlist != null && playlist.size() > 0) {
                    result = playAt((int) (playlist.size() * randomFraction));
                }
                break;
        }
        return result;
    }

    /**
     * MusicQuery caches its first result, so every call returns the same list objects with the
     * current track flagged.
     */
    public List<MusicInfo> getLocalMusic(){
        List<MusicInfo> list = this.musicQuery.getAllMusic();
        return markCurrentInList(list);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Focus is given up at every completion, before the player check; onPrepared asks for it
        // again when the next track starts.
        audioManager.abandonAudioFocus(audioFocusListener);
        if (this.mediaPlayer.equals(mediaPlayer)) {
            notifyCompletion();
            // NONE stops after the track, and prepared keeps error completions from advancing.
            if(prepared && PlayMode.NONE != this.playMode){
                autoPlayNext();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (this.mediaPlayer.equals(mediaPlayer)) {
            // Listeners learn the new track before they get onPlay.
            notifyMusicSelected(currentMusic);
            try{
                this.mediaPlayer.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            prepared = true;
            notifyPlay();
            requestAudioFocus();
        }
    }




}
