package com.jalnero.geode.Commands.UBlox;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.Utility.ByteHelper;

import java.util.Arrays;

/**
 * A u-blox UBX-CFG message (class 0x06). A poll sends an empty payload and parse() reads the
 * receiver's answer; a set sends getPayload() and succeeds on UBX-ACK-ACK. Framing, checksum and
 * reply matching live here.
 */
public abstract class ConfigureCommand extends ReceiverCommand {

    private static final byte CLASS_CFG = 0x06;
    private static final byte CLASS_ACK = 0x05;
    private static final byte ID_ACK = 0x01;
    private static final byte ID_NAK = 0x00;

    private static final byte SYNC_1 = (byte) 0xB5;
    private static final byte SYNC_2 = 0x62;
    /** Sync, class, id and length before the payload; checksum after it. */
    private static final int HEADER = 6;
    private static final int CHECKSUM = 2;

    private final byte mMessageId;
    private final boolean mIsPoll;
    private final boolean mExpectsResponse;
    private byte[] mPayload = new byte[0];

    /**
     * @param messageId       CFG message id, e.g. 0x24 for NAV5
     * @param isPoll          true to send an empty payload and read the answer with parse()
     * @param expectsResponse false to count the command done once it is sent
     */
    protected ConfigureCommand(byte messageId, boolean isPoll, boolean expectsResponse) {
        mMessageId = messageId;
        mIsPoll = isPoll;
        mExpectsResponse = expectsResponse;
    }

    /** Payload of a set command (empty for polls). Subclasses fill it in place. */
    protected byte[] getPayload() { return mPayload; }

    protected void setPayload(byte[] payload) { mPayload = payload; }

    @Override
    public byte[] getBytes() {
        return frame(CLASS_CFG, mMessageId, mPayload);
    }

    /** Takes the payload back from a parcelled frame. */
    @Override
    protected void restore(byte[] bytes) {
        if (bytes != null && isFrame(bytes, 0)) {
            mPayload = Arrays.copyOfRange(bytes, HEADER, bytes.length - CHECKSUM);
        }
    }

    /**
     * Reads the payload of the receiver's answer to a poll (offset 0 = first payload byte).
     * Returns false when it cannot be read. Sets have nothing to read.
     */
    public boolean parse(byte[] payload) {
        return true;
    }

    /**
     * Judges the receiver's reply, which may hold several UBX frames (and stray bytes). A poll
     * succeeds when a frame with this class/id is found and parse() accepts it; a set succeeds on
     * ACK-ACK for this class/id. ACK-NAK for this class/id fails either.
     */
    public CommandResult handleReply(byte[] reply) {
        if (!mExpectsResponse) {
            return CommandResult.success();
        }
        if (reply == null) {
            return CommandResult.failure("No reply from receiver.");
        }
        boolean parsed = false;
        boolean acked = false;
        int i = 0;
        while (i < reply.length) {
            if (!isFrame(reply, i)) {
                i++;
                continue;
            }
            int length = payloadLength(reply, i);
            byte cls = reply[i + 2];
            byte id = reply[i + 3];
            byte[] payload = Arrays.copyOfRange(reply, i + HEADER, i + HEADER + length);
            if (cls == CLASS_ACK && length == 2 && payload[0] == CLASS_CFG && payload[1] == mMessageId) {
                if (id == ID_NAK) {
                    return CommandResult.failure("Receiver rejected the command (ACK-NAK).");
                }
                acked |= id == ID_ACK;
            } else if (mIsPoll && !parsed && cls == CLASS_CFG && id == mMessageId) {
                if (!parse(payload)) {
                    return CommandResult.failure("Could not read the receiver's answer.");
                }
                parsed = true;
            }
            i += HEADER + length + CHECKSUM;
        }
        if (mIsPoll ? parsed : acked) {
            return CommandResult.success();
        }
        return CommandResult.failure(mIsPoll ? "No answer to the poll." : "No acknowledgement from receiver.");
    }

    /** B5 62 cls id lenLE payload ckA ckB, checksum over cls..payload (8-bit Fletcher). */
    public static byte[] frame(byte cls, byte id, byte[] payload) {
        byte[] frame = new byte[HEADER + payload.length + CHECKSUM];
        frame[0] = SYNC_1;
        frame[1] = SYNC_2;
        frame[2] = cls;
        frame[3] = id;
        ByteHelper.toBytesLE((short) payload.length, frame, 4);
        System.arraycopy(payload, 0, frame, HEADER, payload.length);
        int[] ck = checksum(frame, 2, HEADER + payload.length);
        frame[frame.length - 2] = (byte) ck[0];
        frame[frame.length - 1] = (byte) ck[1];
        return frame;
    }

    private static int[] checksum(byte[] bytes, int from, int to) {
        int a = 0;
        int b = 0;
        for (int i = from; i < to; i++) {
            a = (a + (bytes[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        return new int[]{a, b};
    }

    private static int payloadLength(byte[] bytes, int start) {
        return ByteHelper.getShortLE(bytes, start + 4) & 0xFFFF;
    }

    /** True when a complete frame with a valid checksum starts at start. */
    private static boolean isFrame(byte[] bytes, int start) {
        if (start + HEADER + CHECKSUM > bytes.length || bytes[start] != SYNC_1 || bytes[start + 1] != SYNC_2) {
            return false;
        }
        int end = start + HEADER + payloadLength(bytes, start);
        if (end + CHECKSUM > bytes.length) {
            return false;
        }
        int[] ck = checksum(bytes, start + 2, end);
        return (bytes[end] & 0xFF) == ck[0] && (bytes[end + 1] & 0xFF) == ck[1];
    }
}
