/*
 * Holds one credential element per mechanism, keyed by OID in the order they were acquired, and
 * answers the GSSCredential queries from them. Every constructor goes through add, which asks the
 * manager for an element built from the name's element for that mechanism. Queries without a
 * mechanism use the first element or combine all of them. Queries for one mechanism report
 * BAD_MECH when it is missing, and NO_CRED once the credential is empty, as after dispose.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** A credential: one element for each mechanism it was acquired for. */
public class GSSCredentialImpl implements GSSCredential {

	private final GSSManagerImpl manager;

	/**
	 * Insertion order makes the first acquired mechanism the one that first() and getName() use.
	 */
	private final Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();

	GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
		this(manager, null, DEFAULT_LIFETIME, (Oid[]) null, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
			Oid mech, int usage) throws GSSException {
		this(manager, name, lifetime, mech == null ? null : new Oid[] { mech }, usage);
	}

	/** With no mechanisms named, the manager's first (default) one. */
	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
			Oid[] mechs, int usage) throws GSSException {
		this.manager = manager;
		// A mechanism listed twice in mechs makes add throw DUPLICATE_ELEMENT on its second entry.
		if (mechs == null)
			mechs = new Oid[] { manager.getMechs()[0] };
		for (Oid mech : mechs)
			add(name, lifetime, lifetime, mech, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi cred) {
		this.manager = manager;
		elements.put(cred.getMechanism(), cred);
	}

	/** This credential's element for mech; NO_CRED when it has none. */
	GSSCredentialSpi getElement(Oid mech) throws GSSException {
		GSSCredentialSpi cred = elements.get(mech);
		// Unlike element(), this reports NO_CRED for any missing mechanism, whether or not the
		// credential is empty.
		if (cred == null)
			throw new GSSException(GSSException.NO_CRED);
		return cred;
	}

	private GSSCredentialSpi element(Oid mech) throws GSSException {
		GSSCredentialSpi cred = mech == null ? null : elements.get(mech);
		if (cred == null)
			throw new GSSException(elements.isEmpty() ? GSSException.NO_CRED
					: GSSException.BAD_MECH);
		return cred;
	}

	private GSSCredentialSpi first() throws GSSException {
		return element(elements.isEmpty() ? null : elements.keySet().iterator().next());
	}

	public void dispose() throws GSSException {
		for (GSSCredentialSpi cred : elements.values())
			cred.dispose();
		elements.clear();
	}

	public GSSName getName() throws GSSException {
		return manager.createName(first().getName());
	}

	public GSSName getName(Oid mech) throws GSSException {
		return manager.createName(element(mech).getName());
	}

	public int getRemainingLifetime() throws GSSException {
		// Called only for its exception: an empty credential fails with NO_CRED.
		first();
		// Starts at INDEFINITE_LIFETIME and keeps the smallest value. An element counts its
		// initiate lifetime if it can initiate, else its accept lifetime; elements at 300 and 120
		// give 120.
		int least = INDEFINITE_LIFETIME;
		for (GSSCredentialSpi cred : elements.values())
			least = Math.min(least, cred.isInitiatorCredential()
					? cred.getInitLifetime() : cred.getAcceptLifetime());
		return least;
	}

	public int getRemainingInitLifetime(Oid mech) throws GSSException {
		return element(mech).getInitLifetime();
	}

	public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
		return element(mech).getAcceptLifetime();
	}

	public int getUsage() throws GSSException {
		first();
		boolean init = false;
		boolean accept = false;
		for (GSSCredentialSpi cred : elements.values()) {
			init |= cred.isInitiatorCredential();
			accept |= cred.isAcceptorCredential();
		}
		return usage(init, accept);
	}

	public int getUsage(Oid mech) throws GSSException {
		GSSCredentialSpi cred = element(mech);
		return usage(cred.isInitiatorCredential(), cred.isAcceptorCredential());
	}

	private static int usage(boolean init, boolean accept) {
		// Both flags give INITIATE_AND_ACCEPT, and initiate alone gives INITIATE_ONLY.
		return init && accept ? INITIATE_AND_ACCEPT : init ? INITIATE_ONLY : ACCEPT_ONLY;
	}

	public Oid[] getMechs() throws GSSException {
		return elements.keySet().toArray(new Oid[0]);
	}

	public void add(GSSName name, int initLifetime, int acceptLifetime,
			Oid mech, int usage) throws GSSException {
		if (elements.containsKey(mech))
			throw new GSSException(GSSException.DUPLICATE_ELEMENT);
		// A null name is passed to the manager as a null name element.
		GSSNameSpi nameElement = name == null ? null : ((GSSNameImpl) name).getElement(mech);
		elements.put(mech, manager.createMechCredential(nameElement,
				initLifetime, acceptLifetime, usage, mech));
	}

	/** Equal when acquired over the same mechanisms for the same principal. */
	public boolean equals(Object o) {
		if (!(o instanceof GSSCredentialImpl))
			return false;
		Map<Oid, GSSCredentialSpi> other = ((GSSCredentialImpl) o).elements;
		if (!elements.keySet().equals(other.keySet()))
			return false;
		try {
			for (Oid mech : elements.keySet())
				if (!elements.get(mech).getName().equals(other.get(mech).getName()))
					return false;
		} catch (GSSException e) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes only the mechanism set, so credentials that equals() finds equal, which share that
	 * set, always hash alike.
	 */
	public int hashCode() {
		return elements.keySet().hashCode();
	}
}
