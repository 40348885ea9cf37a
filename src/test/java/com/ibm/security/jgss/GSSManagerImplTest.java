/*
 * Exercises GSSManagerImpl with the Kerberos mechanism. It covers which mechanisms and name types
 * are reported, adding a provider for a further mechanism, creating, comparing, exporting and
 * importing names, and acquiring credentials from a Subject or a keytab. The KDC from
 * StandInKdc.start runs once for the whole class, and its keytab supplies the keys for the client
 * and service principals the tests name. Failures are checked by GSS major status, not by message
 * text.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import kdc.StandInKdc;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mechanisms, providers, names and credentials through GSSManagerImpl. */
public class GSSManagerImplTest {

	static final Oid KRB5 = Krb5MechFactory.getMechOid();

	static StandInKdc kdc;

	@BeforeClass
	public static void startKdc() throws Exception {
		kdc = StandInKdc.start();
	}

	static void assertMajor(int major, GSSException e) {
		// e.toString() is the assertion message, so a wrong major code shows the whole exception.
		assertEquals(e.toString(), major, e.getMajor());
	}

	@Test
	public void listsKerberosWithItsNameTypes() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		assertArrayEquals(new Oid[] { KRB5 }, manager.getMechs());
		List<Oid> types = Arrays.asList(manager.getNamesForMech(KRB5));
		assertTrue(types.containsAll(Arrays.asList(GSSName.NT_USER_NAME,
				GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_EXPORT_NAME,
				GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)));
		assertArrayEquals(new Oid[] { KRB5 }, manager.getMechsForName(GSSName.NT_USER_NAME));
		// No mechanism lists the anonymous name type, so the result is empty.
		assertEquals(0, manager.getMechsForName(GSSName.NT_ANONYMOUS).length);
		try {
			// An OID that no provider offers gives BAD_MECH.
			manager.getNamesForMech(new Oid("1.2.3.4"));
			fail();
		} catch (GSSException e) {
			assertMajor(GSSException.BAD_MECH, e);
		}
	}

	@Test
	public void addsProviderForMechanism() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		Oid other = new Oid("1.2.3.4");
		Provider p = new Provider("test", "1.0", "test") {
			private static final long serialVersionUID = 1L;
		};
		// The property maps the prefix plus the OID to the Kerberos factory class, so that factory
		// serves the new OID.
		p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + other, Krb5MechFactory.class.getName());
		manager.addProviderAtEnd(p, other);
		// addProviderAtEnd places the new mechanism after Kerberos.
		assertEquals(Arrays.asList(KRB5, other), Arrays.asList(manager.getMechs()));
		try {
			manager.addProviderAtFront(p, new Oid("1.2.3.5"));
			fail();
		} catch (GSSException e) {
			assertMajor(GSSException.BAD_MECH, e);
		}
	}

	@Test
	public void createsComparesExportsAndImportsNames() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		GSSName alice = manager.createName(StandInKdc.CLIENT, GSSName.NT_USER_NAME);
		GSSName mn = manager.createName(StandInKdc.CLIENT, GSSName.NT_USER_NAME, KRB5);
		assertFalse(alice.isMN());
		assertTrue(mn.isMN());
		// A mechanism name equals the plain name it was made from.
		assertEquals(alice, mn);
		assertFalse(mn.equals(manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME, KRB5)));
		GSSName bare = manager.createName("alice", GSSName.NT_USER_NAME);
		// A name without a realm still equals its canonical form and has the same hash.
		assertEquals(bare, bare.canonicalize(KRB5));
		assertEquals(bare.hashCode(), bare.canonicalize(KRB5).hashCode());

		byte[] token = alice.canonicalize(KRB5).export();
		// An exported name token begins with the byte 0x04, the token identifier of RFC 2743.
		assertEquals(0x04, token[0]);
		GSSName imported = manager.createName(token, GSSName.NT_EXPORT_NAME);
		assertEquals(mn, imported);
		assertEquals(StandInKdc.CLIENT, imported.toString());
		// Import restores the user-name type as well as the string.
		assertEquals(GSSName.NT_USER_NAME, imported.getStringNameType());

		try {
			// A token cut short by three bytes is refused with BAD_NAME.
			manager.createName(Arrays.copyOf(token, token.length - 3), GSSName.NT_EXPORT_NAME);
			fail();
		} catch (GSSException e) {
			assertMajor(GSSException.BAD_NAME, e);
		}
		try {
			// Only mechanism names can be exported, and alice was created without a mechanism.
			alice.export();
			fail();
		} catch (GSSException e) {
			assertMajor(GSSException.NAME_NOT_MN, e);
		}
	}

	/** The realm property's name is hidden: System.getProperty refuses it. */
	@Test(expected = IllegalArgumentException.class)
	public void hostBasedServiceNameEndsAtHiddenRealmProperty() throws Exception {
		new GSSManagerImpl().createName("service@localhost", GSSName.NT_HOSTBASED_SERVICE, KRB5);
	}

	/**
	 * Runs createCredential as the given Subject so the mechanism sees that Subject's credentials;
	 * a null name asks for the default principal. PrivilegedActionException is unwrapped so
	 * callers catch the GSSException itself.
	 */
	static GSSCredential acquire(Subject subject, String name, int usage) throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		GSSName gssName = name == null ? null : manager.createName(name, GSSName.NT_USER_NAME);
		try {
			return Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () -> manager
					.createCredential(gssName, GSSCredential.DEFAULT_LIFETIME, KRB5, usage));
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}

	@Test
	public void acquiresCredentialsFromSubjectOrKeytab() throws Exception {
		KeyTab keyTab = KeyTab.getInstance(kdc.keytab());
		Subject subject = new Subject();
		// Only the client's keys go into this Subject, as KerberosKey objects.
		subject.getPrivateCredentials().addAll(Arrays.asList(
				keyTab.getKeys(new KerberosPrincipal(StandInKdc.CLIENT))));
		GSSCredential init = acquire(subject, null, GSSCredential.INITIATE_ONLY);
		assertEquals(StandInKdc.CLIENT, init.getName().toString());
		assertEquals(GSSCredential.INITIATE_ONLY, init.getUsage());
		// Naming the client explicitly gives a credential equal to the default one.
		assertEquals(init, acquire(subject, StandInKdc.CLIENT, GSSCredential.INITIATE_ONLY));

		Subject acceptor = new Subject();
		// The acceptor holds the KeyTab object itself rather than keys taken from it.
		acceptor.getPrivateCredentials().add(keyTab);
		GSSCredential accept = acquire(acceptor, StandInKdc.SERVICE, GSSCredential.ACCEPT_ONLY);
		assertEquals(StandInKdc.SERVICE, accept.getName().toString());
		assertEquals(GSSCredential.ACCEPT_ONLY, accept.getUsage());

		try {
			// An empty Subject holds no credentials, so acquisition fails with NO_CRED.
			acquire(new Subject(), StandInKdc.CLIENT, GSSCredential.INITIATE_ONLY);
			fail();
		} catch (GSSException e) {
			assertMajor(GSSException.NO_CRED, e);
		}
		// With useSubjectCredsOnly false, credentials may be found outside the Subject, so an
		// empty Subject now yields the service credential.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		try {
			GSSCredential fromFile = acquire(new Subject(), StandInKdc.SERVICE, GSSCredential.ACCEPT_ONLY);
			assertEquals(StandInKdc.SERVICE, fromFile.getName().toString());
		} finally {
			// The property is cleared in finally so later tests see the default again.
			System.clearProperty("javax.security.auth.useSubjectCredsOnly");
		}
	}
}
