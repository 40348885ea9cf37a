/*
 * Builds one AS-REQ when constructed and keeps its encoding as the request to send. exchange()
 * then sends it to the KDCs of the client's realm, retries once over TCP when told the reply is
 * too big, turns a KRB-ERROR into a KrbException, and opens and checks the AS-REP. The reply field
 * keeps the parsed reply with its decrypted part attached.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.RandomBytesSource;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The AS exchange (RFC 4120 section 3.1): asks the KDCs of the client's
 * realm for a ticket to the server, without pre-authentication, and
 * opens the reply with the client's DES3 key.
 */
public class KrbAsExchange extends KdcCommunicator {

	/** How long the ticket asked for lasts by default, in milliseconds. */
	private static final long TICKET_LIFETIME = 24 * 3600 * 1000L;

	private final KDCReq asReq;

	private final EncryptionKey clientKey;

	/** The reply as it came, before its enc-part is opened. */
	KDCRep reply;

	/** lifetime: the seconds the ticket should last, 0 for TICKET_LIFETIME. */
	public KrbAsExchange(PrincipalName client, PrincipalName server,
			EncryptionKey clientKey, int lifetime) {
		this.clientKey = clientKey;
		// Four random bytes read as a positive number, then masked to a non-negative int: bytes FF
		// FF FF FF give -1, masked to 2147483647.
		int nonce = new BigInteger(1, RandomBytesSource.nextBytes(4)).intValue() & 0x7fffffff;
		// lifetime * 1000L is computed in long so large lifetimes do not overflow; lifetime 3600
		// ends the ticket an hour from now, while 0 or less ends it TICKET_LIFETIME from now.
		long till = System.currentTimeMillis() + (lifetime > 0 ? lifetime * 1000L : TICKET_LIFETIME);
		// Default KDC options, no from or renew time, and etype 16 as the only one asked for.
		asReq = new KDCReq(KDCReq.KRB_AS_REQ, new KDCReqBody(new KDCOptions(),
				client, server, null, new KerberosTime(till), null, nonce, new int[] { 16 }));
		request = asReq.asn1Encode();
	}

	/**
	 * Sends the request and returns the checked reply, its encKDCRepPart
	 * set. A KRB-ERROR becomes a KrbException with its error code; the
	 * request goes again over TCP when it is KRB_ERR_RESPONSE_TOO_BIG.
	 */
	public KDCRep exchange() throws IOException, KrbException {
		String realm = asReq.getRequestBody().getRealm();
		sendToRealm(realm);
		Der der = Der.parse(response);
		// Tag 0x7e opens an application-30 KRB-ERROR; its field 6 is the error code, and 52
		// triggers the single TCP retry.
		if (der.tag == 0x7e && der.inApp(30).need(6).asLong() == 52) {
			response = null;
			sendToRealmTcpFlag(realm, true);
			der = Der.parse(response);
		}
		// Also catches an error returned by the TCP retry; optional field 11, the error text,
		// becomes the message.
		if (der.tag == 0x7e) {
			Der error = der.inApp(30);
			Der text = error.get(11);
			throw new KrbException((int) error.need(6).asLong(),
					text == null ? null : text.asString(), false);
		}
		reply = new KDCRep(der, KDCRep.KRB_AS_REP);
		// The enc-part must use the client key's type before decryption is tried, else error 14.
		if (reply.encPart.etype != clientKey.getKeyType())
			throw new KrbApErrException(14);
		Des3EType des3 = new Des3EType();
		des3.decrypt(reply.encPart.cipher, clientKey.getBytes(), Des3EType.KD_AS_REP_ENCPART);
		byte[] plain = des3.decryptedData(reply.encPart.cipher);
		reply.encKDCRepPart = new EncKDCRepPart(Der.read(plain, new int[] { 0 }));
		// A nonce other than the one sent means the reply does not answer this request, so it
		// fails with error 41.
		if (reply.encKDCRepPart.nonce != asReq.getRequestBody().nonce)
			throw new KrbApErrException(41);
		KdcReplyValidator.validate(asReq, reply);
		return reply;
	}
}
