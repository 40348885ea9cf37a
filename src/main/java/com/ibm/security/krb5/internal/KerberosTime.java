/*
 * Holds an instant in milliseconds, always whole seconds when built from a long, and converts it
 * to and from GeneralizedTime text of the form yyyyMMddHHmmssZ in UTC. It also compares instants
 * and checks one against the local clock.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** A Kerberos time: GeneralizedTime to the second, UTC. */
public class KerberosTime {

	/** Allowed clock skew, in milliseconds (RFC 4120's usual five minutes). */
	public static final long CLOCK_SKEW = 300 * 1000L;

	private final long millis;

	public KerberosTime(long millis) {
		// Integer division drops the milliseconds, so 1234567 becomes 1234000 and the value
		// survives encoding and parsing unchanged.
		this.millis = millis / 1000 * 1000;
	}

	public static KerberosTime now() {
		return new KerberosTime(System.currentTimeMillis());
	}

	public KerberosTime(Der der) throws IOException {
		if (der.tag != Der.GENERALIZED_TIME)
			throw new IOException("DER: not a time");
		try {
			// Text that does not fit the pattern becomes an IOException.
			millis = format().parse(der.asString()).getTime();
		} catch (ParseException e) {
			throw new IOException("DER: bad time " + der.asString());
		}
	}

	/**
	 * A new formatter on each call means no SimpleDateFormat instance is shared between threads.
	 */
	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public Der asn1Encode() {
		return new Der(Der.GENERALIZED_TIME, format().format(millis).getBytes());
	}

	public long getTime() {
		return millis;
	}

	public boolean isZero() {
		return millis == 0;
	}

	public boolean inClockSkew() {
		// The check is inclusive: a time 300000 ms ahead of or behind the local clock passes, and
		// 300001 ms does not.
		return Math.abs(System.currentTimeMillis() - millis) <= CLOCK_SKEW;
	}

	public boolean greaterThan(KerberosTime other) {
		return millis > other.millis;
	}

	public boolean equals(Object o) {
		return o instanceof KerberosTime && ((KerberosTime) o).millis == millis;
	}

	public int hashCode() {
		return Long.hashCode(millis);
	}
}
