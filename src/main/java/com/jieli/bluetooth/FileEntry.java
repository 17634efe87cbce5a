/*
 * Parses a byte record that describes one file or folder on a device. Byte 0 equal to zero marks a
 * folder, and byte 1 picks the name charset (0 for UTF-16LE, otherwise GBK). Bytes 2–5 hold a
 * big-endian file number, and the rest is the name, optionally followed by a four-byte long-name
 * trailer. fileId, parentId, subItemsCrc and isJustVisit are not read from the bytes; callers set
 * them.
 */
package com.jieli.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FileEntry implements Cloneable {
    public int fileId;
    public int parentId = -1;
    public short subItemsCrc = 0;
    public boolean isJustVisit = false;
    public byte[] rawData;
    public boolean folder;
    public byte nameCode;
    public int fileNumber;
    public boolean isLongName;
    public String showName;
    public short longNameCrc;

    public FileEntry(byte[] fileData) {
        // Records of 7 bytes or fewer, or null, yield an entry with null rawData and showName.
        if (fileData != null && fileData.length > 7) {
            rawData = fileData.clone();
            boolean isFolderEntry = false;
            if (rawData[0] == 0) {
                isFolderEntry = true;
            }
            folder = isFolderEntry;
            nameCode = rawData[1];
            // Masks undo sign extension of each byte; for example, bytes 00 00 01 2C give 300.
            fileNumber = ((rawData[2] << 24) & 0xFF000000) | ((rawData[3] << 16) & 0x00FF0000) | ((rawData[4] << 8) & 0x0000FF00) | (rawData[5] & 0xFF);
            try {
                // A long name needs more than 100 bytes and zeros in the fourth- and third-last
                // bytes; then the last four bytes are a trailer rather than name text.
                if (fileData.length <= 100 || rawData[rawData.length - 4] != 0 || rawData[rawData.length - 3] != 0) {
                    isLongName = false;
                    showName = new String(rawData, 6, rawData.length - 6, this.nameCode == 0 ? "UTF-16LE" : "GBK");
                    return;
                }
                isLongName = true;
                String charsetName = this.nameCode == 0 ? "UTF-16LE" : "GBK";
                showName = new String(rawData, 6, (rawData.length - 6) - 4, charsetName);
                // The long-name CRC is the last two bytes read big-endian.
                longNameCrc = (short) ((rawData[rawData.length - 2] << 8) & 0xFF00 | (rawData[rawData.length - 1] & 0xFF));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        } else {
            rawData = null;
            folder = false;
            nameCode = 0;
            fileNumber = 0;
            isLongName = false;
            showName = null;
        }
    }

    public static FileEntry createRoot() {
        // Folder byte 0 and nameCode 0 select UTF-16LE; at 14 bytes the record is too short to be
        // a long name.
        return new FileEntry(new byte[]{0, 0, 0, 0, 0, 0, 82, 0, 79, 0, 79, 0, 84, 0});
    }

    public static FileEntry fromBytes(byte[] data) {
        // Returns null for 7 bytes or fewer instead of an empty entry.
        return data.length > 7 ? new FileEntry(data) : null;
    }

    /**
     * Works on copies with the file number bytes 2–5 zeroed, so two records differing only in
     * number count as the same entry. Records of different length, or of 7 bytes or fewer, never
     * match.
     */
    public static boolean isSameEntry(byte[] data1, byte[] data2) {
        boolean isSame = false;
        if (data1 != null && data2 != null && data1.length > 7 && data1.length == data2.length) {
            byte[] tmpData1 = data1.clone();
            byte[] tmpData2 = data2.clone();
            tmpData2[2] = 0;
            tmpData2[3] = 0;
            tmpData2[4] = 0;
            tmpData2[5] = 0;
            tmpData1[2] = 0;
            tmpData1[3] = 0;
            tmpData1[4] = 0;
            tmpData1[5] = 0;
            if (Arrays.equals(tmpData1, tmpData2)) {
                isSame = true;
            }
        }
        return isSame;
    }

    public boolean isFolder() {
        return folder;
    }

    @Override
    public String toString() {
        return "{mId=" + fileId + ",mIsJustVisit=" + isJustVisit + ",mParentId=" + parentId + ",mFileNumber=" + fileNumber + ",mNameCode=" + nameCode + ",mShowName=" + showName + ",mIsLongName=" + isLongName + ",mSubItemsCrc=" + subItemsCrc + '}';
    }
}
