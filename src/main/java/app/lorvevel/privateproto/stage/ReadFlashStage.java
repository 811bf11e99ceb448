/*
 * Reads pageCount pages of 256 bytes from startAddr, one command per page, into a single buffer.
 * Each command is keyed by the hex of its little-endian address, and the same key goes into
 * pendingKeys. onResponse matches a reply's address against those keys, copies the page into place
 * and drops the key. When every page has arrived, the buffer is passed to chipData with startAddr.
 */
package app.lorvevel.privateproto.stage;

import java.util.ArrayList;
import java.util.List;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.bytes.HexUtils;

public class ReadFlashStage extends BaseStage {

    private int startAddr = 0;
    private int pageCount = 0;
    private byte[] flashBuffer;
    private int pagesRead = 0;
    private List<String> pendingKeys;

    public ReadFlashStage(LorvevelPrivateController host, int addr, int cnt) {
        super(host);
        this.pendingKeys = new ArrayList<>();
        stageName = "PrivateStage_ReadFlash";
        expectedCmdId = 0x0403;
        expectedSubCmd = (byte)0x5b;
        startAddr = addr;
        pageCount = cnt;
    }

    @Override
    public void enqueueCommands() {
        pendingKeys.clear();
        // Reallocated on every enqueue, so a full refill throws away pages already read.
        flashBuffer = new byte[pageCount * 256];
        for (int i = 0; i < pageCount; ++i) {
            byte[] packet = new byte[6];
            packet[0] = 0x00;
            packet[1] = 0x01;

            // Pages are 256 bytes apart: with startAddr 0x1000, page 2 asks for 0x1200.
            byte[] bAddress = HexUtils.intToBytesLE(startAddr + (i * 256));
            packet[2] = bAddress[0];
            packet[3] = bAddress[1];
            packet[4] = bAddress[2];
            packet[5] = bAddress[3];

            Command cmd = new Command((byte)0x5a, expectedCmdId, packet);
            cmdQueue.offer(cmd);
            cmdMap.put(HexUtils.toHexCompact(bAddress), cmd);
            pendingKeys.add(HexUtils.toHexCompact(bAddress));
        }

        pagesRead = 0;
    }

    @Override
    public void onResponse(int headerId, byte[] packet, byte statusCode, int cmdId) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));
        logger.d(stageName, "resp status: " + statusCode);
        logger.d(stageName, "expected resp cnt: " + pageCount);

        if (statusCode != 0x0) {
            return;
        }

        if (headerId != 0x0403) {
            return;
        }

        // The reply carries the address LE at 10..13 and 256 data bytes at 14..269, hence the
        // 270-byte minimum.
        if (packet.length < 270) {
            return;
        }

        byte[] bAddress = new byte[4];
        System.arraycopy(packet, 10, bAddress, 0, 4);
        String pageKey = HexUtils.toHexCompact(bAddress);

        int baseAddr = HexUtils.bytesToIntLE(bAddress);
        boolean matchFound = false;

        for (int i = 0; i < pendingKeys.size(); ++i) {
            if (pendingKeys.get(i).equalsIgnoreCase(pageKey)) {
                matchFound = true;
                cmdMap.get(pageKey).setStatus(PacketStatus.Success);
                // The offset is the page's distance from startAddr: address 0x1200 with startAddr
                // 0x1000 lands at 512.
                System.arraycopy(packet, 14, flashBuffer, baseAddr - startAddr, 256);
                // With the key gone, a repeated reply for the same page finds no match and is
                // ignored.
                pendingKeys.remove(i);
                ++pagesRead;
                break;
            }
        }

        if (!matchFound) {
            return;
        }

        // The buffer is reported only once all pages have been counted, never partially.
        if (pagesRead == pageCount) {
            respSuccess = true;
            this.statusCode = 0;
            chipData.notifyFlashPage(this.startAddr, flashBuffer);
        }
    }

}
