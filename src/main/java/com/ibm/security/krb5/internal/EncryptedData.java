/*
 * Holds an etype and cipher bytes and converts them to and from DER; the kvno field is neither
 * read nor written.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;

/** EncryptedData ::= SEQUENCE { etype [0], kvno [1] OPTIONAL, cipher [2] }. */
public class EncryptedData {

	public final int etype;

	public final byte[] cipher;

	public EncryptedData(int etype, byte[] cipher) {
		this.etype = etype;
		// The array is stored as passed, with no copy made here.
		this.cipher = cipher;
	}

	public EncryptedData(Der der) throws IOException {
		this((int) der.need(0).asLong(), der.need(2).asBytes());
	}

	public Der asn1Encode() {
		return Der.seq(Der.ctx(0, Der.integer(etype)),
				Der.ctx(2, Der.octets(cipher)));
	}
}
