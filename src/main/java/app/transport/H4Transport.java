/*
 * Splits a byte stream into packets keyed by a leading type byte: HCI events, ACL packets and RACE
 * packets, each sized from a length field in its header. parseInput appends input to pendingBytes
 * and loops while at least two bytes remain, dispatching on the first byte; bytes with any other
 * type value are dropped one at a time until a known type appears. Each sub-parser either moves a
 * whole packet into frameBuffer, drops one byte it treats as noise, or returns false with nothing
 * removed so it can wait for more data.
 */
package app.transport;

import app.bytes.HexUtils;

import java.util.Arrays;

public class H4Transport extends AbstractTransport {

    public H4Transport() {
        this.tag = "H4Transport";
    }

    /**
     * Returns true if any frame was enqueued in this call.
     */
    @Override
    public boolean parseInput(byte[] data) {
        boolean ret = false;
        for (byte b : data) {
            pendingBytes.add(b);
        }


        // Several frames can be enqueued in one call, and ret stays true once any frame is taken,
        // even if a later partial packet ends the loop.
        while (pendingBytes.size() >= 2) {
            int before = pendingBytes.size();
            boolean parsed;
            // first byte is the H4 packet type: 4 = HCI event, 2 = ACL, 5 / 21 / 7 = RACE
            if (pendingBytes.get(0) == 4) {
                parsed = parseHciEvent();
            } else if (pendingBytes.get(0) == 2) {
                parsed = parseAcl();
            } else if (pendingBytes.get(0) == 5 || pendingBytes.get(0) == 21 || pendingBytes.get(0) == 7) {
                parsed = parseRace();
            } else {
                pendingBytes.remove(0);
                continue;
            }
            if (!parsed) {
                // A sub-parser that dropped a noise byte lets the loop resync; one that needs
                // more bytes ends the call, and the remaining bytes wait for the next call.
                if (pendingBytes.size() < before) {
                    continue;
                }
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean parseWithChunkSize(byte[] input, int chunkSize) {
        int count = input.length / chunkSize;
        int remins = input.length % chunkSize;

        int index = 0;
        for (int i = 0; i < count; i++) {
            byte[] tmp = Arrays.copyOfRange(input, index, index + chunkSize);
            enqueueOutput(tmp);
            index += chunkSize;
        }
        if (remins != 0) {
            byte[] tmp = Arrays.copyOfRange(input, index, index + remins);
            enqueueOutput(tmp);
        }
        return true;
    }

    /**
     * Only event codes 0x0E and 0x0F pass, and a second byte of 0xFF also skips the check. For 04
     * 0E 04 01 03 0C 00, the length byte is 4, so totalLength is 7 and the whole sequence becomes
     * one frame.
     */
    boolean parseHciEvent() {

        if (pendingBytes.size() > 1 && pendingBytes.get(1) != (byte) 0xFF) {

            if (pendingBytes.get(1) !=(byte) 0x0E && pendingBytes.get(1) != (byte) 0x0F) {
                logger.e(tag, "<<Noise?>> parsing_hci_event");
                pendingBytes.remove(0);
                return false;
            }
        }
        if (pendingBytes.size() < 3) {
            return false;
        }
        // 3-byte header: type, event code, parameter length
        int totalLength = (pendingBytes.get(2) & 0xFF) + 3;
        if (pendingBytes.size() < totalLength) {
            return false;
        }
        byte[] frame = new byte[totalLength];
        for (int i = 0; i < totalLength; i++) {
            frame[i] = pendingBytes.get(0);
            pendingBytes.remove(0);
        }

        enqueueFrame(frame);
        return true;
    }


    /**
     * Once they have arrived, the second and third bytes must be 00 0F; otherwise the first byte
     * is dropped as noise.
     */
    boolean parseAcl() {
        if (pendingBytes.size() > 2 && !(pendingBytes.get(1)==(byte) 0x00 && pendingBytes.get(2) == (byte) 0x0F)) {
            logger.e(tag, "<<Noise?>> parsing_acl");
            pendingBytes.remove(0);
            return false;
        }
        if (pendingBytes.size() < 5) {
            return false;
        }
        // The two length bytes sit at indexes 3 and 4 and are passed with index 4 first; a body of
        // 10 bytes gives a 15-byte packet.
        int bodyLength = HexUtils.bytesToIntBE(pendingBytes.get(4), pendingBytes.get(3));
        // 5-byte header: type, 2-byte handle, 2-byte length
        int packetLength = bodyLength + 5;
        // Dropping one byte here, instead of waiting, keeps a corrupt length from stalling the
        // stream behind a packet that never completes.
        if (packetLength > 2000) {
            logger.e(tag, "<<Noise?>> ACL lenght > 2000");
            pendingBytes.remove(0);
            return false;
        }
        if (bodyLength == 0) {
            logger.e(tag, "<<Noise?>> ACL body_len == 0");
            pendingBytes.remove(0);
            return false;

        }
        if (pendingBytes.size() < packetLength) {
            return false;
        }
        byte[] frame = new byte[packetLength];
        for (int i = 0; i < packetLength; i++) {
            frame[i] = pendingBytes.get(0);
            pendingBytes.remove(0);
        }
        enqueueFrame(frame);
        return true;
    }


    /**
     * Totals over 2000 or under 6 bytes are treated as noise and cost one byte, so a 2-byte body
     * giving a 6-byte packet is the smallest accepted.
     */
    boolean parseRace() {
        int totalLength;

        if (pendingBytes.size() < 4) {

            return false;
        }
        int bodyLength = HexUtils.bytesToIntBE(pendingBytes.get(3), pendingBytes.get(2));

        // 4-byte header: type, RACE type, 2-byte length
        totalLength = bodyLength + 4;

        if (totalLength > 2000) {
            logger.e(tag, "<<Noise?>> ACL lenght > 2000");
            pendingBytes.remove(0);
            return false;
        }
        if (totalLength < 6) {
            logger.e(tag, "<<Noise?>> RACE lenght < 6, wrong format");
            pendingBytes.remove(0);
            return false;
        }
        if (bodyLength == 0) {
            logger.e(tag, "<<Noise?>> RACE body_len == 0");
            pendingBytes.remove(0);
            return false;
        }
        if (pendingBytes.size() < totalLength) {
            return false;
        }
        byte[] frame = new byte[totalLength];
        for (int i = 0; i < totalLength; i++) {
            frame[i] = pendingBytes.get(0);
            pendingBytes.remove(0);
        }
        enqueueFrame(frame);
        return true;
    }
}
