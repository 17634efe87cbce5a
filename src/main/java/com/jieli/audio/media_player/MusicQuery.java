/*
 * Reads audio entries from the external media store into MusicInfo lists, filtering by a title
 * substring and keeping only entries flagged as music and at least 10 s long. getAllMusic runs one
 * unfiltered search and caches it for the lifetime of the object, so it never sees entries added
 * later; searchMusic queries the store on every call. Rows are ordered by _ID.
 */
package com.jieli.audio.media_player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MusicQuery{
    private ContentResolver resolver;
    /**
     * Null until the first getAllMusic call; an empty result is cached as well, because
     * searchMusic never returns null.
     */
    private List<MusicInfo> cachedList;

    private static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Columns are read by name through getColumnIndex, so their order here does not matter;
     * IS_MUSIC serves only the filter.
     */
    private static String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_MUSIC
    };

    public MusicQuery(ContentResolver resolver){
        this.resolver = resolver;
    }
    public List<MusicInfo> getAllMusic() {
        if (cachedList == null) {
             cachedList = searchMusic("");
        }
        return cachedList;
    }

    public List<MusicInfo> searchMusic(String title) {
        String titleFilter = title;
        // A null title is treated as the empty filter.
        if (titleFilter == null) {
            titleFilter = "";
        }
        List<MusicInfo> list = new ArrayList<>();
        if (list.size() == 0) {
            list = new ArrayList<>();
            // The filter is wrapped in % wildcards and passed as a bound argument, so "love"
            // matches any title containing it; % and _ inside the filter still act as LIKE
            // wildcards.
            Cursor cursor = resolver.query(audioUri, projection, MediaStore.Audio.Media.TITLE + " like ?",
                    new String[]{"%" + titleFilter + "%"},
                    MediaStore.Audio.Media._ID + " COLLATE LOCALIZED ");
            // A null cursor or an empty result gives an empty list, and the cursor is closed on
            // both paths.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // coverUrl is always null and category always 0 for entries built here.
                    MusicInfo music = new MusicInfo(
                            cursor.getLong(cursor
                                    .getColumnIndex(MediaStore.Audio.Media._ID)),
                            cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.DURATION)),
                            cursor.getLong(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.SIZE)),
                            cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.DATA)),
                            null,
                            0
                    );
                    // keep only music entries of at least 10 seconds
                    if ((cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Audio.Media.IS_MUSIC))!=0)
                            && (music.getDuration() >= 10000)){
                        list.add(music);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }
}
