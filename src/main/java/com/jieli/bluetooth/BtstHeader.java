/*
 * Encodes and decodes a fixed 13-byte frame made of the four magic bytes, a big-endian type, a
 * big-endian value and one flag byte. parse returns null for any other length or magic, and
 * toBytes writes the same layout.
 */
package com.jieli.bluetooth;

final class BtstHeader {

    private static final int BTST_HEADER_SIZE = 13;
    private static final byte[] BTST_HEADER_MAGIC = {'B', 'T', 'S', 'T'};

    int type = 0;
    int value = 0;
    byte flag = 0;

    public static BtstHeader parse(byte[] buffer) {
        // The length must be exactly 13; a longer buffer is rejected rather than truncated.
        if (buffer == null || buffer.length != BTST_HEADER_SIZE) {
            return null;
        }

        if (buffer[0] != BTST_HEADER_MAGIC[0] || buffer[1] != BTST_HEADER_MAGIC[1] || buffer[2] != BTST_HEADER_MAGIC[2]
                || buffer[3] != BTST_HEADER_MAGIC[3]) {
            return null;
        }

        BtstHeader header = new BtstHeader();

        // Masking bytes 5 to 7 stops sign extension from leaking into higher bits, so bytes 00 00
        // 01 02 give 258.
        header.type = (buffer[4] << 24) | ((buffer[5] << 16) & 0x00FF0000) | ((buffer[6] << 8) & 0x0000FF00)
                | ((buffer[7]) & 0x000000FF);

        header.value = (buffer[8] << 24) | ((buffer[9] << 16) & 0x00FF0000) | ((buffer[10] << 8) & 0x0000FF00)
                | ((buffer[11]) & 0x000000FF);

        header.flag = buffer[12];

        return header;
    }

    public byte[] toBytes() {
        byte[] buffer = new byte[BTST_HEADER_SIZE];

        buffer[0] = BTST_HEADER_MAGIC[0];
        buffer[1] = BTST_HEADER_MAGIC[1];
        buffer[2] = BTST_HEADER_MAGIC[2];
        buffer[3] = BTST_HEADER_MAGIC[3];

        // Each shift followed by the byte cast keeps one octet, most significant first, so parse
        // reads back the same value.
        buffer[4] = (byte) (type >> 24);
        buffer[5] = (byte) (type >> 16);
        buffer[6] = (byte) (type >> 8);
        buffer[7] = (byte) (type >> 0);

        buffer[8] = (byte) (value >> 24);
        buffer[9] = (byte) (value >> 16);
        buffer[10] = (byte) (value >> 8);
        buffer[11] = (byte) (value >> 0);

        buffer[12] = (byte) (flag >> 0);

        return buffer;
    }
}
