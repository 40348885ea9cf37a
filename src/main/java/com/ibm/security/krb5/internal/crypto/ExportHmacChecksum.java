/*
 * Has the same deriveKey shape as HmacChecksum for key type 24, but never derives a key and throws
 * NoSuchAlgorithmException for every input.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * Key derivation for the checksums of key type 24, an export type that
 * this library does not have: DES3 (etype 16) is its only encryption
 * type, so this always refuses.
 */
public class ExportHmacChecksum {

	public static byte[] deriveKey(Mac hmac, byte[] key, int usage,
			boolean exportable) throws GeneralSecurityException {
		throw new NoSuchAlgorithmException("key type 24");
	}
}
