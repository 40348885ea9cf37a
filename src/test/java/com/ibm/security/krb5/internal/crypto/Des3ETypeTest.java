/*
 * Checks that Des3EType refuses bad arguments with IllegalArgumentException, and that well-formed
 * calls to encrypt, decrypt, deriveKey and stringToKey all end in KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Des3ETypeTest {

	final Des3EType des3 = new Des3EType();

	final byte[] key = new byte[Des3EType.KEY_SIZE];

	@Test
	public void inputChecksRaiseIllegalArgument() {
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 3));
		// A 16-byte key is refused, since the tests pass keys of Des3EType.KEY_SIZE bytes and only
		// those get past the argument checks.
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 3));
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], key, new byte[4], 3));
		// A 19-byte ciphertext is refused as an argument, while the 28-byte one in the next test
		// passes the checks and reaches the crypto layer.
		assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], key, 3));
		assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(new byte[5], 3));
		assertThrows(IllegalArgumentException.class, () -> Des3EType.stringToKey(null));
		// The two-argument encrypt, which takes no usage number, is not supported at all.
		assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], key));
	}

	/** JCA is asked for the hidden, empty cipher and MAC names. */
	@Test
	public void validCallsEndAtTheHiddenCipherName() {
		assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[8], key, Des3EType.KD_AP_REQ_AUTH));
		assertThrows(KrbCryptoException.class, () -> des3.decrypt(new byte[28], key, Des3EType.KD_AS_REP_ENCPART));
		assertThrows(KrbCryptoException.class, () -> Des3EType.deriveKey(key, Des3EType.KD_GSS_DES_SEQ));
		assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "EXAMPLE.COMalice"));
	}
}
