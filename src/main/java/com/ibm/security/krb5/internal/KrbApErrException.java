/*
 * Carries a Kerberos error code and an optional text to KrbException, always passing false as the
 * third argument.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/** A Kerberos application error, with its RFC 4120 error code. */
public class KrbApErrException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KrbApErrException(int code) {
		super(code, null, false);
	}

	public KrbApErrException(int code, String message, Object[] args) {
		// With args, message is the pattern handed to PropertyResource's getFormattedString
		// together with args; with null args it is used as it stands.
		super(code, args == null ? message : PropertyResource
				.getGeneralInstance().getFormattedString(message, args), false);
	}
}
