/*
 * Carries a Kerberos error code with the message; the constructors taking a class name always set
 * it to 0, and toString appends it.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * A Kerberos failure, with the Kerberos error code it carries
 * (RFC 4120 section 7.5.9), 0 where there is none.
 */
public class KrbException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int returnCode;

	public KrbException(int returnCode, String message, boolean terminating) {
		super(message);
		this.returnCode = returnCode;
	}

	public KrbException(String className, String message, Object[] args) {
		// With args, message and args go through PropertyResource's formatting; with null args,
		// message is used as given.
		super(args == null ? message : PropertyResource.getGeneralInstance()
				.getFormattedString(message, args));
		this.returnCode = 0;
	}

	public KrbException(String className, String message, boolean terminating) {
		this(0, message, terminating);
	}

	public int returnCode() {
		return returnCode;
	}

	public String toString() {
		// Code 52 with text t shows as the usual exception string followed by " (52)".
		return super.toString() + " (" + returnCode + ")";
	}
}
