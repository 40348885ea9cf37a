/*
 * Holds a Kerberos key's bytes and type, built from raw values or a DER EncryptionKey, encoded
 * back to DER, and zeroed by destroy.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key: its bytes and its key type (the encryption type number).
 */
public class EncryptionKey {

	private final byte[] keyBytes;

	private final int keyType;

	public EncryptionKey(byte[] keyBytes, int keyType) {
		// Copies the caller's array, so destroy zeroes only this key's copy.
		this.keyBytes = keyBytes.clone();
		this.keyType = keyType;
	}

	/** Decodes EncryptionKey ::= SEQUENCE { keytype [0], keyvalue [1] }. */
	public EncryptionKey(Der der) throws IOException {
		// Field 1, the key value, and field 0, the key type, must both be present.
		this(der.need(1).asBytes(), (int) der.need(0).asLong());
	}

	public Der asn1Encode() {
		return Der.seq(Der.ctx(0, Der.integer(keyType)),
				Der.ctx(1, Der.octets(keyBytes)));
	}

	public byte[] getBytes() {
		// Returns the held array itself, so destroy also clears what callers got here.
		return keyBytes;
	}

	public int getKeyType() {
		return keyType;
	}

	public void destroy() {
		Arrays.fill(keyBytes, (byte) 0);
	}
}
