/*
 * Events MusicPlayer sends to registered listeners; every method has an empty default, so
 * subclasses override only what they need.
 */
package com.jieli.audio.media_player;

public abstract class PlayerListener {
    public void onPlay(){

    }

    public void onPlayModeChanged(PlayMode mode) {

    }

    public void onMusicChanged(MusicInfo music) {

    }

    public void onPause() {

    }

    public void onComplete() {

    }

}
