/*
 * Returns, as a privileged action, the system property whose name is Debug's fully qualified class
 * name.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads the JGSS debug property, named after Debug. */
class DebugPropertyAction implements PrivilegedAction {

	public Object run() {
		return System.getProperty(Debug.class.getName());
	}
}
