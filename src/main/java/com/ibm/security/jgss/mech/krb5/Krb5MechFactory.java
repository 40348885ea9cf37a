/*
 * Plugs the Kerberos V5 mechanism into the GSS framework: a static Provider maps the mechanism's
 * OID to this class's name, and the instance methods build the Kerberos name, credential and
 * context elements. The casts in the credential and context methods mean every element passed in
 * must come from this mechanism.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** The factory of the Kerberos V5 mechanism (RFC 1964). */
public class Krb5MechFactory implements MechanismFactory {

	private static final Oid mechOid;

	private static final Provider provider;

	static {
		Oid oid = null;
		try {
			// Built once; getMechOid and the provider entry below share this instance.
			oid = new Oid("1.2.840.113554.1.2.2");
		} catch (GSSException e) {
		}
		mechOid = oid;
		// An anonymous subclass, since this Provider constructor is protected.
		provider = new Provider("Krb5MechFactory", "1.0", "Kerberos V5 GSS-API mechanism") {
			private static final long serialVersionUID = 1L;
		};
		// The key is the prefix followed by the OID's dotted string and the value is this class's
		// name, which is how a provider names the factory for that OID.
		provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mechOid,
				Krb5MechFactory.class.getName());
	}

	public static Oid getMechOid() {
		return mechOid;
	}

	/** The provider whose entry names this factory for the mechanism. */
	public static Provider getProviderInstance() {
		return provider;
	}

	public Oid[] getNameTypes() {
		return KrbGssName.getSupportedNameTypes();
	}

	public GSSNameSpi getNameElement(String name, Oid nameType)
			throws GSSException {
		return new KrbGssName(name, nameType);
	}

	public GSSNameSpi getNameElement(byte[] name, Oid nameType)
			throws GSSException {
		return new KrbGssName(name, nameType);
	}

	public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
			int initLifetime, int acceptLifetime, int usage)
			throws GSSException {
		// A name element of another mechanism fails this cast with ClassCastException; a null name
		// reaches Krb5Credential, which then takes its name from the first key it finds.
		return new Krb5Credential((KrbGssName) name, initLifetime, acceptLifetime, usage);
	}

	public GSSContextSpi getMechanismContext(GSSNameSpi peer,
			GSSCredentialSpi myCred, int lifetime) throws GSSException {
		return new Krb5Context((KrbGssName) peer, (Krb5Credential) myCred, lifetime);
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred)
			throws GSSException {
		return new Krb5Context((Krb5Credential) myCred);
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred,
			GSSContext ctxt) throws GSSException {
		// Builds the same acceptor context as the one-argument form.
		return new Krb5Context((Krb5Credential) myCred);
	}

	public GSSContextSpi getMechanismContext(byte[] exportedContext)
			throws GSSException {
		return new Krb5Context(exportedContext);
	}
}
