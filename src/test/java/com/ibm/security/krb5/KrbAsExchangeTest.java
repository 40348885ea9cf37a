package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;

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
		aliceKey = new EncryptionKey(KeyTab.getInstance(kdc.keytab())
				.getKeys(new KerberosPrincipal(StandInKdc.CLIENT))[0].getEncoded(), 16);
	}

	static KrbAsExchange exchange(String client) throws Exception {
		return new KrbAsExchange(new PrincipalName(client),
				new PrincipalName(StandInKdc.SERVICE), aliceKey);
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
		assertEquals(StandInKdc.CLIENT, as.reply.cname.toString());
		assertEquals(16, as.reply.encPart.etype);
	}

	@Test
	public void unknownClientGetsKdcErrorCode() throws Exception {
		try {
			exchange("nobody@EXAMPLE.COM").exchange();
			fail();
		} catch (KrbException e) {
			assertEquals(6, e.returnCode());
		}
	}

	@Test
	public void unansweredUdpFallsBackToTcp() throws Exception {
		File conf = kdc.writeKrb5Conf(File.createTempFile("tcp", ".conf"), kdc.tcpPort());
		int timeout = KdcCommunicator.timeout;
		System.setProperty("java.security.krb5.conf", conf.getPath());
		KdcCommunicator.timeout = 300;
		try {
			KrbAsExchange as = exchange(StandInKdc.CLIENT);
			try {
				as.exchange();
				fail();
			} catch (KrbCryptoException expected) {
			}
			assertNotNull(as.reply);
		} finally {
			KdcCommunicator.timeout = timeout;
			System.setProperty("java.security.krb5.conf", kdc.krb5Conf().getPath());
		}
	}

	@Test
	public void realmWithoutKdcIsRefused() throws Exception {
		try {
			exchange("alice@NO.KDC.REALM").exchange();
			fail();
		} catch (KrbException e) {
			assertEquals(60, e.returnCode());
		}
	}
}
