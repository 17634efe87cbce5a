/*
 * Checks FileSorter.sortFileItems on a mixed list: it puts folders before files, sorts names by
 * collation rather than by code point, keeps duplicate names and empties the input list.
 */
package com.jieli.bluetooth;

import static com.jieli.bluetooth.FileTreeManagerTest.entry;
import static com.jieli.bluetooth.FileTreeManagerTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSorterTest {

    @Test
    public void foldersFirstThenFilesEachInCollatedOrderTakingEveryEntry() {
        List<FileEntry> in = new ArrayList<>(Arrays.asList(new FileEntry(entry(false, 1, "b.mp3")),
                new FileEntry(entry(true, 2, "Zed")), new FileEntry(entry(false, 3, "A.mp3")),
                new FileEntry(entry(true, 4, "alpha")), new FileEntry(entry(false, 5, "b.mp3"))));
        List<FileEntry> out = FileSorter.sortFileItems(in);
        // case does not come first as in code-point order ("Zed" < "alpha")
        assertEquals("alpha,Zed,A.mp3,b.mp3,b.mp3", names(out));
        // Of the two b.mp3 entries, number 1 (listed first in the input) stays ahead of number 5.
        assertEquals(1, out.get(3).fileNumber);
        // The entries are moved out of the list passed in, which is left empty.
        assertTrue(in.isEmpty());
    }
}
