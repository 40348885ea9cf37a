/*
 * Checks that Krb5Debug prints only for the levels that have been set, capturing its output
 * through DebugTest.printed, and that setting OFF silences it. The levels are read through static
 * calls, so the finally block resets them for the other tests.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ibm.security.jgss.DebugTest.printed;

import org.junit.Test;

public class Krb5DebugTest {

	@Test
	public void tracesTheLevelsThatAreSet() {
		Krb5Debug debug = new Krb5Debug("[kdc] ");
		try {
			assertFalse(Krb5Debug.on(Krb5Debug.KDC));
			debug.set(Krb5Debug.KDC);
			assertTrue(Krb5Debug.on(Krb5Debug.KDC));
			assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
			String out = printed(() -> {
				debug.out(Krb5Debug.KDC, "sent");
				debug.out(Krb5Debug.CRYPTO, "key");
				// Byte arrays are printed as hex, so the byte 0x0a shows up as 0A.
				debug.out(Krb5Debug.KDC, new byte[] { 0x0a });
			});
			assertTrue(out.contains("[kdc] sent"));
			assertFalse(out.contains("key"));
			assertTrue(out.contains("0A"));
			debug.unset(Krb5Debug.KDC);
			assertFalse(Krb5Debug.on());
			debug.set(Krb5Debug.ALL);
			assertTrue(Krb5Debug.on(Krb5Debug.TGS));
		} finally {
			debug.set(Krb5Debug.OFF);
		}
		// After OFF, tracing at TGS prints nothing at all.
		assertEquals("", printed(() -> debug.out(Krb5Debug.TGS, "off")));
	}
}
