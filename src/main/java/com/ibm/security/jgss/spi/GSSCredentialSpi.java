/*
 * Declares a mechanism's credential element: its principal name, the lifetime left for each role,
 * which roles it serves, its mechanism and its disposal.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** A mechanism's element of a credential. */
public interface GSSCredentialSpi {

	void dispose() throws GSSException;

	GSSNameSpi getName() throws GSSException;

	int getInitLifetime() throws GSSException;

	int getAcceptLifetime() throws GSSException;

	boolean isInitiatorCredential() throws GSSException;

	boolean isAcceptorCredential() throws GSSException;

	Oid getMechanism();
}
