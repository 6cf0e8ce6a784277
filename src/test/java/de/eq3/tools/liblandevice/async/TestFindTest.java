/*
 * Runs the TestFind program against a LanAccessPointStandIn holding one device, capturing standard
 * output, then checks that the device's serial was printed and that all 100 rounds succeeded.
 */
package de.eq3.tools.liblandevice.async;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.LanAccessPointStandIn;

/**
 * The program TestFind against the stand-in access point (run inside scripts/netns-run.sh).
 */
class TestFindTest {

	@Test
	@Timeout(60)
	void findsTheDeviceAndReadsItsIpConfiguration100Times() throws Exception {
		LanAccessPointStandIn standIn = new LanAccessPointStandIn();
		standIn.addDevice("eQ3-SP2AP-App", "KAA0181795", "1.4.2", "secret");
		standIn.start();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(captured, true));
			TestFind.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main cannot leave output redirected or the port
			// bound.
			System.setOut(out);
			standIn.stop();
		}
		String text = captured.toString();
		assertTrue(text.contains("Serial Number:       KAA0181795"), text);
		// Exact tally with newline separators: 100 successes, no failures.
		assertTrue(text.contains("Succeeded: 100\nFailed:    0\n"), text);
	}
}
