/*
 * Drives GSSManagerImpl contexts for the Kerberos mechanism against the KDC started by StandInKdc,
 * and checks which GSSException major code each path ends with. Credentials are supplied by
 * putting keys or a KeyTab into a Subject and running the call inside Subject.doAs through as().
 * expectGss then catches the GSSException so the test can assert its major code and inspect its
 * cause. Tokens are built by hand: frame() wraps an OID, a two-byte token id and a body.
 * apReqForService() fills such a frame with a ticket from the KDC, and exported() writes the byte
 * layout that createContext(byte[]) imports.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.EncryptedData;
import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import kdc.StandInKdc;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

/** Kerberos contexts through GSSManagerImpl, against the stand-in KDC. */
public class KerberosContextTest {

	/**
	 * Every context and credential here asks for this OID, and frame() writes its DER form into
	 * the tokens.
	 */
	static final Oid KRB5 = Krb5MechFactory.getMechOid();

	static KeyTab keyTab;

	@BeforeClass
	public static void startKdc() throws Exception {
		// StandInKdc.start returns its cached instance after the first call, so this class and
		// KrbAsExchangeTest share one KDC and one krb5.conf.
		keyTab = KeyTab.getInstance(StandInKdc.start().keytab());
	}

	/**
	 * Rethrows the action's own checked exception in place of PrivilegedActionException, so
	 * callers can catch GSSException directly.
	 */
	static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
		try {
			return Subject.doAs(subject, action);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}

	/**
	 * Runs the action under an empty Subject. Where credentials matter, the action calls as()
	 * again with the subject that holds them, and that inner subject is the one in effect. A
	 * normal return fails the test, and any exception other than GSSException propagates.
	 */
	static GSSException expectGss(int major, PrivilegedExceptionAction<?> action) throws Exception {
		try {
			as(new Subject(), action);
		} catch (GSSException e) {
			// The exception's text is used as the assertion message, so a wrong major code shows
			// the whole error.
			assertEquals(e.toString(), major, e.getMajor());
			return e;
		}
		throw new AssertionError("no GSSException");
	}

	/**
	 * The content is the OID's DER, then the token id bytes, then the body, all inside one DER
	 * element with tag 0x60. For example, the AP-REQ frame uses id bytes 1, 0.
	 */
	static byte[] frame(Oid mech, byte[] tokId, byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(mech.getDER());
		out.write(tokId);
		out.write(body);
		return new Der(0x60, out.toByteArray()).encode();
	}

