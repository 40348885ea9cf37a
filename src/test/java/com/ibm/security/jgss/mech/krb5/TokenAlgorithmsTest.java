/*
 * Checks that EncChecksumPair carries each encryption and checksum code it accepts through its
 * byte encoding and back unchanged. It also checks that codes it does not accept and malformed
 * encodings raise GSSException. KerberosMacChecksum refuses a null key outright, and with a key it
 * fails with the major code FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import org.ietf.jgss.GSSException;
import org.junit.Test;

/** EncChecksumPair's SGN_ALG and SEAL_ALG codes, and KerberosMacChecksum. */
public class TokenAlgorithmsTest {

	@Test
	public void encodedCodesDecodeBack() throws Exception {
		// Checksum 8 is held fixed here so that only the encryption code varies. The next loop
		// does the reverse and holds encryption 5 fixed.
		for (int enc : new int[] { 2, 4, 5 })
			assertEquals(enc, EncChecksumPair.decodeEncType(new EncChecksumPair(enc, 8).encodeEncType()));
		for (int cksum : new int[] { 6, 7, 8, 9 })
			assertEquals(cksum, EncChecksumPair.decodeChecksumType(new EncChecksumPair(5, cksum).encodeChecksumType()));
	}

	@Test
	public void rejectedCodesRaiseGSSException() {
		assertThrows(GSSException.class, () -> new EncChecksumPair(1, 8));
		assertThrows(GSSException.class, () -> new EncChecksumPair(5, 5));
		assertThrows(GSSException.class, () -> EncChecksumPair.decodeEncType(new byte[] { 0x7f, 0 }));
		assertThrows(GSSException.class, () -> EncChecksumPair.decodeEncType(new byte[] { 0x04, 1 }));
		assertThrows(GSSException.class, () -> EncChecksumPair.decodeChecksumType(new byte[] { 0x7f, 0 }));
		// A one-byte array is refused with GSSException rather than being read past its end.
		assertThrows(GSSException.class, () -> EncChecksumPair.decodeChecksumType(new byte[1]));
	}

	@Test
	public void macNeedsAKeyAndEndsAtTheHiddenMacName() {
		// A null key is a caller error and gives IllegalArgumentException, not GSSException.
		assertThrows(IllegalArgumentException.class,
				() -> new KerberosMacChecksum(null, new byte[3], Des3EType.KD_GSS_DES_MIC));
		GSSException e = assertThrows(GSSException.class, () -> new KerberosMacChecksum(
				new EncryptionKey(new byte[24], 16), new byte[3], Des3EType.KD_GSS_DES_MIC));
		assertEquals(GSSException.FAILURE, e.getMajor());
	}
}
