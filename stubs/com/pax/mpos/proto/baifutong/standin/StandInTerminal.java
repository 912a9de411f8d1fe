// Stands in for the payment terminal and its link, a device that this machine lacks: an IComm in
// memory, with no threads, that answers the protocol as BaiFuTong.java defines it and echoes each
// package that it receives.
package com.pax.mpos.proto.baifutong.standin;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class StandInTerminal implements IComm {

    private static final byte STX = 0x02;
    private static final byte CONTROL = 0x01;
    private static final byte ETX_END = 0x03;
    private static final byte ETX_NEXT = 0x17;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final int PAGE_CONFIRM = 0;
    private static final int PAGE_SYNC = 1;
    private static final int FIRST_DATA_PACKAGE = 1000;

    private final int packSize;
    private final int frameSize;

    private ConnectStatus status = ConnectStatus.DISCONNECTED;
    private int transTimeoutMs;

    /** Bytes waiting for the other side to read. */
    private byte[] waiting = new byte[0];

    /** The data of the package coming in, and the number of its next frame. */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int nextIncomingFrame = 1;

    /** The package being echoed, its number, and the number of its frame last sent. */
    private byte[] answer;
    private int answerPackNum;
    private int answerFrameNum;

    public StandInTerminal(int packSize, int frameSize) {
        this.packSize = packSize;
        this.frameSize = frameSize;
    }

    @Override
    public void connect() {
        status = ConnectStatus.CONNECTED;
    }

    @Override
    public void disconnect() {
        status = ConnectStatus.DISCONNECTED;
    }

    @Override
    public void send(byte[] frame) throws CommException {
        if (status != ConnectStatus.CONNECTED) {
            throw new CommException(CommException.ERR_SEND);
        }
        int frameNum = frame.length >= 6 ? number(frame, 4) : 0;
        if (!isWellFormed(frame)) {
            queue(frame(PAGE_CONFIRM, frameNum, new byte[] {NAK}, true));
            return;
        }
        int packNum = number(frame, 2);
        byte[] data = Arrays.copyOfRange(frame, 8, frame.length - 2);
        if (packNum == PAGE_CONFIRM && data.length == 1) {
            onConfirm(frameNum, data[0]);
        } else if (packNum == PAGE_SYNC) {
            answer = null;
            byte[] sizes = new byte[8];
            putInt(sizes, 0, packSize);
            putInt(sizes, 4, frameSize);
            queue(frame(PAGE_SYNC, frameNum, sizes, true));
        } else if (packNum >= FIRST_DATA_PACKAGE) {
            onData(packNum, frameNum, data, frame[frame.length - 1] == ETX_END);
        }
    }

    private void onData(int packNum, int frameNum, byte[] data, boolean last) {
        if (frameNum == 1) {
            incoming.reset();
            nextIncomingFrame = 1;
        }
        // Any other number is a frame sent again, whose data is kept already.
        if (frameNum == nextIncomingFrame) {
            incoming.write(data, 0, data.length);
            nextIncomingFrame++;
        }
        queue(frame(PAGE_CONFIRM, frameNum, new byte[] {ACK}, true));
        if (last) {
            answer = incoming.toByteArray();
            answerPackNum = packNum;
            answerFrameNum = 1;
            queueAnswerFrame();
        }
    }

    private void onConfirm(int frameNum, byte code) {
        if (answer == null || frameNum != answerFrameNum) {
            return;
        }
        if (code == NAK) {
            queueAnswerFrame();
        } else if (code == ACK) {
            if (answerFrameNum * frameSize < answer.length) {
                answerFrameNum++;
                queueAnswerFrame();
            } else {
                answer = null;
            }
        }
    }

    private void queueAnswerFrame() {
        int from = (answerFrameNum - 1) * frameSize;
        int to = Math.min(from + frameSize, answer.length);
        queue(frame(answerPackNum, answerFrameNum, Arrays.copyOfRange(answer, from, to),
                to == answer.length));
    }

    private static boolean isWellFormed(byte[] frame) {
        if (frame.length < 10 || frame[0] != STX || (frame[1] & 3) != CONTROL
                || number(frame, 6) != frame.length - 10) {
            return false;
        }
        byte etx = frame[frame.length - 1];
        return (etx == ETX_END || etx == ETX_NEXT) && lrc(frame, frame.length - 1) == 0;
    }

    private static byte[] frame(int packNum, int frameNum, byte[] data, boolean last) {
        byte[] frame = new byte[data.length + 10];
        frame[0] = STX;
        frame[1] = CONTROL;
        putShort(frame, 2, packNum);
        putShort(frame, 4, frameNum);
        putShort(frame, 6, data.length);
        System.arraycopy(data, 0, frame, 8, data.length);
        frame[data.length + 8] = lrc(frame, data.length + 8);
        frame[data.length + 9] = last ? ETX_END : ETX_NEXT;
        return frame;
    }

    /** XOR of the first len bytes. */
    private static byte lrc(byte[] b, int len) {
        byte lrc = 0;
        for (int i = 0; i < len; i++) {
            lrc ^= b[i];
        }
        return lrc;
    }

    private static int number(byte[] b, int offset) {
        return Convert.byteArray2Short(b, offset) & 0xffff;
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 8);
        b[offset + 1] = (byte) value;
    }

    private static void putInt(byte[] b, int offset, int value) {
        putShort(b, offset, value >> 16);
        putShort(b, offset + 2, value);
    }

    private void queue(byte[] bytes) {
        byte[] joined = Arrays.copyOf(waiting, waiting.length + bytes.length);
        System.arraycopy(bytes, 0, joined, waiting.length, bytes.length);
        waiting = joined;
    }

    /** Gives up to len waiting bytes; nothing arrives later on a link with no threads. */
    @Override
    public byte[] recv(int len) throws CommException {
        if (status != ConnectStatus.CONNECTED) {
            throw new CommException(CommException.ERR_RECV);
        }
        int n = Math.min(len, waiting.length);
        byte[] read = Arrays.copyOf(waiting, n);
        waiting = Arrays.copyOfRange(waiting, n, waiting.length);
        return read;
    }

    @Override
    public void setTransTimeout(int timeoutMs) {
        transTimeoutMs = timeoutMs;
    }

    @Override
    public void reset() {
        waiting = new byte[0];
    }

    /** recv never blocks, so there is nothing to cancel. */
    @Override
    public void cancelRecv() {
    }

    @Override
    public ConnectStatus getConnectStatus() {
        return status;
    }
}
