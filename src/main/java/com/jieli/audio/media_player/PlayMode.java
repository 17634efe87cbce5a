/*
 * Play orders that MusicPlayer follows; NONE stops auto-advance after a track.
 */
package com.jieli.audio.media_player;

public enum PlayMode {
    NONE(0),
    ONE_LOOP(1),
    ALL_LOOP(2),
    ALL_RANDOM(3),
    SEQUENCE(4);

    int code;
    PlayMode(int code) {
        this.code = code;
    }
}
