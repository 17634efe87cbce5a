/*
 * Checks which MediaStore rows MusicQuery keeps and how it searches them. Rows are added through
 * HostMediaStore, and the result lists are reduced to titles so they can be compared.
 */
package com.jieli.audio.media_player;

import static org.junit.Assert.assertEquals;

import com.jieli.stubs.HostMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicQueryTest {

    static List<String> titles(List<MusicInfo> list) {
        List<String> titles = new ArrayList<>();
        for (MusicInfo music : list) {
            titles.add(music.getTitle());
        }
        return titles;
    }

    @Test
    public void keepsMusicOfTenSecondsOrMoreAndSearchesTitles() {
        HostMediaStore.install();
        HostMediaStore.addAudio("Song", 10000, true);
        // Short misses the 10000 ms minimum by 1 ms, and Memo is long enough but is added with
        // false as its third argument. Neither is kept.
        HostMediaStore.addAudio("Short", 9999, true);
        HostMediaStore.addAudio("Memo", 60000, false);
        HostMediaStore.addAudio("Love Song", 200000, true);
        MusicQuery query = new MusicQuery(RuntimeEnvironment.getApplication().getContentResolver());

        assertEquals(List.of("Song", "Love Song"), titles(query.getAllMusic()));
        // "love" finds "Love Song", so the search ignores case; "Song" is left out because it does
        // not contain the word.
        assertEquals(List.of("Love Song"), titles(query.searchMusic("love")));
    }
}
