/*
 * Declares a mechanism name element: its provider and mechanism, comparison with another element,
 * its exported form, its string form with name type, and whether it is anonymous.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** A mechanism's element of a name: a mechanism name (MN). */
public interface GSSNameSpi {

	Provider getProvider();

	boolean equals(GSSNameSpi name) throws GSSException;

	/** The mechanism's part of the exported-name token. */
	byte[] export() throws GSSException;

	Oid getMechanism();

	String toString();

	boolean isAnonymousName();

	Oid getStringNameType();
}
