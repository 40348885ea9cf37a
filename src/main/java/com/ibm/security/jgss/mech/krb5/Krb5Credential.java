/*
 * Gathers one Kerberos principal's keys when built and throws NO_CRED if none are found. The
 * current JAAS Subject's KerberosKeys come first, then, for an acceptor, its KeyTabs; only when
 * these give nothing is the keytab named in krb5.conf tried. Every key passes through add(), which
 * names the credential from the first key when no name was asked for and copies the keys that
 * match. Contexts fetch keys by type through getKey(), and dispose() zeroes them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A Kerberos credential element: a principal's keys, from the current
 * JAAS Subject (its KerberosKeys, and for an acceptor its KeyTabs), or,
 * when GSSManagerImpl.useSubjectCredsOnly() is false and the Subject
 * has none, from the keytab that krb5.conf names.
 */
class Krb5Credential implements GSSCredentialSpi {

	private KrbGssName name;

	private final List<EncryptionKey> keys = new ArrayList<EncryptionKey>();

	private final int initLifetime;

	private final int acceptLifetime;

	private final long acquired = System.currentTimeMillis();

	Krb5Credential(KrbGssName name, int initLifetime, int acceptLifetime,
			int usage) throws GSSException {
		boolean init = usage != GSSCredential.ACCEPT_ONLY;
		boolean accept = usage != GSSCredential.INITIATE_ONLY;
		// A role not asked for gets lifetime 0, which is what the is...Credential methods test:
		// ACCEPT_ONLY with DEFAULT_LIFETIME gives init 0 and accept INDEFINITE_LIFETIME.
		this.initLifetime = init ? lifetime(initLifetime) : 0;
		this.acceptLifetime = accept ? lifetime(acceptLifetime) : 0;
		this.name = name;
		String principal = name == null ? null : name.toString();

		// Null when no Subject is bound to the caller's access-control context; then only the
		// keytab fallback can supply keys.
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject != null) {
			for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class))
				if (principal == null || principal.equals(key.getPrincipal().getName()))
					add(new KerberosKey[] { key });
			// With no name asked for, a keytab not bound to one principal adds nothing.
			if (accept)
				for (KeyTab keyTab : subject.getPrivateCredentials(KeyTab.class))
					add(principal != null ? keyTab.getKeys(new KerberosPrincipal(principal))
							: keyTab.getPrincipal() != null ? keyTab.getKeys(keyTab.getPrincipal())
							: new KerberosKey[0]);
		}
		if (keys.isEmpty() && principal != null && !GSSManagerImpl.useSubjectCredsOnly()) {
			String path = null;
			try {
				// A KrbException leaves path null, which skips the fallback and ends in NO_CRED.
				path = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
			} catch (KrbException e) {
			}
			// A leading FILE: is stripped, so FILE:x.keytab opens x.keytab.
			if (path != null)
				add(KeyTab.getInstance(new File(path.replaceFirst("^FILE:", "")))
						.getKeys(new KerberosPrincipal(principal)));
		}
		if (keys.isEmpty())
			throw new GSSException(GSSException.NO_CRED);
	}

	private static int lifetime(int requested) {
		return requested == GSSCredential.DEFAULT_LIFETIME
				? GSSCredential.INDEFINITE_LIFETIME : requested;
	}

	/** Adds one principal's keys; the first principal found names this credential. */
	private void add(KerberosKey[] found) throws GSSException {
		for (KerberosKey key : found) {
			// The first key's principal names an unnamed credential, so the check below then drops
			// keys of any other principal.
			if (name == null) {
				try {
					name = new KrbGssName(new PrincipalName(key.getPrincipal().getName()));
				} catch (KrbException e) {
					throw new GSSException(GSSException.BAD_NAME);
				}
			}
			if (name.toString().equals(key.getPrincipal().getName()))
				keys.add(new EncryptionKey(key.getEncoded(), key.getKeyType()));
		}
	}

	/** This principal's key of the given type, or null. */
	EncryptionKey getKey(int keyType) {
		for (EncryptionKey key : keys)
			if (key.getKeyType() == keyType)
				return key;
		return null;
	}

	public void dispose() throws GSSException {
		for (EncryptionKey key : keys)
			key.destroy();
		keys.clear();
	}

	public GSSNameSpi getName() throws GSSException {
		return name;
	}

	/** The seconds left of a lifetime that started at acquisition. */
	private int remaining(int lifetime) {
		if (lifetime == GSSCredential.INDEFINITE_LIFETIME)
			return lifetime;
		// Elapsed time is cut to whole seconds and the result floored at 0: lifetime 3600 after
		// 90.5 s gives 3600 - 90 = 3510.
		return (int) Math.max(0, lifetime - (System.currentTimeMillis() - acquired) / 1000);
	}

	public int getInitLifetime() throws GSSException {
		return remaining(initLifetime);
	}

	public int getAcceptLifetime() throws GSSException {
		return remaining(acceptLifetime);
	}

	/**
	 * Tests the lifetime set at construction, not what remains, so it stays true after that time
	 * has run out.
	 */
	public boolean isInitiatorCredential() throws GSSException {
		return initLifetime > 0;
	}

	public boolean isAcceptorCredential() throws GSSException {
		return acceptLifetime > 0;
	}

	public Oid getMechanism() {
		return Krb5MechFactory.getMechOid();
	}
}