	@Test
	public void initiatorReachesKdcAndEndsAtDecryption() throws Exception {
		Subject subject = new Subject();
		// Only alice's keys go into the subject, so the initiator credential can be built for the
		// client.
		subject.getPrivateCredentials().addAll(Arrays.asList(
				keyTab.getKeys(new KerberosPrincipal(StandInKdc.CLIENT))));
		GSSManagerImpl manager = new GSSManagerImpl();
		GSSName service = manager.createName(StandInKdc.SERVICE, GSSName.NT_USER_NAME);
		// Starting the initiator with an empty input token must end in FAILURE rather than return
		// a token.
		GSSException e = expectGss(GSSException.FAILURE, () -> as(subject, () -> {
			GSSCredential cred = manager.createCredential(GSSCredential.INITIATE_ONLY);
			GSSContext context = manager.createContext(service, KRB5, cred, GSSContext.DEFAULT_LIFETIME);
			return context.initSecContext(new byte[0], 0, 0);
		}));
		assertTrue(e.getCause() instanceof KrbCryptoException);

		// A disposed credential must give NO_CRED when a context is built on it, even though the
		// subject still holds alice's keys.
		GSSCredential disposed = as(subject, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
		disposed.dispose();
		expectGss(GSSException.NO_CRED, () -> as(subject, () -> manager.createContext(service, KRB5,
				disposed, GSSContext.DEFAULT_LIFETIME).initSecContext(new byte[0], 0, 0)));
	}

	/** An AP-REQ token with the KDC's real ticket for the service. */
	static byte[] apReqForService() throws Exception {
		// The AS exchange is run only to obtain a ticket. The reply is decoded before exchange()
		// throws, so asExchange.reply.ticket holds the ticket the KDC issued.
		KrbAsExchange asExchange = new KrbAsExchange(new PrincipalName(StandInKdc.CLIENT),
				new PrincipalName(StandInKdc.SERVICE), new EncryptionKey(new byte[24], 16), 0);
		// Only KrbCryptoException is swallowed here; any other exception reaches the calling test.
		try {
			asExchange.exchange();
			fail();
		} catch (KrbCryptoException expected) {
		}
		// The AP-REQ carries the integers 5 and 14, empty options, the KDC's ticket, and an
		// encrypted part of 48 zero bytes under type 16.
		Der apReq = Der.app(14, Der.seq(Der.ctx(0, Der.integer(5)), Der.ctx(1, Der.integer(14)),
				Der.ctx(2, new KerberosFlags().asn1Encode()), Der.ctx(3, asExchange.reply.ticket),
				Der.ctx(4, new EncryptedData(16, new byte[48]).asn1Encode())));
		return frame(KRB5, new byte[] { 1, 0 }, apReq.encode());
	}

	@Test
	public void acceptorParsesApReqAndEndsAtTicketDecryption() throws Exception {
		byte[] token = apReqForService();
		Subject subject = new Subject();
		// The subject holds the whole KeyTab, so the acceptor credential for the service name can
		// be built from it.
		subject.getPrivateCredentials().add(keyTab);
		GSSManagerImpl manager = new GSSManagerImpl();
		GSSName service = manager.createName(StandInKdc.SERVICE, GSSName.NT_USER_NAME);
		// FAILURE with a KrbCryptoException cause shows that the framed AP-REQ was parsed and that
		// the failure lies in the crypto layer.
		GSSException e = expectGss(GSSException.FAILURE, () -> as(subject, () -> manager.createContext(
				manager.createCredential(service, GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY))
				.acceptSecContext(token, 0, token.length)));
		assertTrue(e.getCause() instanceof KrbCryptoException);
	}

	@Test
	public void defaultAcceptorTakesTheKeyOfTheTicketsServer() throws Exception {
		byte[] token = apReqForService();
		GSSManagerImpl manager = new GSSManagerImpl();
		Subject unbound = new Subject();
		// An unbound KeyTab is not tied to one principal, so with a null credential the acceptor
		// has to find the key for the server the ticket names.
		unbound.getPrivateCredentials().add(KeyTab.getUnboundInstance(StandInKdc.start().keytab()));
		GSSException e = expectGss(GSSException.FAILURE, () -> as(unbound, () -> manager
				.createContext((GSSCredential) null).acceptSecContext(token, 0, token.length)));
		assertTrue(e.getCause() instanceof KrbCryptoException);

		// This subject holds only the client's keys and none for the ticket's server. The same
		// token must therefore give NO_CRED instead of getting as far as decryption.
		Subject other = new Subject();
		other.getPrivateCredentials().addAll(Arrays.asList(
				keyTab.getKeys(new KerberosPrincipal(StandInKdc.CLIENT))));
		expectGss(GSSException.NO_CRED, () -> as(other, () -> manager
				.createContext((GSSCredential) null).acceptSecContext(token, 0, token.length)));
	}

	@Test
	public void acceptorRefusesMalformedAndForeignTokens() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		// The 0x60 element holds a DER NULL where the OID should be, which must be rejected as
		// DEFECTIVE_TOKEN.
		byte[] notFramed = { 0x60, 0x02, 0x05, 0x00 };
		// The foreign OID must give BAD_MECH. The Kerberos OID with id bytes 2, 1 is well framed
		// but is still refused as DEFECTIVE_TOKEN.
		byte[] foreign = frame(new Oid("1.2.3.4"), new byte[] { 1, 0 }, new byte[4]);
		byte[] wrongKind = frame(KRB5, new byte[] { 2, 1 }, new byte[4]);
		expectGss(GSSException.DEFECTIVE_TOKEN, () -> manager.createContext((GSSCredential) null)
				.acceptSecContext(notFramed, 0, notFramed.length));
		expectGss(GSSException.BAD_MECH, () -> manager.createContext((GSSCredential) null)
				.acceptSecContext(foreign, 0, foreign.length));
		expectGss(GSSException.DEFECTIVE_TOKEN, () -> manager.createContext((GSSCredential) null)
				.acceptSecContext(wrongKind, 0, wrongKind.length));
	}

