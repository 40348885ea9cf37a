/*
 * Checks that Debug prints only the trace categories it has set. A default Debug has the
 * application category, an empty BitSet gives none, OPTS_ALL sets and clears every category, and
 * OPTS_OFF silences output. printed captures System.out around a Runnable.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.Test;

public class DebugTest {

	/** What run prints to System.out. */
	public static String printed(Runnable run) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is process-wide, so anything other threads print during run is captured too.
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			// System.out is restored in finally, so a failing run does not leave it redirected.
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void tracesOnlyTheCategoriesThatAreSet() {
		assertTrue(new Debug().on(Debug.OPTS_CAT_APPLICATION));
		Debug debug = new Debug(new BitSet());
		assertFalse(debug.on());
		debug.set(Debug.OPTS_CAT_MIC);
		assertTrue(debug.on(Debug.OPTS_CAT_MIC));
		assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
		String out = printed(() -> {
			debug.out(Debug.OPTS_CAT_MIC, "mic trace");
			debug.out(Debug.OPTS_CAT_WRAP, "wrap trace");
			// Byte arrays are expected to print as hexadecimal pairs separated by spaces.
			debug.out(Debug.OPTS_CAT_MIC, new byte[] { 0x41, 0x42 });
		});
		assertTrue(out.contains("mic trace"));
		assertFalse(out.contains("wrap trace"));
		assertTrue(out.contains("41 42"));
		assertTrue(debug.toString().startsWith(Debug.class.getName()));

		debug.set(Debug.OPTS_ALL);
		assertTrue(debug.on(Debug.OPTS_CAT_QOP));
		debug.unset(Debug.OPTS_ALL);
		assertFalse(debug.on());
		debug.set(Debug.OPTS_CAT_WRAP);
		debug.set(Debug.OPTS_OFF);
		assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_WRAP, "off")));
	}
}
