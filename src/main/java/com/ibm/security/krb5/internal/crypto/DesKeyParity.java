/*
 * Sets the parity of eight bytes in place, starting at offset; the caller must leave eight bytes
 * from there.
 */
package com.ibm.security.krb5.internal.crypto;

/** Gives each byte of a DES key block odd parity in its low bit. */
public class DesKeyParity {

	public static void fixParity(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			int b = key[i] & 0xfe;
			// For example, 0x00 becomes 0x01 and 0x03 becomes 0x02, because only the top seven
			// bits decide.
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
	}
}
