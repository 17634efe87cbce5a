/*
 * Holds one audio track's metadata as MusicQuery reads it from the media store, plus a flag that
 * MusicPlayer sets for the current track. The nine-argument constructor fills every field except
 * selected and collect; only selected has a setter, and toString prints all fields except
 * category.
 */
package com.jieli.audio.media_player;

public class MusicInfo {
    private long id;
    private String title;
    private String album;
    /**
     * In milliseconds, as the media store reports it; MusicQuery drops entries shorter than 10000.
     */
    private int duration;
    private long size;
    private String artist;
    /**
     * The file path from the DATA column; MusicPlayer passes it unchanged to setDataSource.
     */
    private String url;
    private String coverUrl;
    /**
     * Only ever set to true in this code, when the track becomes current or matches the current
     * track's id.
     */
    private boolean selected;
    private boolean collect;
    private int category;

    public MusicInfo() {
    }

    public MusicInfo(long id, String title, String album, int duration,
                     long size, String artist, String url, String coverUrl, int category) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.artist = artist;
        this.url = url;
        this.coverUrl = coverUrl;
        this.category = category;
    }

    /**
     * MusicPlayer matches tracks by this id, not by object identity, when it searches the
     * playlist.
     */
    public long getId() {
        return id;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "Music{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", album='" + album + '\'' +
                ", duration=" + duration +
                ", size=" + size +
                ", artist='" + artist + '\'' +
                ", url='" + url + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", selected=" + selected +
                ", collect=" + collect +
                '}';
    }
}
