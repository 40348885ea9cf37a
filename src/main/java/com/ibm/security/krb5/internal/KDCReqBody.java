/*
 * Holds the fields of an AS request body and encodes them in field order [0] to [8]. The realm is
 * not stored; it is read from the client principal each time it is needed. from and rtime are
 * optional and are left out of the encoding when null, because Der.ctx returns null for them and
 * Der.seq skips nulls. The addresses field [9] is never written, and getAddresses always returns
 * null to match.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;

/** KDC-REQ-BODY (RFC 4120 section 5.4.1); it names no addresses. */
public class KDCReqBody {

	private final KDCOptions options;

	private final PrincipalName cname;

	private final PrincipalName sname;

	private final KerberosTime from;

	private final KerberosTime till;

	private final KerberosTime rtime;

	public final int nonce;

	private final int[] etypes;

	public KDCReqBody(KDCOptions options, PrincipalName cname,
			PrincipalName sname, KerberosTime from, KerberosTime till,
			KerberosTime rtime, int nonce, int[] etypes) {
		this.options = options;
		this.cname = cname;
		this.sname = sname;
		this.from = from;
		this.till = till;
		this.rtime = rtime;
		this.nonce = nonce;
		this.etypes = etypes;
	}

	public Der asn1Encode() {
		Der[] types = new Der[etypes.length];
		for (int i = 0; i < types.length; i++)
			types[i] = Der.integer(etypes[i]);
		return Der.seq(Der.ctx(0, options.asn1Encode()),
				Der.ctx(1, cname.asn1Encode()),
				Der.ctx(2, Der.string(getRealm())),
				Der.ctx(3, sname.asn1Encode()),
				Der.ctx(4, from == null ? null : from.asn1Encode()),
				Der.ctx(5, till.asn1Encode()),
				Der.ctx(6, rtime == null ? null : rtime.asn1Encode()),
				Der.ctx(7, Der.integer(nonce)),
				Der.ctx(8, Der.seq(types)));
	}

	public KDCOptions getOptions() {
		return options;
	}

	public PrincipalName getClient() {
		return cname;
	}

	public PrincipalName getServer() {
		return sname;
	}

	public String getRealm() {
		// This is null when the client principal was built without a realm.
		return cname.getRealmString();
	}

	public Der getAddresses() {
		return null;
	}

	public KerberosTime getStartTime() {
		return from;
	}

	public KerberosTime getEndTime() {
		return till;
	}

	public KerberosTime getRenewableTillTime() {
		return rtime;
	}
}
