/*
 * Fills new arrays from one shared SecureRandom. A count of zero gives an empty array, and a
 * negative count throws NegativeArraySizeException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/** Random bytes for confounders, nonces and sequence numbers. */
public class RandomBytesSource {

	private static final SecureRandom random = new SecureRandom();

	public static byte[] nextBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}
}
