/*
 * Returns the system property named by Krb5Debug's fully qualified class name, or null when it is
 * unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/** Reads the Kerberos debug property, named after Krb5Debug. */
class DebugOptionsAction implements PrivilegedAction {

	public Object run() {
		return System.getProperty(Krb5Debug.class.getName());
	}
}
