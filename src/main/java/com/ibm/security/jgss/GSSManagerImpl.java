/*
 * Implements GSSManager by creating name, credential and context objects that are handed this
 * manager. Mechanism listing and provider ordering are delegated to a MechanismRegistry.
 * Package-level helpers look up a MechanismFactory for a mechanism Oid and ask it for a
 * mechanism-level name, credential or context element, raising BAD_MECH when no factory is found.
 * Well-known mechanism Oids are parsed once at class load from a string table. useSubjectCredsOnly
 * reads a setting under a privileged action, defaulting to true.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {

	/**
	 * Stays null if the static block fails before or at its assignment, in which case
	 * getKrb5MechType returns null.
	 */
	public static Oid MECH_TYPE_KRB5 = null;

	public static Oid MECH_TYPE_KRB5_RFC1510 = null;

	public static Oid MECH_TYPE_SPKM1 = null;

	public static Oid MECH_TYPE_SPKM2 = null;

	public static Oid MECH_TYPE_SPNEGO = null;

	/**
	 * Declared before the static block, so it is filled by the time that block runs. Entries 3 to
	 * 7 are parsed as Oids, and entries 0 to 2 are passed to I18NException when no factory is
	 * found.
	 */
	private static String[] strings = new String[] { decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")) };

	static {
		// The Oids are built in order, so an exception leaves the failing Oid and every later one
		// null while earlier ones stay set. The failure is logged through a new Debug under the
		// credential category, which loads Debug and makes it read its property.
		try {
			MECH_TYPE_KRB5 = new Oid(strings[6]);
			MECH_TYPE_KRB5_RFC1510 = new Oid(strings[3]);
			MECH_TYPE_SPKM1 = new Oid(strings[4]);
			MECH_TYPE_SPKM2 = new Oid(strings[5]);
			MECH_TYPE_SPNEGO = new Oid(strings[7]);
		} catch (Exception e) {
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL, new StringBuffer().append(
					decodeString(xorChars("")))
					.append(e).toString());
		}
	}

	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

	/**
	 * Derived from the prefix constant, so the two stay consistent if the prefix changes.
	 */
	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX
			.length();

	/**
	 * Every mechanism lookup and provider change goes through this registry. If building it throws
	 * GSSException, the constructor passes that exception on.
	 */
	private MechanismRegistry delegate = null;

	public GSSManagerImpl() throws GSSException {
		delegate = new MechanismRegistry();
	}

	public Oid[] getMechs() {
		return delegate.getMechs();
	}

	public Oid[] getMechsForName(Oid name_type) {
		return delegate.getMechsForName(name_type);
	}

	public Oid[] getNamesForMech(Oid mech) throws GSSException {
		return delegate.getNamesForMech(mech);
	}

	/**
	 * Arguments are passed along unchanged together with this manager, and nothing is validated
	 * here.
	 */
	public GSSName createName(String name, Oid name_type) throws GSSException {
		return new GSSNameImpl(this, name, name_type);
	}

	public GSSName createName(byte[] name, Oid name_type) throws GSSException {
		return new GSSNameImpl(this, name, name_type);
	}

	public GSSName createName(String name, Oid name_type, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, name, name_type, mech);
	}

	public GSSName createName(byte[] name, Oid name_type, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, name, name_type, mech);
	}

	public GSSCredential createCredential(int usage) throws GSSException {
		return new GSSCredentialImpl(this, usage);
	}

	public GSSCredential createCredential(GSSName aName, int lifetime,
			Oid mech, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
	}

	public GSSCredential createCredential(GSSName aName, int lifetime,
			Oid[] mech, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
	}

	public GSSContext createContext(GSSName peer, Oid mech,
			GSSCredential myCred, int lifetime) throws GSSException {
		return new GSSContextImpl(this, peer, mech, myCred, lifetime);
	}

	public GSSContext createContext(GSSCredential myCred) throws GSSException {
		return new GSSContextImpl(this, myCred);
	}

	public GSSContext createContext(byte[] ctxt) throws GSSException {
		return new GSSContextImpl(this, ctxt);
	}

	/**
	 * Provider placement is handled entirely by the registry.
	 */
	public void addProviderAtFront(Provider p, Oid mech_oid)
			throws GSSException {
		delegate.addProviderAtFront(p, mech_oid);
	}

	public void addProviderAtEnd(Provider p, Oid mech_oid)
			throws GSSException {
		delegate.addProviderAtEnd(p, mech_oid);
	}

	/**
	 * A missing setting gives true. Any value other than "true" in any case gives false, which is
	 * how Boolean.parseBoolean behaves.
	 */
	public static boolean useSubjectCredsOnly() {
		String useSubjectCredsOnly = (String) AccessController
				.doPrivileged(new SubjectCredsOnlyAction());

		if (useSubjectCredsOnly == null)
			return true;

		return Boolean.parseBoolean(useSubjectCredsOnly);
	}

	static final Oid getKrb5MechType() {
		return MECH_TYPE_KRB5;
	}

	MechanismFactory getMechanismFactory(Oid mech) {
		return delegate.getMechanismFactory(mech);
	}

	/**
	 * When no factory exists for mech, BAD_MECH is raised using strings[2] and mech's text. On
	 * that path mech.toString() is called.
	 */
	GSSNameSpi createMechName(String name, Oid name_type, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[2],
					new String[] { mech.toString() });
		}

		return factory.getNameElement(name, name_type);
	}

	GSSNameSpi createMechNameFromBytes(byte[] nameBytes, Oid name_type, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[2],
					new String[] { mech.toString() });
		}

		return factory.getNameElement(nameBytes, name_type);
	}

	/**
	 * Uses the same lookup as the name helpers but a different message entry, strings[1]. Initiate
	 * and accept lifetimes are passed separately to the factory.
	 */
	public GSSCredentialSpi createMechCredential(GSSNameSpi aName,
			int initLifetime, int acceptLifetime, int usage, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[1],
					new String[] { mech.toString() });
		}

		return factory.getCredentialElement(aName, initLifetime, acceptLifetime,
				usage);
	}

	/**
	 * The four context helpers share strings[0] for the missing-factory error. They differ only in
	 * which factory method they call: by peer and lifetime, by credential alone, with an existing
	 * GSSContext, or from exported bytes.
	 */
	public GSSContextSpi createMechContext(GSSNameSpi peer,
			GSSCredentialSpi myCred, int lifetime, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[0],
					new String[] { mech.toString() });
		}

		return factory.getMechanismContext(peer, myCred, lifetime);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[0],
					new String[] { mech.toString() });
		}

		return factory.getMechanismContext(myCred);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech,
			GSSContext ctxt) throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[0],
					new String[] { mech.toString() });
		}

		return factory.getMechanismContext(myCred, ctxt);
	}

	public GSSContextSpi createMechContext(byte[] exportedContext, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[0],
					new String[] { mech.toString() });
		}

		return factory.getMechanismContext(exportedContext);
	}

	/**
	 * Wraps an existing mechanism name element in a public name bound to this manager.
	 */
	public GSSNameImpl createName(GSSNameSpi nameSpi) throws GSSException {
		return new GSSNameImpl(this, nameSpi);
	}

	/**
	 * Package-private counterpart that wraps a mechanism credential element.
	 */
	GSSCredentialImpl createCredentialImpl(GSSCredentialSpi cred)
			throws GSSException {
		return new GSSCredentialImpl(this, cred);
	}

	// First decoding step: single-character strings get an extra mask.
	private static char[] xorChars(String st) {
		// Fresh array from toCharArray, masked in place by decodeString. The single-character mask
		// here is 0x75 rather than the 0x25 that Debug uses.
		char[] arr = st.toCharArray();

		if (arr.length == 1) {
			arr[0] ^= 0x75;
		}

		return arr;
	}

	// Second decoding step: each character is masked with a five-value key.
	private static String decodeString(char[] arr) {
		// Same scheme as in Debug, with its own five keys chosen by i % 5. For example, index 6
		// uses key 94.
		for (int i = 0; i < arr.length; i++) {
			char key;
			switch (i % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 94;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 117;
				break;
			}
			arr[i] ^= key;
		}

		return (new String(arr)).intern();
	}

}
