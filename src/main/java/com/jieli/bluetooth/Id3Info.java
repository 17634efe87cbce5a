/*
 * Holds the name, index and raw ID3 tag bytes of one device file, and decodes them on demand.
 * parse walks the tag header and frames and returns each frame body under its four-character id.
 * The inner AlbumArt runs that same walk and cuts the picture bytes out of the APIC body. Parsing
 * never writes to Id3Info's own fields; only AlbumArt.data changes, and it is cleared at the start
 * of each AlbumArt.parse.
 */
package com.jieli.bluetooth;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ID3 tag of one file on the device, kept under the file's name and index. data holds the
 * tag bytes as the device sent them, or null while they are still outstanding.
 */
public class Id3Info {
	/**
	 * ISO-8859-1 maps each byte to one char, so any four bytes give a four-char frame id key.
	 */
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	public String fileName;
	public int fileId;
	public byte[] data;
	public final AlbumArt albumArt = new AlbumArt();

	public Id3Info(String fileName, int fileId, byte[] data) {
		this.fileName = fileName;
		this.fileId = fileId;
		this.data = data;
	}

	/**
	 * Walks an ID3v2.3 or v2.4 tag and returns the body of each frame by its id, the first one
	 * when an id repeats. The walk stops at the padding, at the end of the tag or of the bytes,
	 * and before a frame that runs past either. Bytes that are not such a tag give no frames.
	 */
	public Map<String, byte[]> parse(byte[] tag) {
		Map<String, byte[]> frames = new LinkedHashMap<String, byte[]>();
		if (tag == null || tag.length < 10 || tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3'
				|| (tag[3] != 3 && tag[3] != 4)) {
			return frames;
		}
		boolean v24 = tag[3] == 4;
		// The size in the header counts what follows the 10 header bytes.
		int end = Math.min(10 + syncsafe(tag, 6), tag.length);
		int pos = 10;
		if ((tag[5] & 0x40) != 0 && pos + 4 <= end) {
			// Extended header: its size counts itself in v2.4, but not its size field in v2.3.
			pos += v24 ? syncsafe(tag, pos) : 4 + bigEndian(tag, pos);
		}
		// A zero byte where a frame id should start marks the padding. The pos >= 10 check ends
		// the walk when a negative v2.3 extended-header size has moved pos backwards.
		while (pos >= 10 && pos + 10 <= end && tag[pos] != 0) {
			String id = new String(tag, pos, 4, LATIN1);
			int size = v24 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
			// The frame header is 10 bytes, and the body must fit in end - pos - 10. With end 100
			// and pos 80, a size of 10 fits and moves pos to 100, which ends the loop, while a
			// size of 11 breaks.
			if (size < 0 || size > end - pos - 10) {
				break;
			}
			if (!frames.containsKey(id)) {
				frames.put(id, Arrays.copyOfRange(tag, pos + 10, pos + 10 + size));
			}
			pos += 10 + size;
		}
		return frames;
	}

	/**
	 * Each byte adds 7 bits with its high bit dropped, giving at most 28 bits. For example, bytes
	 * 00 00 02 01 give 2 << 7 | 1 = 257.
	 */
	private static int syncsafe(byte[] b, int off) {
		return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14)
				| ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
	}

	/**
	 * Plain 32-bit value; a first byte of 0x80 or more gives a negative number, which the frame
	 * size check rejects.
	 */
	private static int bigEndian(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
				| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	/**
	 * The picture of the tag's APIC frame. data holds the picture bytes (for example a JPEG or
	 * PNG file), or null when the tag has none.
	 */
	public class AlbumArt {
		public byte[] data;

		/**
		 * Keeps the picture of the first APIC frame of the tag. The frame body is: text encoding,
		 * MIME type ending in a zero byte, picture type, description ending in a zero byte (two
		 * zero bytes for the UTF-16 encodings 1 and 2), then the picture.
		 */
		public void parse(byte[] tag) {
			// Cleared first, so a tag without an APIC frame, or with an empty picture, leaves null
			// rather than an older picture.
			data = null;
			byte[] body = Id3Info.this.parse(tag).get("APIC");
			if (body == null || body.length < 1) {
				return;
			}
			boolean utf16 = body[0] == 1 || body[0] == 2;
			int pos = 1;
			while (pos < body.length && body[pos] != 0) {
				pos++;
			}
			// Skip the MIME type's zero byte and the picture type.
			pos += 2;
			if (utf16) {
				while (pos + 1 < body.length && (body[pos] != 0 || body[pos + 1] != 0)) {
					pos += 2;
				}
				pos += 2;
			} else {
				while (pos < body.length && body[pos] != 0) {
					pos++;
				}
				pos += 1;
			}
			// Example body: 00, 'image/png', 00, 03, 00, then the picture. The MIME scan stops at
			// index 10, the +2 lands on the description's zero at 12, and the picture is copied
			// from 13. If pos has run past the body, data stays null.
			if (pos < body.length) {
				data = Arrays.copyOfRange(body, pos, body.length);
			}
		}
	}
}
