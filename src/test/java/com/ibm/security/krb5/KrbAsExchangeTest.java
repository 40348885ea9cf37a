/*
 * Runs KrbAsExchange for alice against the shared StandInKdc and checks how each path ends. The
 * cases are a decoded reply followed by KrbCryptoException, a KDC error code, a TCP retry after
 * UDP gets no answer or a too-big answer, and a realm without a KDC. exchangeGetsReplyOverTcp
 * points java.security.krb5.conf at a file naming the TCP port. It always puts back the KDC's own
 * file afterwards, since other tests read the same property.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import kdc.StandInKdc;

import org.junit.BeforeClass;
import org.junit.Test;

/** The AS exchange against the stand-in KDC. */
public class KrbAsExchangeTest {

	static StandInKdc kdc;

	static EncryptionKey aliceKey;

	@BeforeClass
	public static void startKdc() throws Exception {
		kdc = StandInKdc.start();
		// alice's first keytab key, under type 16, is used for every client name, including the
		// unknown one.
		aliceKey = new EncryptionKey(KeyTab.getInstance(kdc.keytab())
				.getKeys(new KerberosPrincipal(StandInKdc.CLIENT))[0].getEncoded(), 16);
	}

	static KrbAsExchange exchange(String client) throws Exception {
		return new KrbAsExchange(new PrincipalName(client),
				new PrincipalName(StandInKdc.SERVICE), aliceKey, 0);
	}

	/** The reply comes back and is decoded; opening it needs the hidden cipher name. */
	@Test
	public void knownClientGetsReplyThatEndsAtDecryption() throws Exception {
		KrbAsExchange as = exchange(StandInKdc.CLIENT);
		try {
			as.exchange();
			fail("the DES3 cipher name is hidden");
		} catch (KrbCryptoException expected) {
		}
		// reply is set even though exchange() threw, so the reply was decoded before the failure.
		assertEquals(StandInKdc.CLIENT, as.reply.cname.toString());
		assertEquals(16, as.reply.encPart.etype);
	}

	@Test
	public void unknownClientGetsKdcErrorCode() throws Exception {
		try {
			exchange("nobody@EXAMPLE.COM").exchange();
			fail();
		} catch (KrbException e) {
			// An unknown client gets the KDC's own error back as return code 6.
			assertEquals(6, e.returnCode());
		}
	}

	/** An exchange with krb5.conf naming the KDC's TCP port: the reply comes over TCP. */
	static void exchangeGetsReplyOverTcp() throws Exception {
		// The kdc entry names the TCP port, and the KDC listens for UDP only on its separate UDP
		// port. A UDP request sent here therefore goes unanswered unless a test binds a UDP socket
		// on this port number.
		File conf = kdc.writeKrb5Conf(File.createTempFile("tcp", ".conf"), kdc.tcpPort());
		System.setProperty("java.security.krb5.conf", conf.getPath());
		try {
			KrbAsExchange as = exchange(StandInKdc.CLIENT);
			try {
				as.exchange();
				fail();
			} catch (KrbCryptoException expected) {
			}
			assertNotNull(as.reply);
		} finally {
			System.setProperty("java.security.krb5.conf", kdc.krb5Conf().getPath());
		}
	}

	@Test
	public void unansweredUdpFallsBackToTcp() throws Exception {
		// The wait for a UDP answer is cut to 300 so the fallback happens quickly. The old value
		// is restored even if the exchange fails.
		int timeout = KdcCommunicator.timeout;
		KdcCommunicator.timeout = 300;
		try {
			exchangeGetsReplyOverTcp();
		} finally {
			KdcCommunicator.timeout = timeout;
		}
	}

	/** A KDC answering KRB_ERR_RESPONSE_TOO_BIG over UDP is asked again over TCP. */
	@Test
	public void responseTooBigOverUdpIsRetriedOverTcp() throws Exception {
		// The fixed UDP answer is an element with application tag 30 that holds only the integers
		// 5, 30 and the error code 52.
		byte[] tooBig = Der.app(30, Der.seq(Der.ctx(0, Der.integer(5)),
				Der.ctx(1, Der.integer(30)), Der.ctx(6, Der.integer(52)))).encode();
		// With a UDP socket bound on the TCP port number, the UDP request gets the too-big answer
		// instead of silence. Closing the socket at the end of the try makes receive throw, which
		// ends the responder thread.
		try (DatagramSocket udp = new DatagramSocket(kdc.tcpPort())) {
			Thread responder = new Thread(() -> {
				try {
					while (true) {
						// 65507 is the largest UDP payload over IPv4, so any request fits in the
						// buffer.
						DatagramPacket p = new DatagramPacket(new byte[65507], 65507);
						udp.receive(p);
						udp.send(new DatagramPacket(tooBig, tooBig.length, p.getSocketAddress()));
					}
				} catch (IOException closed) {
				}
			});
			responder.start();
			exchangeGetsReplyOverTcp();
		}
	}

	@Test
	public void realmWithoutKdcIsRefused() throws Exception {
		try {
			// NO.KDC.REALM has no entry in the written krb5.conf, so no KDC can be found and code
			// 60 is expected.
			exchange("alice@NO.KDC.REALM").exchange();
			fail();
		} catch (KrbException e) {
			assertEquals(60, e.returnCode());
		}
	}
}
