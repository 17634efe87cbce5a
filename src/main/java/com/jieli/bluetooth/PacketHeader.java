/*
 * Serializes a fixed 31-byte packet header plus an optional payload, and parses it back.
 * Multi-byte fields are big-endian: bytes 0-3 hold the magic, 4-7 length, 8-11 timestamp, 12 type,
 * 13 subtype, 14 headerSize, 15 mode, 16-19 token, 20-23 size, 24-25 count and 26-30 five extra
 * bytes, followed by the payload.
 */
package com.jieli.bluetooth;

/**
 *  Packet header format of the procotol
 */
public final class PacketHeader {

	/**
	 * Fields for bytes 15 to 30. toBytes copies exactly five bytes from data, so data must keep at
	 * least that length.
	 */
	public final class HeaderExtra {
		byte mode ;
		int token ;
		int size ;
		short count ;
		byte[] data; // reserved ;

		public HeaderExtra() {
			this.mode = 0;
			this.token = 0;
			this.size = 0;
			this.count = 0;
			this.data = new byte[5];
		}
	}

	final int magic;	
	int length;		// total length of this packet (option)
	int timestamp;	// timestamp of this packet (option)
	int sequence;	// sequence number
	byte type;		// packet type
	byte subtype;	// packet sub type or response code
	byte headerSize; // header size
	HeaderExtra extra;		// packet extra data(option)
	byte[] payload;		// packet payload data(option)

	/**
	 * default constructor
	 */
	public PacketHeader() {
		this.magic = 0x4a4c4254;// "JLBT"
		this.length = 0;
		this.timestamp = 0;
		this.sequence = 0;
		this.type = 0;
		this.subtype = 0;
		this.headerSize = 16;
		this.extra = new HeaderExtra();
	}

	/**
	 * build header object from byte array
	 */
	public static PacketHeader fromBytes(byte[] data) {
		PacketHeader header = null;

		// Short input or a wrong magic yields null, not an exception; a null array still throws.
		if (data.length < 31 ||
			data[0] != 0x4a || data[1] != 0x4c || data[2] != 0x42 || data[3] != 0x54) {
			return header;
		}

		header = new PacketHeader();

		// The top byte needs no mask because shifting by 24 pushes its sign bits out. Lower bytes
		// are masked so a negative byte cannot fill the higher bits with ones. For example, 00 00
		// 01 80 gives 0x180 = 384, whereas an unmasked 0x80 would turn the result into 0xFFFFFF80.
		header.length = (data[4] << 24) | ((data[5] << 16) & 0x00ff0000) | ((data[6] << 8) & 0x0000ff00) | (data[7] & 0x000000ff) ;
		header.timestamp = (data[8] << 24) | ((data[9] << 16) & 0x00ff0000) | ((data[10] << 8) & 0x0000ff00) | (data[11] & 0x000000ff) ;
		header.sequence = data[11] & 0x000000ff;
		header.type = data[12];
		header.subtype = data[13];
		header.headerSize = data[14];

		header.extra.mode = data[15];
		header.extra.token = (data[16] << 24) | ((data[17] << 16) & 0x00ff0000) | ((data[18] << 8) & 0x0000ff00) | (data[19] & 0x000000ff);
		header.extra.size = (data[20] << 24) | ((data[21] << 16) & 0x00ff0000) | ((data[22] << 8) & 0x0000ff00) | (data[23] & 0x000000ff);
		// The cast keeps 16 bits, so a count is negative when byte 24 has its top bit set.
		header.extra.count = (short) ((data[24] << 8) & 0x0000ff00 | (data[25] & 0x000000ff));
		header.extra.data[0] = data[26];
		header.extra.data[1] = data[27];
		header.extra.data[2] = data[28];
		header.extra.data[3] = data[29];
		header.extra.data[4] = data[30];

		// Exactly 31 bytes leaves payload null rather than an empty array.
		if (data.length == 31) {
			header.payload = null;
		} else {
			header.payload = new byte[data.length - 31];

			System.arraycopy(data, 31, header.payload, 0, data.length - 31);
		}

		return header;
	}

	/**
	 * convert current packet header into byte array format
	 */
	public byte[] toBytes() {
		byte[] data;

		// An empty payload is treated like null, giving a bare 31-byte header.
		if (this.payload != null && this.payload.length > 0) {
			data = new byte[31 + this.payload.length];
		} else {
			data = new byte[31];
		}

		data[0] = (byte) 0x4a;
		data[1] = (byte) 0x4c;
		data[2] = (byte) 0x42;
		data[3] = (byte) 0x54;

		// Each shift and byte cast keeps 8 bits, most significant first, mirroring fromBytes.
		data[4] = (byte) (this.length >> 24);
		data[5] = (byte) (this.length >> 16);
		data[6] = (byte) (this.length >> 8);
		data[7] = (byte) (this.length >> 0);

		data[8] = (byte) (this.timestamp >> 24);
		data[9] = (byte) (this.timestamp >> 16);
		data[10] = (byte) (this.timestamp >> 8);
		data[11] = (byte) (this.timestamp >> 0);

		data[12] = (byte)(this.type >> 0);
		data[13] = (byte)(this.subtype >> 0);
		data[14] = (byte)(this.headerSize >> 0);

		data[15] = (byte)(this.extra.mode >> 0);
		data[16] = (byte)(this.extra.token >> 24);
		data[17] = (byte)(this.extra.token >> 16);
		data[18] = (byte)(this.extra.token >> 8);
		data[19] = (byte)(this.extra.token >> 0);

		data[20] = (byte)(this.extra.size >> 24);
		data[21] = (byte)(this.extra.size >> 16);
		data[22] = (byte)(this.extra.size >> 8);
		data[23] = (byte)(this.extra.size >> 0);

		data[24] = (byte)(this.extra.count >> 8);
		data[25] = (byte)(this.extra.count >> 0);

		data[26] = this.extra.data[0];
		data[27] = this.extra.data[1];
		data[28] = this.extra.data[2];
		data[29] = this.extra.data[3];
		data[30] = this.extra.data[4];

		if (this.payload != null && this.payload.length > 0) {
			System.arraycopy(this.payload, 0, data, 31, this.payload.length);
		}

		return data;
	}
}
