/*
 * Tests KdcReplyValidator.validate against one fixed AS request. A reply built to match the
 * request must pass, and replies that each differ in one field must be refused with a
 * KrbApErrException whose return code is checked. reply() builds the AS-REP and its
 * already-decoded enc-part straight from DER, so no decryption is involved. assertRefused turns a
 * missing exception into a test failure.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.EncryptedData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

import org.junit.Test;

public class KdcReplyValidatorTest {

	/**
	 * The request and every reply share this value, so their times line up. It is read once, when
	 * the class loads.
	 */
	static final long NOW = System.currentTimeMillis();

	final KDCReq request;

	/**
	 * The request asks for alice's ticket to the service, with an end time one hour after NOW and
	 * the value 7, which reply() writes back into every enc-part.
	 */
	public KdcReplyValidatorTest() throws Exception {
		request = new KDCReq(KDCReq.KRB_AS_REQ, new KDCReqBody(new KDCOptions(),
				new PrincipalName("alice@EXAMPLE.COM"), new PrincipalName("service/host@EXAMPLE.COM"),
				null, new KerberosTime(NOW + 3600000), null, 7, new int[] { 16 }));
	}

	/** An AS-REP, its enc-part decoded, as the KDC would send it. */
	static KDCRep reply(String client, String server, String realm, int flag,
			long start, long end) throws Exception {
		PrincipalName cname = new PrincipalName(client);
		// The outer reply holds only the client realm and name, an empty element under tag 0x61 as
		// its ticket, and an empty encrypted part.
		Der rep = Der.app(11, Der.seq(Der.ctx(3, Der.string(cname.getRealmString())),
				Der.ctx(4, cname.asn1Encode()), Der.ctx(5, new Der(0x61, new byte[0])),
				Der.ctx(6, new EncryptedData(16, new byte[0]).asn1Encode())));
		// Exactly one flag bit is set, chosen by the caller, so a test can vary the flags on their
		// own.
		KerberosFlags flags = new KerberosFlags();
		flags.set(flag, true);
		// The enc-part repeats the request's 7, an auth time of NOW, and the caller's start time,
		// end time, realm and server name. Each refusal below can therefore come from a single
		// changed field.
		Der part = Der.app(25, Der.seq(Der.ctx(0, new EncryptionKey(new byte[24], 16).asn1Encode()),
				Der.ctx(2, Der.integer(7)), Der.ctx(4, flags.asn1Encode()),
				Der.ctx(5, new KerberosTime(NOW).asn1Encode()),
				Der.ctx(6, new KerberosTime(start).asn1Encode()),
				Der.ctx(7, new KerberosTime(end).asn1Encode()),
				Der.ctx(9, Der.string(realm)), Der.ctx(10, new PrincipalName(server).asn1Encode())));
		KDCRep reply = new KDCRep(rep, KDCRep.KRB_AS_REP);
		// The decoded part is assigned directly, so validate reads it without needing any key.
		reply.encKDCRepPart = new EncKDCRepPart(part);
		return reply;
	}

	/**
	 * Passes only if validate throws KrbApErrException with the given return code. A normal return
	 * reaches fail(), and its AssertionError is not caught here.
	 */
	void assertRefused(int code, KDCRep reply) {
		try {
			KdcReplyValidator.validate(request, reply);
			fail();
		} catch (KrbApErrException e) {
			assertEquals(code, e.returnCode());
		}
	}

	@Test
	public void matchingReplyPassesAndEachMismatchIsRefused() throws Exception {
		String alice = "alice@EXAMPLE.COM";
		String service = "service/host@EXAMPLE.COM";
		long end = NOW + 3600000;
		// Every argument matches the request, so this call must return normally.
		KdcReplyValidator.validate(request, reply(alice, service, "EXAMPLE.COM", 10, NOW, end));
		assertRefused(41, reply("bob@EXAMPLE.COM", service, "EXAMPLE.COM", 10, NOW, end));
		assertRefused(41, reply(alice, "other/host@EXAMPLE.COM", "EXAMPLE.COM", 10, NOW, end));
		assertRefused(41, reply(alice, service, "OTHER.COM", 10, NOW, end));
		assertRefused(41, reply(alice, service, "EXAMPLE.COM", 1, NOW, end)); // forwardable
		// An end time one second past the requested one is refused with the same code as a name
		// mismatch.
		assertRefused(41, reply(alice, service, "EXAMPLE.COM", 10, NOW, end + 1000));
		// A start time one hour before NOW is the only mismatch here that gives code 37 rather
		// than 41.
		assertRefused(37, reply(alice, service, "EXAMPLE.COM", 10, NOW - 3600000, end));
	}
}
