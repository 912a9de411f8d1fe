package com.pax.mpos.proto.baifutong.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.convert.Convert;
import com.pax.mpos.proto.baifutong.standin.StandInTerminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaiFuTongTest {

    private static final int PACK_SIZE = 256;
    private static final int FRAME_SIZE = 32;

    /** The stand-in, with what went on the wire kept, and a frame spoiled, lost or refused on demand. */
    private static class Link extends StandInTerminal {
        /**
         * Copies of each frame the client passed to send, taken before any change below, so
         * countSent sees the client's own numbering.
         */
        final List<byte[]> sent = new ArrayList<>();
        /**
         * Breaks the next frame longer than 11 bytes, that is one with more than a single data
         * byte, and is then cleared.
         */
        boolean spoilNextDataFrameSent;
        boolean missNextAck;
        /**
         * Unlike the one-shot flags, this stays on and changes every frame of package 1000 or
         * above.
         */
        boolean misnumberDataFrames;
        /**
         * Counts recv calls down to the one to spoil: -1 never reaches 0, so nothing is spoiled by
         * default, and 1 spoils the second call from then on.
         */
        int recvCallsUntilSpoiled = -1;
        boolean deaf;
        /**
         * When non-null, each send throws CommException with this code before anything is
         * recorded.
         */
        Integer failWith;

        Link() {
            super(PACK_SIZE, FRAME_SIZE);
        }

        @Override
        public void send(byte[] frame) throws CommException {
            if (failWith != null) {
                throw new CommException(failWith);
            }
            sent.add(frame.clone());
            if (spoilNextDataFrameSent && frame.length > 11) {
                spoilNextDataFrameSent = false;
                // Cloned so the copy in sent and the client's own array keep the bytes as written.
                frame = frame.clone();
                frame[8] ^= 0x55;
            }
            // A terminal that missed an ACK sends that frame again, as the stand-in does on a NAK.
            if (missNextAck && frame.length == 11 && frame[8] == 0x06) {
                missNextAck = false;
                frame = frame.clone();
                frame[8] = 0x15;
                // The check byte at offset 9 covers byte 8, so it is flipped by the same
                // difference 0x06 ^ 0x15 to keep the frame well formed.
                frame[9] ^= 0x06 ^ 0x15;
            }
            if (misnumberDataFrames && (Convert.byteArray2Short(frame, 2) & 0xffff) >= 1000) {
                frame = frame.clone();
                frame[5] ^= 1;
                frame[frame.length - 2] ^= 1;
            }
            if (!deaf) {
                super.send(frame);
            }
        }

        @Override
        public byte[] recv(int len) throws CommException {
            byte[] read = super.recv(len);
            if (recvCallsUntilSpoiled-- == 0) {
                read[0] ^= 0x55;
            }
            return read;
        }

        int countSent(int packNum, int frameNum) {
            int n = 0;
            for (byte[] frame : sent) {
                if ((Convert.byteArray2Short(frame, 2) & 0xffff) == packNum
                        && Convert.byteArray2Short(frame, 4) == frameNum) {
                    n++;
                }
            }
            return n;
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only on a BaiFuTongException with exactly this code; the AssertionError from fail is
     * not caught here, and any other exception also propagates.
     */
    private static void assertFailsWith(int code, Call call) throws Exception {
        try {
            call.run();
            fail("expected BaiFuTongException " + code);
        } catch (BaiFuTongException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }

    private static BaiFuTong connected(Link link) throws Exception {
        BaiFuTong bft = new BaiFuTong(RuntimeEnvironment.getApplication(), link);
        assertTrue(bft.connect());
        return bft;
    }

    private static byte[] bytes(int len, int first) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    @Test
    public void errorTextsAreRegisteredByTheConstructor() throws Exception {
        // With a null link, connect returns false and send fails with -100, and the message is the
        // registered text rather than the bare code.
        BaiFuTong bft = new BaiFuTong(RuntimeEnvironment.getApplication(), null);

        assertFalse(bft.connect());
        try {
            bft.send(new byte[] {1}, 1000);
            fail("send without a link");
        } catch (BaiFuTongException e) {
            assertEquals(-100, e.getExceptionCode());
            assertEquals("连接失败", e.getMessage());
        }
    }

    @Test
    public void connectsAndCloses() throws Exception {
        BaiFuTong bft = connected(new Link());
        assertTrue(bft.isConnected());

        // After close the instance stays unusable: connect returns false again and both send and
        // recv fail with -100.
        bft.close();

        assertFalse(bft.isConnected());
        assertFalse(bft.connect());
        assertFailsWith(-100, () -> bft.send(new byte[] {1}, 1000));
        assertFailsWith(-100, () -> bft.recv(1000));
    }

    @Test
    public void sendsAndReceivesPackagesOfSeveralFrames() throws Exception {
        Link link = new Link();
        BaiFuTong bft = new BaiFuTong(RuntimeEnvironment.getApplication(), link, (byte) 2, (byte) 5);
        assertTrue(bft.connect());

        byte[] every = bytes(PACK_SIZE, 0);
        bft.send(every, 1000);
        assertArrayEquals(every, bft.recv(1000));
        // 256 bytes fill exactly 8 frames of 32, and the first package is numbered 1000; frame 8
        // going out once means nothing was resent.
        assertEquals(1, link.countSent(1000, PACK_SIZE / FRAME_SIZE));

        byte[] second = bytes(70, 7);
        bft.send(second, 1000);
        assertArrayEquals(second, bft.recv(1000));
        // The next package gets 1001, and 70 bytes need 3 frames (32 + 32 + 6).
        assertEquals(1, link.countSent(1001, 3));

        for (byte[] frame : link.sent) {
            assertEquals(2 << 5 | 5 << 2 | 1, frame[1]);
        }
        // One byte over the package size is refused with -103.
        assertFailsWith(-103, () -> bft.send(new byte[PACK_SIZE + 1], 1000));
    }

    @Test
    public void spoiledFramesAreNakedAndSentAgain() throws Exception {
        Link link = new Link();
        BaiFuTong bft = connected(link);
        byte[] data = bytes(100, 1);

        link.spoilNextDataFrameSent = true;
        bft.send(data, 1000);
        // Frame 1 of package 1000 is recorded twice: the spoiled try that drew a NAK, then the
        // resend.
        assertEquals(2, link.countSent(1000, 1));

        // Leaves the next recv call alone and spoils the first byte returned by the one after it.
        link.recvCallsUntilSpoiled = 1;
        assertArrayEquals(data, bft.recv(1000));
        // Frame 1 is confirmed twice: NAKed, then ACKed once it came again.
        assertEquals(2, link.countSent(0, 1));

        bft.send(data, 1000);
        // Set after the send so that only the client's first ACK during recv becomes a NAK; the
        // echoed frame then arrives again and recv must still return the data once.
        link.missNextAck = true;
        assertArrayEquals(data, bft.recv(1000));
    }

    @Test
    public void silentTerminalFailsSyncAndReceive() throws Exception {
        Link deaf = new Link();
        // Connect still succeeds, since Link does not override it, but with no answer to the sync
        // the send fails with -108.
        deaf.deaf = true;
        assertFailsWith(-108, () -> connected(deaf).send(new byte[] {1}, 1000));

        BaiFuTong bft = connected(new Link());
        assertFailsWith(-104, () -> bft.recv(1000));
        assertFalse(bft.isConnected());
    }

    @Test
    public void sendFailsWhenEveryFrameIsConfirmedUnderAnotherNumber() throws Exception {
        Link link = new Link();
        BaiFuTong bft = connected(link);
        link.misnumberDataFrames = true;

        assertFailsWith(-101, () -> bft.send(bytes(100, 1), 1000));
        // The first try and three whole-package restarts, each after a sync.
        assertEquals(4, link.countSent(1000, 1));
    }

    @Test
    public void linkErrorsMapToCodes() throws Exception {
        // Each pair is a CommException code thrown by the link and the BaiFuTongException code
        // send must turn it into; -131076 comes out as -1.
        int[][] codes = {{-131073, -100}, {-131074, -101}, {-131075, -102}, {-131079, -110},
                {-131076, -1}};
        for (int[] code : codes) {
            // A fresh link per pair, with failWith set only after connect, so the connect succeeds
            // and only the send hits the failure.
            Link link = new Link();
            BaiFuTong bft = connected(link);
            link.failWith = code[0];
            assertFailsWith(code[1], () -> bft.send(new byte[] {1}, 1000));
        }
    }
}
