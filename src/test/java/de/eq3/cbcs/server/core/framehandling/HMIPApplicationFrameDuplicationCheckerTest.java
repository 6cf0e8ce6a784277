/*
 * Checks HMIPApplicationFrameDuplicationChecker, which reports whether an application frame from
 * device "D1" repeats one already seen, using timestamps passed in rather than the clock. The
 * helpers build either a status frame with a one-byte payload or an anonymous answer frame, both
 * with a header where only the sequence number varies. History is kept per Vert.x instance, so
 * each test starts from a fresh instance that is closed afterwards.
 */
package de.eq3.cbcs.server.core.framehandling;

import static de.eq3.cbcs.CoreTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;

import io.vertx.core.Vertx;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

class HMIPApplicationFrameDuplicationCheckerTest {

    private final Vertx vertx = Vertx.vertx();

    @AfterEach
    void stop() {
        await(vertx.close());
    }

    private static ApplicationHeader header(int sequenceNumber) {
        // The sequence number is the only argument that distinguishes headers; the frame type is
        // always STATUS.
        return new ApplicationHeader(new byte[3], new byte[3], ApplicationFrameType.STATUS, (byte) sequenceNumber);
    }

    private boolean status(int sequenceNumber, int flags, long timestamp) throws Exception {
        StatusFrame frame = new StatusFrame(header(sequenceNumber));
        frame.setPayload(new byte[] { (byte) flags });
        return HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, "D1", header(sequenceNumber), frame, timestamp);
    }

    private boolean answer(int sequenceNumber, long timestamp) {
        // An anonymous frame typed HMIP_APP_ANSWER, with an empty payload and no raw data, lets
        // answers be checked separately from status frames that have the same sequence number.
        IHomeMaticIPFrame frame = new IHomeMaticIPFrame() {
            public HomeMaticIPFrameType getFrameType() { return HomeMaticIPFrameType.HMIP_APP_ANSWER; }
            public IHomeMaticIPHeader getHeader() { return header(sequenceNumber); }
            public byte[] getPayload() { return new byte[0]; }
            public void setPayload(byte[] payload) { }
            public ByteBuffer getRawFrameData() { return null; }
        };
        return HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, "D1", header(sequenceNumber), frame, timestamp);
    }

    @Test
    void repeatedFrameIsDuplicateUntilItExpiresAfter45Seconds() throws Exception {
        // The first sighting is at 1000 and the repeat at 2000 is a duplicate. Payload flags 1 and
        // 2 count as different frames, and so does an answer with the same number. At 46000,
        // exactly 45000 ms after 1000, the frame still counts; at 46001 it has expired.
        assertFalse(status(0x81, 0, 1000));
        assertTrue(status(0x81, 0, 2000));
        assertFalse(status(0x81, 1, 2000), "piggyback ACK makes it another frame");
        assertFalse(status(0x81, 2, 2000), "boot flag makes it another frame");
        assertFalse(answer(0x81, 2000));
        assertTrue(status(0x81, 0, 46000));
        assertFalse(status(0x81, 0, 46001));
    }

    @Test
    void beyond50EntriesTheOldestExpireAfter15Seconds() throws Exception {
        // Fifty distinct sequence numbers, 0 to 49, are recorded at time 0.
        for (int sequenceNumber = 0; sequenceNumber < 50; sequenceNumber++) {
            assertFalse(status(sequenceNumber, 0, 0));
        }
        // With exactly 50 entries, entry 0 is still within its window at 15001.
        assertTrue(status(0, 0, 15001), "50 entries keep the 45 s");
        // A 51st entry pushes the history past 50.
        assertFalse(status(50, 0, 15001));
        // Now entry 0, 15002 ms old, no longer counts, so beyond 50 entries the window shrinks to
        // 15 s.
        assertFalse(status(0, 0, 15002), "51st entry pushed the oldest out");
    }

    @Test
    void testAndEmcServiceFramesAreNeverDuplicates() throws Exception {
        // For service types 1 to 3, an identical frame with the same header and time is checked
        // twice, and neither check reports a duplicate.
        for (int serviceType = 1; serviceType <= 3; serviceType++) {
            ServiceFrame frame = new ServiceFrame(header(5));
            frame.setPayload(new byte[] { (byte) serviceType });
            assertFalse(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, "D1", header(5), frame, 0));
            assertFalse(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, "D1", header(5), frame, 0));
        }
    }

    @Test
    void answerAndDeviceHistoryCanBeRemoved() throws Exception {
        assertFalse(answer(7, 0));
        assertFalse(status(7, 0, 0));
        // Only the answer with sequence number 7 is removed: the answer is new again, but the
        // status frame with number 7 is still a duplicate.
        HMIPApplicationFrameDuplicationChecker.removePossibleAnswerFromHistory(vertx, "AP", "D1", header(7));
        assertFalse(answer(7, 1));
        assertTrue(status(7, 0, 1));

        // Dropping the whole history of D1 makes status 7 new again.
        HMIPApplicationFrameDuplicationChecker.removeDeviceHistory(vertx, "AP", "D1", true);
        assertFalse(status(7, 0, 2));
    }
}
