/*
 * Decodes the decrypted enc-part of a KDC reply into final fields: the key, nonce, flags, times,
 * server realm and name, and the client addresses kept as raw DER. The optional starttime and
 * renew-till become null when absent, and fields [1], [3] and [5] are not read.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/**
 * EncKDCRepPart (RFC 4120 section 5.4.2), as [APPLICATION 25] for AS
 * or [APPLICATION 26], which some KDCs send for AS too.
 */
public class EncKDCRepPart {

	public final EncryptionKey key;

	public final long nonce;

	public final KerberosFlags flags;

	public final KerberosTime starttime;

	public final KerberosTime endtime;

	public final KerberosTime renewTill;

	public final String srealm;

	public final PrincipalName sname;

	public final Der caddr;

	public EncKDCRepPart(Der der) throws IOException {
		// 0x7a is 0x60 | 26; any other tag goes to inApp(25), which throws unless the tag is
		// [APPLICATION 25].
		Der part = der.tag == 0x7a ? der.inApp(26) : der.inApp(25);
		key = new EncryptionKey(part.need(0));
		nonce = part.need(2).asLong();
		flags = KerberosFlags.parse(part.need(4));
		starttime = part.get(6) == null ? null : new KerberosTime(part.get(6));
		endtime = new KerberosTime(part.need(7));
		renewTill = part.get(8) == null ? null : new KerberosTime(part.get(8));
		srealm = part.need(9).asString();
		// The server name takes srealm as its realm because the name field carries none.
		sname = new PrincipalName(part.need(10), srealm);
		caddr = part.get(11);
	}
}
