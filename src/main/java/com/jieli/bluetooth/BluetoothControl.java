/*
 * Tracks the state of a connected Bluetooth audio device and exchanges framed requests and replies
 * with it, on top of the base device control class. Outgoing requests are built by the codec, and
 * the sequence of the last one is kept in `sequence`. onReceived routes each incoming buffer: a
 * reply whose header type matches that sequence goes to handleInfoPacket, a parseable status frame
 * goes to handleStatusPacket, and other buffers go to ID3 or folder-listing reassembly depending
 * on the awaitingId3, awaitingListing and pendingCount flags. Parsed DeviceConfig values pass
 * through dispatchPacketResult, which updates the cached mode, playback, music and radio fields
 * and posts numbered messages to the Handler given to setHandler. Connect and disconnect callbacks
 * reset the cached device state.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BluetoothControl extends BluetoothDeviceControl {
    /**
     * Modes reported by the device; getModeName searches this list, so until it arrives every mode
     * maps to "".
     */
    private List<ModeInfo> modeList;
    int pageIndex;
    private List<Map<String, Integer>> stationList;
    /**
     * Tag that onReceived compares against the next reply while expectReply is set; if it is null,
     * any expected reply counts as a failure.
     */
    private String expectedTag;
    /**
     * One-shot flag: onReceived clears it on the next incoming buffer and checks that buffer's
     * tag.
     */
    private boolean expectReply;
    private boolean active;
    private short stationFrequency;
    private byte stationCount;
    /**
     * Result code taken from the reply's extra data: 0, 1, 2 or 0x50. It is sent as arg1 of
     * message 12339.
     */
    private byte lastResult;
    private int resultArg;
    /**
     * When set, receives every non-null incoming buffer as message 0x7777 before any parsing.
     */
    private Handler dataHandler;
    int pageCount;
    /**
     * Cached device fields; -1 means not reported yet, which is the value resetState writes.
     */
    private byte currentMode;
    private byte volume;
    private byte playStatus;
    private byte signalLevel;
    private byte sourceId;
    private byte eqMode;
    private byte musicRepeat;
    private byte storageType;
    /**
     * Last clock read from a packet; it is stored only when a handler is set.
     */
    private ClockSettings deviceClock;

    int retryCount;
    private Context context = null;
    private Handler handler = null;
    private FileTreeManager store = null;
    private BtcFrameAdapter codec = null;
    private int sequence = 0; // 最近发送的数据包序号

    /**
     * Folder whose listing is in progress. handleListPacket rejects every packet while this is
     * null, and handleInfoPacket tells parseAck whether it is set.
     */
    private FileEntry listingFolder = null;
    private boolean awaitingListing = false; // 接收列表返回标记
    private Id3Info currentId3 = null; // 当前id3等信息
    /**
     * Raised by beginListing and lowered by endListing. List packets reach handleListPacket only
     * while this is above zero and awaitingListing is set.
     */
    private int pendingCount = 0;
    private short lastListSequence = -1; // 上个列表包的序号
    private boolean awaitingId3 = false; // 读取id3信息的标记位
    private String id3FileName = null; // 当前正在读取id3的设备名
    private int id3FileId = -1; // 当前正在读取id3的设备序号
    private short lastId3Sequence = -1; // 读取id3信息时的上个序号
    private boolean stopped = false; // 设备是否空闲的标记位。

    private Listener listener = null;
    /**
     * Registered in the constructor and unregistered in finalize. Disconnects are handled through
     * onDisconnected, not through this receiver.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // 断开事件在此不做处理
            }
        }
    };

    /**
     * Registers the receiver right away, so each instance keeps a registration on the given
     * context until finalize runs.
     */
    public BluetoothControl(Context context) {

        super(context);
        this.retryCount = 0;
        this.active = false;
        this.dataHandler = null;
        this.expectReply = false;
        this.pageIndex = 0;
        this.pageCount = 0;

        this.context = context;
        this.store = new FileTreeManager(context);
        this.codec = new BtcFrameAdapter(context);
        // 广播接收 disconnectReceiver
        registerDisconnectReceiver(this.context, disconnectReceiver);
    }

    /**
     * Clears per-connection state so values from a previous device are not reported. -1 is the
     * same "absent" marker that dispatchPacketResult tests for. awaitingListing, awaitingId3,
     * currentId3 and deviceClock are not touched here.
     */
    private void resetState() {

        this.listingFolder = null;
        this.pendingCount = 0;
        this.sequence = 0;
        this.lastListSequence = -1;
        this.lastId3Sequence = -1;
        this.stopped = false;

        this.currentMode = -1;
        this.playStatus = -1;
        this.sourceId = -1;
        this.volume = -1;
        this.signalLevel = -1;

        this.eqMode = -1;
        this.musicRepeat = -1;
        this.storageType = -1;

        // With both lists null, getModeName returns "" until the device sends its mode list again.
        this.stationList = null;
        this.stationFrequency = -1;
        this.radioIndex = -1;
        this.stationCount = -1;

        this.modeList = null;
    }

    private void registerDisconnectReceiver(Context context,
                                            BroadcastReceiver receiver) {

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Applies one parsed packet to the cached state and posts handler messages. Each field is
     * applied only when it is not -1 or null, so a packet that carries only some fields leaves the
     * other fields unchanged.
     */
    private synchronized void dispatchPacketResult(DeviceConfig packet,
                                                   int packetSequence) {

        if (packet == null) {
            return;
        }
        // 这里开始向外派发软件的状态

        if (packet.failed && this.handler != null) {
            // The packet's failure flag is reported as message 12321.
            Message msg = this.handler.obtainMessage(12321);
            this.handler.sendMessage(msg);
        }
        // 重置目录缓存标记
        if (packet.storageChanged || packet.playStatus == 6) {
            // A storage change or play status 6 clears the new-entry flags, sets the store busy
            // through setCacheEnabled, and posts 12310.
            store.clearNewFlags();
            setCacheEnabled(true);
            if (handler != null) {
                Message msg = this.handler.obtainMessage(12310);
                this.handler.sendMessage(msg);
            }
        }
        if (packet.listingUnchanged) {
            // listingUnchanged and listingNotFound both read listingFolder, so they expect a
            // listing to be in progress.
            store.confirmPath(listingFolder.fileId, listingFolder.subItemsCrc);
            if (this.handler != null) {
                Message msg = this.handler.obtainMessage(12306);
                msg.arg1 = 1;
                msg.arg2 = listingFolder.fileId;
                msg.obj = listingFolder.showName;
                this.handler.sendMessage(msg);
            }
        }

        if (packet.listingNotFound) {
            store.clearNewFlags();
            if (this.handler != null) {
                // Same message code as the end of a listing, but arg1 is -1.
                Message msg = this.handler.obtainMessage(12306);
                msg.arg1 = -1;
                msg.arg2 = listingFolder.fileId;
                msg.obj = listingFolder.showName;
                this.handler.sendMessage(msg);
            }
        }
        if (packet.modes != null) {
            // The mode list is replaced as a whole, not merged.
            modeList = packet.modes;
            if (this.handler != null) {
                Message msg = this.handler.obtainMessage(12322);
                msg.obj = modeList;
                this.handler.sendMessage(msg);
            }
        }
        if (packet.mode != -1) {
            byte newMode = packet.mode;
            // The old name is looked up before currentMode is overwritten, so changing is true
            // only when entering music from another mode. For example, radio to music clears the
            // flags and the ID3 info, but music to music does not.
            String modeName = getModeName(currentMode);
            String newName = getModeName(newMode);

            boolean changing = !"music".equals(modeName) && "music".equals(newName);
            if (changing) {
                store.clearNewFlags();
                currentId3 = null;
            }

            currentMode = newMode; // 模式
            // The mode name comes from the device's mode list. An unknown mode yields "", so
            // neither the music nor the radio branch runs.
            if ("music".equals(newName)) {
                // Music fields are applied only when the new mode is music, so for example an
                // eqMode carried in a radio packet is dropped.
                if (packet.eqMode != -1)
                    eqMode = packet.eqMode;
                if (packet.musicRepeat != -1)
                    musicRepeat = packet.musicRepeat;
                if (packet.storageType != -1)
                    storageType = packet.storageType;
            } else if ("radio".equals(newName)) {
                if (packet.stationCount != -1)
                    stationCount = packet.stationCount;
                if (packet.frequency != -1)
                    stationFrequency = packet.frequency;
                if (packet.stationIndex != -1)
                    radioIndex = packet.stationIndex;

                // Status 5 with both frequency and index present records that station in
                // stationList.
                if (packet.playStatus == 5) {
                    if (packet.frequency != -1 && packet.stationIndex != -1) {
                        if (stationList == null) {
                            stationList = new ArrayList<Map<String, Integer>>();
                        }
                        boolean setFlag = false;
                        // 遍历之前的表 如果已经存在该序号，就更新频率信息
                        for (int i = 0; i < stationList.size(); i++) {
                            Map<String, Integer> station = stationList.get(i);
                            if (station.get("station_index") == packet.stationIndex) {
                                station.put("station_frequency",
                                        packet.frequency & 0xffff);
                                setFlag = true;
                                break;
                            }
                        }
                        if (!setFlag) {

                            // Example: index 3 and frequency 0x2A0E are stored as 3 and 10766.
                            Map<String, Integer> station = new HashMap<String, Integer>();
                            station.put("station_index",
                                    packet.stationIndex & 0xff);
                            station.put("station_frequency", packet.frequency
                                    & 0xffff);
                            // A new list: the radio page's adapter holds the old one on the UI thread.
                            stationList = new ArrayList<Map<String, Integer>>(stationList);
                            stationList.add(station);
                        }
                    }
                }
            }
        }

        if (packet.playStatus != -1) {
            // stopped becomes true only when the status is 0.
            this.playStatus = packet.playStatus != -1 ? packet.playStatus
                    : playStatus;
            // 播放结束
            stopped = this.playStatus == 0;
        }
        if (packet.volume != -1)
            volume = packet.volume;
        // The packet's channel field is cached as signalLevel.
        if (packet.channel != -1)
            signalLevel = packet.channel;
        if (packet.stations != null) {
            // A full station list from the device replaces any list built from single stations
            // above.
            stationList = packet.stations; // 站点列表
            for (Map<String, Integer> item : stationList) {
            }
            if (handler != null) {
                // Posted with sendToTarget, with the list as obj.
                handler.obtainMessage(12341, stationList).sendToTarget();
            }
        }
        if (packet.mode != -1 && this.listener != null) {
            // The listener gets the new mode with the current play status, which may come from
            // this packet or from an earlier one.
            listener.onModeChanged(currentMode, playStatus);
        }
        if (packet.mode != -1 && this.handler != null) {
            Message msg = this.handler.obtainMessage(12312);
            msg.arg1 = currentMode & 0xff;
            msg.arg2 = playStatus & 0xff;
            this.handler.sendMessage(msg);
        }
        if (packet.clock != null && this.handler != null) {
            // The clock is cached only inside this handler check.
            deviceClock = packet.clock;
            Message msg = this.handler.obtainMessage(12320);
            msg.obj = packet.clock;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * payload[0] is a length that counts itself, so the tag is payload[1..tagLength-1]. For
     * example, payload {4,'a','b','c'} gives "abc". Because bytes are signed, a length above 127
     * is negative and returns false. The tag matches if it equals either the fixed string or
     * expectTag.
     */
    private boolean verifyResponseTag(byte[] bytes, String expectTag) {
        if (expectTag != null) {
            PacketHeader header = codec.parseFrameHeader(bytes);
            if (header != null) {
                if (header.payload != null && header.payload.length > 0) {
                    byte tagLength = header.payload[0];
                    if (tagLength >= 1 && header.payload.length >= tagLength) {
                        byte[] tagBytes = new byte[tagLength - 1];

                        for (int i = 0; i < tagLength - 1; i++) {
                            tagBytes[i] = header.payload[i + 1];
                        }
                        logBytes(tagBytes);
                        logBytes(new String(tagBytes).getBytes());

                        logBytes(expectTag.getBytes());
                        logBytes("ACMETECH".getBytes());
                        // new String and getBytes use the platform default charset.
                        return "ACMETECH".equals(new String(tagBytes))
                                || expectTag.equals(new String(tagBytes));

                    } else {
                        return false;
                    }
                }
            }

        }
        return false;

    }
    public void setExpectedTag(String expectedTag) {
        this.expectedTag = expectedTag;
    }

    /**
     * Callbacks forwarded from the base class connection events, plus any data that no handler
     * here claims.
     */
    public interface Listener {
        void onStateChanged(boolean state);

        void onDataReceived(byte[] data);

        void onModeChanged(byte mode, byte status);

        void onDisconnected();

        void onConnected(BluetoothDevice device);
    }

    /**
     * Requires isSelected. The subItemsCrc is passed through as the request offset. The request's
     * sequence is recorded so that the matching reply is accepted by handleInfoPacket.
     */
    private boolean sendListRequest(byte[] data, short subItemsCrc) {

        if (!this.isSelected()) {
            return false;
        }

        byte[] req = codec.buildSendRequest(data, subItemsCrc, true);
        this.sequence = codec.parseSequence(req);
        this.sendData(req);
        return true;
    }
    /**
     * Checks hasSelectedDevice rather than isSelected, and always sends offset 0 with the flag
     * false.
     */
    private boolean sendPlayRequest(byte[] data) {

        if (!hasSelectedDevice()) {
            return false;
        }
        byte[] req = codec.buildSendRequest(data, 0, false);

        sequence = codec.parseSequence(req);
        sendData(req);
        return true;
    }

    /**
     * Any buffer whose frame header parses is handled as a status frame. The frame is dispatched,
     * any ID3 it names is looked up, and an ack carrying header.length is sent with reply 1 if
     * cached ID3 data exists and 0 otherwise.
     */
    private synchronized boolean handleStatusPacket(byte[] bytes) {

        PacketHeader header = codec.parseFrameHeader(bytes);
        if (header == null)
            return false;

        int reply = 0;
        DeviceConfig packet = codec.parseFrame(header);
        this.dispatchPacketResult(packet, header.length);
        // Cleared before the checks below, so a new status frame drops any unfinished ID3 transfer
        // unless this frame names a file again.
        this.awaitingId3 = false;

        if (packet.hasId3File) {
            this.currentId3 = this.store.findId3Info(packet.id3FileName,
                    packet.id3FileId);
            if (this.currentId3 != null && this.currentId3.data != null) {
                reply = 1;
            } else {
                // With no cached data, the file is remembered and awaitingId3 is set. Later
                // buffers that are neither info nor status frames then go to handleId3Packet,
                // which starts again at sequence 1.
                this.id3FileName = packet.id3FileName;
                this.id3FileId = packet.id3FileId;
                this.awaitingId3 = true;
                this.lastId3Sequence = -1;
            }
            if (this.handler != null) {
                if (this.currentId3 == null) {
                    // Gives the handler a non-null object, with null data, while the ID3 info is
                    // still being fetched.
                    this.currentId3 = new Id3Info(this.id3FileName,
                            this.id3FileId, null);
                }
                Message msg = this.handler.obtainMessage(12313);
                msg.obj = this.currentId3;
                this.handler.sendMessage(msg);
            }
        }
        sendData(codec.buildAck(header.length, (byte) reply));
        return true;
    }

    /**
     * Accepts the reply only when header.type equals the last sent sequence. Otherwise it returns
     * false, so onReceived goes on to try the other handlers.
     */
    private synchronized boolean handleInfoPacket(byte[] bytes) {
        BtstHeader header = codec.parseHeader(bytes);
        if (header == null) {
            return false;
        }
        if (header.type != sequence) {
            return false;
        }
        DeviceConfig pkt = codec.parseAck(header, listingFolder != null);
        dispatchPacketResult(pkt, header.type);
        awaitingId3 = false;
        return true;
    }
    private void logBytes(byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for (Byte b : bytes) {
            sb.append(" "+b);
        }
    }
    private synchronized boolean handleListPacket(byte[] data) {
        short sequence = codec.readSequence(data);
        short subItemsCrc = codec.readLength(data);

        boolean valid = false;
        if (listingFolder == null) {
            valid = false;
        } else if (lastListSequence == -1) {
            if (sequence == 1 || sequence == -1) {
                // The first packet is matched against the requested entry. Its length field is
                // saved in subItemsCrc, and requestListing sends that back as the offset on a later
                // non-forced request.
                valid = codec.matches(listingFolder.rawData, data);
                listingFolder.subItemsCrc = subItemsCrc;
            } else {
                valid = false;
            }
        } else {
            // For example, with lastListSequence 3 only 4 or -1 is accepted. A rejected packet is
            // neither stored nor acknowledged.
            valid = (sequence == lastListSequence + 1 || sequence == -1);
        }

        if (!valid) {

            return false;
        }

        // On an encoding error, nodes stays null; the packet is still acknowledged and the
        // sequence still advances.
        List<FileEntry> nodes = null;
        try {
            nodes = codec.parseEntries(data);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        if (nodes != null) {
            // 如果是第一包的话，去掉第一个
            if (lastListSequence == -1
                    && (sequence == 1 || sequence == -1)) {
                nodes.remove(0);
            }

            for (int i = 0; i < nodes.size(); i++) {
                FileEntry item = nodes.get(i);
                // Every parsed entry is attached to the folder being listed before it is stored.
                item.parentId = listingFolder.fileId;
            }
            store.addChildren(listingFolder.fileId, nodes);
        }
        if (sequence != -1 && this.handler != null) {
            // Progress message for each packet except the closing one.
            Message msg = this.handler.obtainMessage(12307);
            this.handler.sendMessage(msg);
        }
        // 当报文的序号为 -1 时，表示列表传输结束
        if (sequence == -1 && listingFolder != null) {
            // Nodes are committed only on the closing packet. valid is true at this point, so arg1
            // is 1. listingFolder is cleared only when a handler is set.
            store.commitNodes(listingFolder.fileId);
            awaitingListing = false;
            if (this.handler != null) {
                Message msg = this.handler.obtainMessage(12306);
                msg.arg1 = valid ? 1 : -1;
                msg.arg2 = listingFolder.fileId;
                msg.obj = listingFolder.showName;
                this.handler.sendMessage(msg);
                listingFolder = null;
            }
        }
        // After the closing -1, lastListSequence is back at -1, so the next listing must start again
        // at 1.
        lastListSequence = sequence;
        // Acknowledges with the packet's own sequence.
        this.sendData(codec.buildAck(sequence, (byte) 0));
        return true;
    }
    /**
     * Uses the same sequence rule as listing: 1 or -1 first, then previous plus one, or -1 to end.
     * No ack is sent. Each chunk is appended with addId3Info, and on -1 the chunks are assembled
     * and looked up. awaitingId3 is not cleared here, so buffers keep arriving here until a status
     * or info frame clears it.
     */
    private synchronized boolean handleId3Packet(byte[] data) {

        short sequence = codec.readSequence(data);
        boolean valid = false;

        if (lastId3Sequence == -1) {
            valid = (sequence == 1 || sequence == -1);
        } else {
            valid = (sequence == lastId3Sequence + 1 || sequence == -1);
        }
        if (!valid) {
            return false;
        }
        store.addId3Info(id3FileName, id3FileId, data);

        if (sequence == -1) {
            store.assembleId3Info(id3FileName, id3FileId);
            this.currentId3 = store.findId3Info(id3FileName, id3FileId);

            if (this.handler != null) {
                Message msg = this.handler.obtainMessage(12313);
                msg.obj = this.currentId3;
                this.handler.sendMessage(msg);
            }
        }
        lastId3Sequence = sequence;
        return true;
    }
    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
        // The handler is kept here too, because this class posts its own messages.
        this.handler = handler;
    }
    @Override
    protected void handleBluetoothEvent(Context context, Intent intent) {
        super.handleBluetoothEvent(context, intent);

    }
    /**
     * Returns -1 when there is no device, the folder is unknown or the send fails. Returns 1 when
     * the folder was already visited and force is false, in which case no request is sent. Returns
     * 0 when a request is sent.
     */
    public int requestListing(int folderId, boolean force) {

        if (!hasSelectedDevice()) {
            return -1;
        }

        // awaitingListing is set and lastListSequence is reset even if the lookup then fails. In
        // that case list packets are rejected because listingFolder is null.
        this.listingFolder = store.findNode(folderId);
        this.awaitingListing = true;
        this.awaitingId3 = false;
        this.lastListSequence = -1;

        if (listingFolder == null) {
            return -1;
        }
        if (!force && this.listingFolder.isJustVisit) {
            return 1;
        }

        // Example: with a saved subItemsCrc of 0x1234, a non-forced request sends 0x1234 and a
        // forced one sends 0.
        short subItemsCrc = force ? 0 : this.listingFolder.subItemsCrc;
        byte[] data = store.buildPathBytes(folderId);

        // Subtree flags are cleared before the request goes out.
        this.store.clearSubtreeFlags(folderId);
        if (!this.sendListRequest(data, subItemsCrc)) {
            return -1;
        }
        return 0;
    }

    /**
     * Index of the current radio station; -1 when unknown.
     */
    private byte radioIndex;

    /**
     * Linear search that returns the first matching name, or "" when the list is null or has no
     * match. A byte argument is sign-extended, so a currentMode of -1 is compared as -1.
     */
    public String getModeName(int mode) {

        if (modeList != null) {

            for (int i = 0; i < modeList.size(); i++) {
                ModeInfo item = this.modeList.get(i);
                if (item.mode == mode) {
                    return item.modeName;
                }
            }
        }
        return "";
    }
    @Override
    public void onDisconnected() {
        // The base class runs first, then the cache is reset, 12309 is posted, the disconnect
        // intent is broadcast, and the listener is told.
        super.onDisconnected();
        this.resetState();
        this.store.clearNewFlags();

        if (this.handler != null) {
            Message msg = this.handler.obtainMessage(12309);
            this.handler.sendMessage(msg);
        }
        Intent intent = new Intent("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED");
        context.sendBroadcast(intent);

        if (this.listener != null) {
            this.listener.onDisconnected();
        }
    }

    @Override
    public void onConnected(BluetoothDevice bluetoothDevice) {
        super.onConnected(bluetoothDevice);
        // A new connection also starts from reset state, so nothing is carried over from an
        // earlier device.
        this.resetState();
        this.store.clearNewFlags();

        if (this.handler != null) {
            Message msg = this.handler.obtainMessage(12308);
            this.handler.sendMessage(msg);
        }
        if (this.listener != null) {
            this.listener.onConnected(bluetoothDevice);
        }
    }

    @Override
    public void onStateChanged(boolean state) {
        super.onStateChanged(state);
        if (this.listener != null) {
            this.listener.onStateChanged(state);
        }
    }

    @Override
    public void onReceived(byte[] data) {
        super.onReceived(data);
        // Every non-null buffer is forwarded raw first, before any checks.
        if (dataHandler != null && data != null) {
            Message msg = dataHandler.obtainMessage(
                    0x7777, data);
            this.dataHandler.sendMessage(msg);
        }
        // The expected reply is consumed by whatever buffer comes next, even a null one. A null
        // buffer, a missing tag or a mismatch posts 12340.
        if (expectReply) {
            setExpectReply(false);
            if (expectedTag == null || data == null
                    || !verifyResponseTag(data, expectedTag)) {
                if (handler != null) {
                    Message msg = handler
                            .obtainMessage(
                                    12340);
                    handler.sendMessage(msg);
                }
            } else {

                // verifyResponseTag only succeeds with a parsed header, so header is non-null
                // here.
                PacketHeader header = codec.parseFrameHeader(data);
                if (handler != null) {

                    // extraData[1] selects the result. Short extra data or any other value gives
                    // 0.
                    byte[] extraData = header.extra.data;
                    if (extraData == null || extraData.length < 2) {
                        lastResult = 0;
                    } else if (extraData[1] == 0x01) {
                        lastResult = 1;
                    } else if (extraData[1] == 0x02) {
                        lastResult = 2;
                    } else if (extraData[1] == 0x50) {
                        lastResult = 0x50;
                        Log.d("BluetoothControl", "---------50------");
                    } else {
                        lastResult = 0;
                    }
                    Message msg = handler.obtainMessage(
                            12339, lastResult,
                            resultArg);
                    handler.sendMessage(msg);
                }
            }
        }
        if (data == null) {
            return;
        }
        // Reads the first four bytes as a big-endian int; for example, 00 00 01 02 gives 258.
        // Buffers shorter than four bytes give 0.
        int magic = data.length >= 4 ? (data[0] << 24 | data[1] << 16 & 0xff0000 | data[2] << 8
                & 0xff00 | data[3] & 0xff) : 0;
        // 带 13 字节前缀的数据：先处理前缀，再处理剩余部分
        if (magic == 1112822612 && data.length > 13) {
            // A marked buffer longer than 13 bytes is split: the first 13 bytes are handled as an
            // info frame, and the rest goes back through onReceived. For example, a 20-byte buffer
            // becomes 13 + 7. The rest is forwarded to dataHandler again, but expectReply is
            // already cleared by then.
            handleInfoPacket(java.util.Arrays.copyOf(data, 13));

            byte[] payload = new byte[data.length - 13];
            System.arraycopy(data, 13, payload, 0,
                    payload.length);

            onReceived(payload);

        } else if (!handleInfoPacket(data) && !handleStatusPacket(data)) {
            if (awaitingId3) {
                handleId3Packet(data);
            } else if (pendingCount > 0 && awaitingListing) {
                handleListPacket(data);
            } else if (this.listener != null) {
                this.listener.onDataReceived(data);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {

        this.context.unregisterReceiver(this.disconnectReceiver);
        super.finalize();
    }

    /**
     * Returns false without sending when the codec returns null.
     */
    public boolean sendClockSettings(ClockSettings clock) {

        if (!isSelected()) {
            return false;
        }
        byte[] data = codec.buildScheduleRequest(clock);
        if (data != null) {
            this.sequence = codec.parseSequence(data);
            this.sendData(data);
            return true;
        }
        return false;
    }

    public boolean sendRequest(short cmd) {

        // Any listing in progress stops being routed to handleListPacket.
        this.awaitingListing = false;
        return sendRequestWithData(cmd, null);
    }

    public boolean sendRequestWithData(short cmd, byte[] data) {

        if (!isSelected()) {
            return false;
        }
        // With listingFolder null, handleInfoPacket tells parseAck that no listing is in progress,
        // and list packets are rejected.
        this.listingFolder = null;
        byte[] req = codec.buildCommandRequest(cmd, data);
        this.sequence = codec.parseSequence(req);
        this.sendData(req);
        return true;
    }

    public boolean sendLightMode(boolean onOff, byte mode, byte id) {

        if (isSelected()) {

            PacketHeader cmd = new PacketHeader();
            // The header length is a random value from 0 to 999. The token packs onOff, mode and
            // id into the top three bytes; for example, true, 2, 5 gives 0x01020500.
            cmd.length = (int) (Math.random() * 1000.0);
            cmd.extra.mode = 13;
            cmd.extra.token = ((onOff ? 1 : 0) << 24 | mode << 16 | id << 8);
            byte[] data = cmd.toBytes();
            // The frame is built directly, not through the codec, but its sequence is still read
            // back so the reply can be matched.
            this.sequence = codec.parseSequence(data);

            Log.e("BluetoothControl",
                    "tryToSendLightModeInfoToDevice:"
                            + HexUtils.bytesToHex(data,
                            data.length));
            this.sendData(data);
            return true;
        }
        return false;
    }

    /**
     * Success here returns 1, not 0 as in requestListing, and no listing is expected afterwards.
     */
    public int sendTrack(int id) {

        if (!hasSelectedDevice()) {
            return -1;
        }
        // Listing state is cleared so the reply to the play request is not treated as part of a
        // listing.
        listingFolder = null;
        awaitingListing = false;

        byte[] data = store.buildPathBytes(id);
        if (sendPlayRequest(data))
            return 1;
        return -1; // FAIL
    }

    public void setCacheEnabled(boolean enabled) {
        // Passes the flag straight to the store's busy state.
        this.store.setBusy(enabled);
    }

    @Override
    public boolean startScan() {
        return super.startScan();
    }
    public List<FileEntry> getChildEntries(int id) {
        return this.store.getChildNodes(id);
    }

    public void beginListing() {

        // Must be paired with endListing; list packets are routed only while the count is
        // positive.
        this.pendingCount++;
    }

    public void setExpectReply(boolean expectReply) {
        this.expectReply = expectReply;
    }

    public FileEntry getEntry(int id) {

        return store.findNode(id);
    }

    public void endListing() {
        // Never goes below zero.
        if (pendingCount > 0) {
            this.pendingCount--;
        } else {
            pendingCount = 0;
        }
    }

    public byte getCurrentMode() {
        return currentMode;
    }

    public String getEntryPath(int id) {
        return this.store.buildPath(id);
    }

    public byte getPlayStatus() {
        return this.playStatus;
    }

    public byte getStorageType() {
        return storageType;
    }

    public byte getMusicRepeat() {
        return musicRepeat;
    }

    public byte getEqMode() {
        return eqMode;
    }

    public List<Map<String, Integer>> getStationList() {
        return stationList;
    }

    public short getStationFrequency() {
        return stationFrequency;
    }

    public synchronized List<ModeInfo> getModeList() {
        return modeList;
    }

    public byte getVolume() {
        return volume;
    }

    public Id3Info getId3Info() {
        return currentId3;
    }

    public ClockSettings getClockSettings() {
        return deviceClock;
    }

    public boolean queryClock() {
        if (!isSelected()) {
            return false;
        }
        byte[] req = codec.buildClockQueryRequest();
        sequence = codec.parseSequence(req);
        this.sendData(req);
        return true;
    }

    public boolean queryAlarm() {
        if (!isSelected()) {
            return false;
        }
        byte[] req = codec.buildAlarmQueryRequest();
        sequence = codec.parseSequence(req);
        this.sendData(req);
        return true;
    }

    /**
     * Always uses the stored subItemsCrc of node 0, with no force option. Unlike requestListing,
     * it does not reset lastListSequence or check hasSelectedDevice, although sendListRequest
     * still checks isSelected.
     */
    public boolean reloadRootListing() {
        this.awaitingListing = true;
        this.listingFolder = store.findNode(0);
        short subItemsCrc = this.listingFolder.subItemsCrc;
        byte[] path = store.buildPathBytes(0);

        this.store.clearSubtreeFlags(0);
        if (!this.sendListRequest(path, subItemsCrc))
            return false;
        return true;
    }

    @Override
    public void release() {

        super.release();
    }

    public void disableBluetooth() {
        // Turns off the default adapter, which affects the whole device, not just this connection.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
    }

    public FileEntry getRootEntry() {
        return store.findRootNode();
    }
}
