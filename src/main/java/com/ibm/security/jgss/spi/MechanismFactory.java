/*
 * Declares the factory each mechanism supplies: name elements from a string or bytes of a given
 * name type, a credential element for a name, lifetimes and usage, and context elements for an
 * initiator, an acceptor or an imported context.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's factory of name, credential and context elements. A
 * provider names its class, which has a public constructor without
 * arguments.
 */
public interface MechanismFactory {

	Oid[] getNameTypes();

	GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

	GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

	/**
	 * usage is a GSSCredential usage constant and decides which of the two lifetimes applies.
	 */
	GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
			int acceptLifetime, int usage) throws GSSException;

	/** An initiator's context toward peer. */
	GSSContextSpi getMechanismContext(GSSNameSpi peer,
			GSSCredentialSpi myCred, int lifetime) throws GSSException;

	/** An acceptor's context. */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myCred)
			throws GSSException;

	/** An acceptor's context for the context that owns it. */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext ctxt)
			throws GSSException;

	/** A context imported from the mechanism's part of an exported one. */
	GSSContextSpi getMechanismContext(byte[] exportedContext)
			throws GSSException;
}
