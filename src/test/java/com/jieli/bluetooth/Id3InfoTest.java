/*
 * Checks that Id3Info's album art parser takes the picture bytes from an APIC frame in ID3v2.3 and
 * v2.4 tags, and clears them when a tag has none. The tags are built here byte by byte: tag() lays
 * out the header and frames, syncsafe() encodes the 7-bit sizes, and bytes() joins a Latin-1
 * prefix to raw trailing bytes to form a frame body.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Id3InfoTest {
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};

    /** An ID3v2 tag of the given version holding the given frames (id, body pairs), with padding after them. */
    private static byte[] tag(int version, Object... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] data = (byte[]) frames[i + 1];
            int n = data.length;
            body.writeBytes(((String) frames[i]).getBytes(StandardCharsets.ISO_8859_1));
            // Frame sizes are syncsafe only in v2.4, while v2.3 uses plain big-endian. For the
            // 300-byte picture below the two encodings differ.
            body.writeBytes(version == 4 ? syncsafe(n) : new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
            // Two zero flag bytes complete the 10-byte frame header.
            body.writeBytes(new byte[]{0, 0});
            body.writeBytes(data);
        }
        // Sixteen zero bytes of padding follow the frames, so the frame walk meets zero bytes
        // before the tag's declared end.
        body.writeBytes(new byte[16]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Version byte, revision 0 and flags 0. The syncsafe size written next counts the body
        // only, not this 10-byte header.
        out.writeBytes(new byte[]{'I', 'D', '3', (byte) version, 0, 0});
        out.writeBytes(syncsafe(body.size()));
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] syncsafe(int n) {
        // Each byte keeps 7 bits, high byte first. For example 300 becomes 0, 0, 2, 44, since 300
        // >> 7 is 2 and 300 & 0x7f is 44.
        return new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    private static byte[] bytes(String latin1, byte[] tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(latin1.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(tail);
        return out.toByteArray();
    }

    @Test
    public void albumArtIsTheApicPictureOrNullWithoutOne() {
        byte[] title = bytes("\0Song", new byte[0]);
        Id3Info info = new Id3Info("song.mp3", 3, tag(3, "TIT2", title,
                "APIC", bytes("\0image/png\0\3cover\0", PICTURE)));
        info.albumArt.parse(info.data);
        assertArrayEquals(PICTURE, info.albumArt.data);

        // v2.4 (syncsafe sizes, here past 127) with a UTF-16 description ending in two zero bytes
        byte[] big = new byte[300];
        // A nonzero last byte shows that the picture is read to its very end and not cut short.
        big[299] = 7;
        info.albumArt.parse(tag(4, "TIT2", title, "APIC", bytes("\1image/png\0\3\377\376c\0\0\0", big)));
        assertArrayEquals(big, info.albumArt.data);

        // A tag holding only a title clears the art left on the same object by the previous parse.
        info.albumArt.parse(tag(3, "TIT2", title));
        assertNull(info.albumArt.data);
    }
}
