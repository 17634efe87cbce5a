/*
 * Checks FileTreeManager, which keeps the speaker's file tree in the database remote_filenames.db.
 * list() feeds a folder's entries in two batches and then commits, as a listing does. Relisting
 * matches entries by name, so matched entries keep their ids and subtrees while gone entries are
 * pruned. buildPathBytes walks from the root, and a fresh database can be cleared.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jieli.stubs.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileTreeManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FileTreeManager tree = HostApplication.keep(new FileTreeManager(context));

    /** An entry as the speaker lists it: 0 folder / 1 file, name code 0 (UTF-16LE), number, name. */
    static byte[] entry(boolean folder, int number, String name) {
        // Byte 0 is 0 for a folder and 1 for a file, and byte 5 holds the number, so only one-byte
        // numbers fit. The name follows in UTF-16LE.
        return bytes(new byte[]{(byte) (folder ? 0 : 1), 0, 0, 0, 0, (byte) number}, name.getBytes(StandardCharsets.UTF_16LE));
    }

    static byte[] bytes(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static String names(List<FileEntry> entries) {
        List<String> names = new ArrayList<>();
        for (FileEntry e : entries) {
            names.add(e.showName);
        }
        return String.join(",", names);
    }

    /** Lists a folder as BluetoothControl does: one addChildren per packet, then the commit. */
    private void list(int folder, byte[]... entries) {
        List<FileEntry> batch = new ArrayList<>();
        for (byte[] e : entries) {
            batch.add(new FileEntry(e));
        }
        // The first entry goes in as its own batch and the rest as a second one, so at least one
        // entry is needed.
        tree.addChildren(folder, batch.subList(0, 1));
        tree.addChildren(folder, batch.subList(1, batch.size()));
        tree.commitNodes(folder);
    }

    private int id(int folder, String name) {
        for (FileEntry e : tree.getChildNodes(folder)) {
            if (e.showName.equals(name)) {
                // Returns the fileId of the child shown under that name, or fails the test if none
                // matches.
                return e.fileId;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void relistedFolderKeepsMatchedEntriesAndPrunesTheGoneWithTheirSubtrees() {
        list(0, entry(false, 2, "b.mp3"), entry(true, 1, "Pop"), entry(true, 3, "Music"));
        assertEquals("Music,Pop,b.mp3", names(tree.getChildNodes(0)));
        int music = id(0, "Music");
        int pop = id(0, "Pop");
        list(music, entry(false, 4, "x.mp3"), entry(false, 5, "w.mp3"));
        list(pop, entry(false, 6, "y.mp3"), entry(false, 7, "z.mp3"));
        int y = id(pop, "y.mp3");

        // Pop is gone, Music has another number, Jazz is new
        list(0, entry(true, 9, "Music"), entry(false, 2, "b.mp3"), entry(true, 10, "Jazz"));
        assertEquals("Jazz,Music,b.mp3", names(tree.getChildNodes(0)));
        // Music is matched by name, so it keeps its old id and its children while its number
        // changes to 9.
        assertEquals(music, id(0, "Music"));
        assertEquals(9, tree.findNode(music).fileNumber);
        assertEquals("w.mp3,x.mp3", names(tree.getChildNodes(music)));
        assertNull(tree.findNode(pop));
        // Pop is pruned together with its whole subtree, so its child y.mp3 is gone too.
        assertNull(tree.findNode(y));

        // listed once more (a refresh): Jazz, new the time before, is gone again
        list(0, entry(true, 9, "Music"), entry(false, 2, "b.mp3"));
        assertEquals("Music,b.mp3", names(tree.getChildNodes(0)));
        // the tree is the SQLite table's: a new manager reads it back (in the table's order)
        assertEquals("w.mp3,x.mp3", names(FileSorter.sortFileItems(HostApplication.keep(new FileTreeManager(context)).getChildNodes(music))));
    }

    @Test
    public void pathBytesRunFromTheRootWithEachNamesCodeAndRawName() {
        list(0, entry(true, 1, "Music"), entry(false, 2, "a.mp3"));
        int music = id(0, "Music");
        // A raw entry with name code 1: file, number 3, and a single-byte name.
        byte[] gbk = {1, 1, 0, 0, 0, 3, 'x', '.', 'm', 'p', '3'};
        list(music, entry(false, 4, "w.mp3"), gbk);
        byte[] slash = "/".getBytes(StandardCharsets.UTF_16LE);
        byte[] root = bytes(new byte[]{0}, "ROOT".getBytes(StandardCharsets.UTF_16LE));

        assertArrayEquals(root, tree.buildPathBytes(0));
        // Each level adds a UTF-16LE slash, the entry's name-code byte and its name bytes as
        // stored, so the code-1 name stays single-byte.
        assertArrayEquals(bytes(root, slash, new byte[]{0}, "Music".getBytes(StandardCharsets.UTF_16LE), slash, new byte[]{1}, "x.mp3".getBytes(StandardCharsets.US_ASCII)),
                tree.buildPathBytes(id(music, "x.mp3")));
        // An id with no entry yields an empty array.
        assertEquals(0, tree.buildPathBytes(12345).length);

        // over 500 bytes: the middle of a name the speaker cut short ("...", NUL) goes, down to about 500
        list(music, entry(true, 8, "A".repeat(250) + "...\0"));
        // Untrimmed, the path would be 9 (root) + 2 + 1 + 10 (Music) + 2 + 1 + 508 = 533 bytes.
        // Keeping 234 A's makes the name 476 bytes and the path 501.
        assertArrayEquals(bytes(root, slash, new byte[]{0}, "Music".getBytes(StandardCharsets.UTF_16LE), slash, new byte[]{0},
                ("A".repeat(234) + "...\0").getBytes(StandardCharsets.UTF_16LE)), tree.buildPathBytes(id(music, "A".repeat(250) + "...\0")));
    }

    @Test
    public void aNewDatabaseCanBeClearedBeforeAnySave() {
        context.deleteDatabase("remote_filenames.db");
        // After deleteDatabase, clearing a freshly created database returns 0.
        assertEquals(0, new RemoteFileDatabase(context).clearFileItems());
    }
}