	@Test
	public void messagesNeedAnEstablishedContext() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		// The context is created but initSecContext is never called, so it never becomes
		// established and no KDC traffic happens.
		GSSContext context = manager.createContext(manager.createName(StandInKdc.SERVICE,
				GSSName.NT_USER_NAME), KRB5, null, GSSContext.DEFAULT_LIFETIME);
		byte[] msg = { 1, 2, 3 };
		expectGss(GSSException.NO_CONTEXT, () -> context.getMIC(msg, 0, 3, new MessageProp(true)));
		expectGss(GSSException.NO_CONTEXT, () -> context.wrap(msg, 0, 3, new MessageProp(true)));
		expectGss(GSSException.NO_CONTEXT, () -> context.export());
		// Three arbitrary bytes are not an exported context and must be refused as
		// DEFECTIVE_TOKEN.
		expectGss(GSSException.DEFECTIVE_TOKEN, () -> manager.createContext(msg));
	}

	/** An exported context, as Krb5Context writes it, behind the mechanism OID. */
	static byte[] exported() throws Exception {
		// The field order must match what import reads: the OID's DER, a boolean, an int of bit
		// flags, and the source and target names as UTF strings. These are followed by an int 16,
		// a short 24 with 24 key bytes, an end time one hour after the call, and two zero longs.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(KRB5.getDER());
		out.writeBoolean(true);
		out.writeInt(2 | 16 | 32);
		out.writeUTF(StandInKdc.CLIENT);
		out.writeUTF(StandInKdc.SERVICE);
		out.writeInt(16);
		out.writeShort(24);
		out.write(new byte[24]);
		out.writeLong(System.currentTimeMillis() + 3600000);
		out.writeLong(0);
		out.writeLong(0);
		return bytes.toByteArray();
	}

	@Test
	public void importedContextProtectsMessagesUpToTheHiddenMac() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		// Import needs no KDC, because the names and the key come straight from the bytes.
		GSSContext context = manager.createContext(exported());
		assertTrue(context.isEstablished());
		assertEquals(StandInKdc.CLIENT, context.getSrcName().toString());
		assertEquals(StandInKdc.SERVICE, context.getTargName().toString());
		byte[] msg = { 1, 2, 3 };
		// Both getMIC and wrap get past the established-context check, so they give FAILURE
		// instead of NO_CONTEXT.
		expectGss(GSSException.FAILURE, () -> context.getMIC(msg, 0, 3, null));
		expectGss(GSSException.FAILURE, () -> context.wrap(msg, 0, 3, new MessageProp(true)));
		// A wrap-framed token passed to verifyMIC, and a MIC-framed token passed to unwrap, must
		// each be refused as DEFECTIVE_TOKEN. Each call therefore checks which kind of token it
		// was given.
		byte[] wrapToken = frame(KRB5, new byte[] { 2, 1 }, new byte[48]);
		expectGss(GSSException.DEFECTIVE_TOKEN, () -> {
			context.verifyMIC(wrapToken, 0, wrapToken.length, msg, 0, 3, null);
			return null;
		});
		byte[] micToken = frame(KRB5, new byte[] { 1, 1 }, new byte[34]);
		expectGss(GSSException.DEFECTIVE_TOKEN, () -> context.unwrap(micToken, 0, micToken.length, null));

		// The bytes from export import into a new established context with the same target. The
		// exported context itself is no longer established afterwards.
		GSSContext again = manager.createContext(context.export());
		assertTrue(again.isEstablished());
		assertEquals(StandInKdc.SERVICE, again.getTargName().toString());
		assertEquals(false, context.isEstablished());
	}
}
