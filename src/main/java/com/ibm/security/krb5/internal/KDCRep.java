/*
 * Decodes a KDC reply of the message type the caller names. It keeps the client name with its
 * realm, the ticket undecoded and the enc-part still encrypted; pvno, msg-type and padata are not
 * checked.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/**
 * KDC-REP (RFC 4120 section 5.4.2): AS-REP is [APPLICATION 11]. Its
 * encKDCRepPart is set once enc-part has been decrypted.
 */
public class KDCRep {

	public static final int KRB_AS_REP = 11;

	public final PrincipalName cname;

	/** The Ticket ([APPLICATION 1]) as it came. */
	public final Der ticket;

	public final EncryptedData encPart;

	public EncKDCRepPart encKDCRepPart;

	public KDCRep(Der der, int msgType) throws IOException {
		Der rep = der.inApp(msgType);
		// crealm [3] becomes the realm of cname [4].
		cname = new PrincipalName(rep.need(4), rep.need(3).asString());
		ticket = rep.need(5);
		encPart = new EncryptedData(rep.need(6));
	}
}
