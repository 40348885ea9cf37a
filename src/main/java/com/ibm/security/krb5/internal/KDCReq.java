/*
 * Wraps a request body in the KDC-REQ sequence and encodes it to bytes: pvno 5 goes in [1], the
 * message type in [2] and the body in [4], all inside [APPLICATION msgType]. padata [3] is never
 * written.
 */
package com.ibm.security.krb5.internal;

/** KDC-REQ (RFC 4120 section 5.4.1): AS-REQ is [APPLICATION 10]. */
public class KDCReq {

	public static final int KRB_AS_REQ = 10;

	private final int msgType;

	private final KDCReqBody body;

	public KDCReq(int msgType, KDCReqBody body) {
		this.msgType = msgType;
		this.body = body;
	}

	public KDCReqBody getRequestBody() {
		return body;
	}

	public byte[] asn1Encode() {
		return Der.app(msgType, Der.seq(Der.ctx(1, Der.integer(5)),
				Der.ctx(2, Der.integer(msgType)),
				Der.ctx(4, body.asn1Encode()))).encode();
	}
}
