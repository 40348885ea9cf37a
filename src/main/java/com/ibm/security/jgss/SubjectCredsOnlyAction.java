/*
 * Returns, as a privileged action, the javax.security.auth.useSubjectCredsOnly system property, or
 * null when it is unset.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads javax.security.auth.useSubjectCredsOnly. */
class SubjectCredsOnlyAction implements PrivilegedAction {

	public Object run() {
		return System.getProperty("javax.security.auth.useSubjectCredsOnly");
	}
}
