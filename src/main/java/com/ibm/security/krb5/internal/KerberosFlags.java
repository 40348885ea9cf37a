/*
 * Holds flag bits in a BitSet and converts them to and from a DER BIT STRING whose first content
 * byte counts the unused bits.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.util.BitSet;

/**
 * Kerberos flags as a BIT STRING of 32 bits, bit 0 first
 * (RFC 4120 section 5.2.8).
 */
public class KerberosFlags {

	private final BitSet bits = new BitSet(32);

	public boolean get(int bit) {
		return bits.get(bit);
	}

	public void set(int bit, boolean value) {
		bits.set(bit, value);
	}

	public Der asn1Encode() {
		// Byte 0 is the unused-bit count, left at 0, and bytes 1 to 4 carry the 32 flags. Bit i
		// goes to the (0x80 >>> i % 8) place of byte 1 + i / 8, so bit 1 sets 0x40 in b[1].
		byte[] b = new byte[5];
		for (int i = 0; i < 32; i++)
			if (bits.get(i))
				b[1 + i / 8] |= 0x80 >>> (i % 8);
		return new Der(Der.BIT_STRING, b);
	}

	public static KerberosFlags parse(Der der) throws IOException {
		byte[] b = der.asBytes();
		if (der.tag != Der.BIT_STRING || b.length == 0)
			throw new IOException("DER: not a bit string");
		KerberosFlags flags = new KerberosFlags();
		// Every bit of the bytes after the first is read, and the unused-bit count is ignored. A
		// longer string sets bits past 31, and bits not present stay false.
		for (int i = 0; i < (b.length - 1) * 8; i++)
			flags.set(i, (b[1 + i / 8] & (0x80 >>> (i % 8))) != 0);
		return flags;
	}
}
