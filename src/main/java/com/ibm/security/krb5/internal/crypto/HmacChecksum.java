/*
 * Splits the checksum into separate static steps. checkKeyUsage refuses usages outside the
 * Des3EType range, deriveKey produces a key for a usage, and computeMac keys the given Mac and
 * runs it over the data.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keyed checksum of the DES3 type (RFC 3961 section 6.3): an HMAC
 * over the data with a key derived for the key usage.
 */
public class HmacChecksum {

	public static void checkKeyUsage(int usage) {
		// Both ends of the range are allowed.
		if (usage < Des3EType.KD_AS_REQ_PA_ENC_TS || usage > Des3EType.KD_GSS_DES_SEQ)
			throw new IllegalArgumentException("key usage " + usage);
	}

	/** Derives the checksum key Kc for the usage through Des3EType. */
	public static byte[] deriveKey(Mac hmac, byte[] key, int usage)
			throws KrbCryptoException {
		byte[] constant = new byte[5];
		Des3EType.intToBytesMSBF(usage, constant);
		// Set after intToBytesMSBF, so byte 4 holds KD_CHECKSUM whatever that call wrote.
		constant[4] = Des3EType.KD_CHECKSUM;
		return Des3EType.deriveKey(key, constant);
	}

	public static byte[] computeMac(Mac hmac, byte[] key, byte[] data)
			throws GeneralSecurityException {
		// init rekeys the Mac, so one Mac object can serve several keys in turn.
		hmac.init(new SecretKeySpec(key, hmac.getAlgorithm()));
		return hmac.doFinal(data);
	}
}
