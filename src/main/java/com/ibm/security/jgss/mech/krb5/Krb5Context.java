/*
 * Runs one Kerberos context through the states NEW, WAIT_AP_REP, ESTABLISHED and DONE. An
 * initiator's first initSecContext runs an AS exchange for the target with its own key. It then
 * sends an AP-REQ whose Authenticator carries the GSS checksum with the flags. With mutual
 * authentication, its second call checks the acceptor's AP-REP. An acceptor's single
 * acceptSecContext decrypts the ticket with its service key, checks the Authenticator, and answers
 * with an AP-REP when mutual authentication was asked for. Once established, seal and unseal build
 * and check per-message tokens with the session key and the mySeq and peerSeq counters, which
 * export carries into an imported context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsExchange;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.EncryptedData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.RandomBytesSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A Kerberos V5 context (RFC 1964). The initiator gets a ticket for the
 * target with an AS exchange and sends an AP-REQ; the acceptor opens it
 * and, for mutual authentication, answers with an AP-REP. Per-message
 * tokens have the RFC 1964 layout with the DES3 algorithms.
 */
class Krb5Context implements GSSContextSpi {

	/**
	 * Two-byte TOK_IDs that frame writes after the mechanism OID and that open checks; each of the
	 * four token kinds has its own.
	 */
	private static final byte[] TOK_AP_REQ = { 0x01, 0x00 };

	private static final byte[] TOK_AP_REP = { 0x02, 0x00 };

	private static final byte[] TOK_MIC = { 0x01, 0x01 };

	private static final byte[] TOK_WRAP = { 0x02, 0x01 };

	/** The checksum type of RFC 1964 section 1.1.1. */
	private static final int GSS_CHECKSUM = 0x8003;

	/** TOK_ID, algorithms and filler, SND_SEQ, SGN_CKSUM. */
	private static final int HEADER = 8, SEQ = 8, CKSUM = Des3EType.SHA1_DIGEST_SIZE;

	/**
	 * NEW until the first token call. WAIT_AP_REP applies only to an initiator that sent mutual
	 * authentication. DONE follows dispose or export, after which per-message calls fail with
	 * NO_CONTEXT.
	 */
	private static final int NEW = 0, WAIT_AP_REP = 1, ESTABLISHED = 2, DONE = 3;

	private int state = NEW;

	private final boolean initiator;

	private Krb5Credential cred;

	private KrbGssName myName;

	private KrbGssName peer;

	/**
	 * Starts with every flag that the checksum carries. requestFlag edits it only on a NEW
	 * initiator; after the first token it holds what was sent or received.
	 */
	private int flags = MUTUAL_FLAG | REPLAY_FLAG | SEQUENCE_FLAG | CONF_FLAG | INTEG_FLAG;

	private int lifetime;

	private EncryptionKey sessionKey;

	private KerberosTime endTime;

	private KerberosTime ctime;

	/**
	 * The next SND_SEQ this side seals; seal increments it after each token.
	 */
	private long mySeq;

	/**
	 * The lowest peer sequence number not yet seen; unseal compares each incoming number with it
	 * and then moves it forward.
	 */
	private long peerSeq;

	/**
	 * Supplies the two-byte algorithm codes that per-message headers carry and that incoming
	 * headers must match.
	 */
	private final EncChecksumPair pair;

	/** An initiator's context toward peer. */
	Krb5Context(KrbGssName peer, Krb5Credential cred, int lifetime)
			throws GSSException {
		this(true, cred);
		this.peer = peer;
		this.lifetime = lifetime;
	}

	/** An acceptor's context. */
	Krb5Context(Krb5Credential cred) throws GSSException {
		this(false, cred);
	}

	private Krb5Context(boolean initiator, Krb5Credential cred)
			throws GSSException {
		this.initiator = initiator;
		this.cred = cred;
		this.pair = new EncChecksumPair(EncChecksumPair.DEFAULT_ENC_CODE,
				EncChecksumPair.DEFAULT_CHECKSUM_CODE);
	}

	/** A context imported from what export() wrote. */
	Krb5Context(byte[] exported) throws GSSException {
		// readBoolean runs inside the this(...) call, which Java requires to come first; it
		// rejects a null or empty token before any field is read.
		this(readBoolean(exported), null);
		try {
			// Reads the fields in exactly the order export writes them, starting after the
			// initiator byte, so changing one method means changing both.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(exported, 1,
					exported.length - 1));
			flags = in.readInt();
			myName = new KrbGssName(new PrincipalName(in.readUTF()));
			peer = new KrbGssName(new PrincipalName(in.readUTF()));
			int keyType = in.readInt();
			byte[] key = new byte[in.readUnsignedShort()];
			in.readFully(key);
			sessionKey = new EncryptionKey(key, keyType);
			endTime = new KerberosTime(in.readLong());
			mySeq = in.readLong();
			peerSeq = in.readLong();
			// Trailing bytes make the token defective, just as a short one does.
			if (in.available() != 0)
				throw new IOException("bytes left");
		} catch (IOException | KrbException e) {
			throw gssException(GSSException.DEFECTIVE_TOKEN, e);
		}
		// An imported context has no credential or ctime and goes straight to ESTABLISHED. Only
		// per-message calls, the queries and export make sense on it.
		state = ESTABLISHED;
	}

	private static boolean readBoolean(byte[] exported) throws GSSException {
		// The first byte must be 0 or 1; the 0xfe mask rejects every other value.
		if (exported == null || exported.length == 0 || (exported[0] & 0xfe) != 0)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		return exported[0] == 1;
	}

	private static GSSException gssException(int major, Exception cause) {
		// The minor code is the Kerberos return code when there is one, else 0, and the cause's
		// text becomes the message.
		int minor = cause instanceof KrbException ? ((KrbException) cause).returnCode() : 0;
		GSSException e = new GSSException(major, minor, cause.toString());
		e.initCause(cause);
		return e;
	}

	public void requestFlag(int flag, boolean on) throws GSSException {
		// On an acceptor, or once the exchange has started, a request is ignored silently.
		if (state == NEW && initiator)
			flags = on ? flags | flag : flags & ~flag;
	}

	public boolean getFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void requestLifetime(int lifetime) throws GSSException {
		if (state == NEW && initiator)
			this.lifetime = lifetime;
	}

	public int getLifetime() {
		// Before any exchange, this is the requested lifetime. After it, this is the whole seconds
		// left until endTime, never below 0; an endTime 90.5 s ahead gives 90.
		if (endTime == null)
			return lifetime;
		return (int) Math.max(0, (endTime.getTime() - System.currentTimeMillis()) / 1000);
	}

	public boolean isEstablished() {
		return state == ESTABLISHED;
	}

	public boolean isInitiator() {
		return initiator;
	}

	public GSSNameSpi getSrcName() throws GSSException {
		return initiator ? myName : peer;
	}

	public GSSNameSpi getTargName() throws GSSException {
		return initiator ? peer : myName;
	}

	public Oid getMech() {
		return Krb5MechFactory.getMechOid();
	}

	public byte[] initSecContext(byte[] inToken) throws GSSException {
		if (!initiator)
			throw new GSSException(GSSException.FAILURE);
		try {
			// The first call ignores inToken and sends the AP-REQ.
			if (state == NEW)
				return sendApReq();
			// A second call is valid only while an AP-REP is awaited. Any other call, including
			// one on an established context, ends in FAILURE.
			if (state == WAIT_AP_REP) {
				readApRep(open(inToken, TOK_AP_REP));
				return null;
			}
		} catch (KrbException | IOException e) {
			throw gssException(GSSException.FAILURE, e);
		}
		throw new GSSException(GSSException.FAILURE);
	}

	private byte[] sendApReq() throws GSSException, KrbException, IOException {
		// With no credential, a default initiate-only credential is acquired here.
		if (cred == null)
			cred = new Krb5Credential(null, GSSCredential.DEFAULT_LIFETIME, 0,
					GSSCredential.INITIATE_ONLY);
		EncryptionKey key = cred.getKey(16);
		// A missing key or an acceptor-only credential gives NO_CRED, and an initiate lifetime of
		// 0 gives CREDENTIALS_EXPIRED.
		if (key == null || !cred.isInitiatorCredential())
			throw new GSSException(GSSException.NO_CRED);
		if (cred.getInitLifetime() == 0)
			throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
		myName = (KrbGssName) cred.getName();
		PrincipalName client = myName.getPrincipalName();
		// INDEFINITE_LIFETIME is replaced by 0 for the AS exchange; any other requested lifetime
		// is passed through as it is.
		KDCRep rep = new KrbAsExchange(client, peer.getPrincipalName(), key,
				lifetime == GSSContext.INDEFINITE_LIFETIME ? 0 : lifetime).exchange();
		sessionKey = rep.encKDCRepPart.key;
		endTime = rep.encKDCRepPart.endtime;
		// ctime is kept because readApRep requires the AP-REP to echo it.
		ctime = KerberosTime.now();
		mySeq = randomSeq();

		byte[] cksum = new byte[24];
		cksum[0] = 16; // Lgth, little-endian; Bnd stays zero: no channel bindings
		// cflags keeps only the five flags the checksum carries and is written little-endian into
		// bytes 20 to 23; 0x0102 gives 02 01 00 00.
		int cflags = flags & (MUTUAL_FLAG | REPLAY_FLAG | SEQUENCE_FLAG | CONF_FLAG | INTEG_FLAG);
		for (int i = 0; i < 4; i++)
			cksum[20 + i] = (byte) (cflags >>> (8 * i));
		// Authenticator fields 0 to 5 and 7: version 5, realm, client name, the GSS checksum,
		// cusec 0, ctime and the sequence number. Field 6 (subkey) is never sent, so the acceptor
		// keys per-message tokens with the ticket's session key.
		Der authenticator = Der.app(2, Der.seq(Der.ctx(0, Der.integer(5)),
				Der.ctx(1, Der.string(client.getRealmString())),
				Der.ctx(2, client.asn1Encode()),
				Der.ctx(3, Der.seq(Der.ctx(0, Der.integer(GSS_CHECKSUM)),
						Der.ctx(1, Der.octets(cksum)))),
				Der.ctx(4, Der.integer(0)),
				Der.ctx(5, ctime.asn1Encode()),
				Der.ctx(7, Der.integer(mySeq))));
		byte[] enc = new Des3EType().encrypt(authenticator.encode(),
				sessionKey.getBytes(), Des3EType.KD_AP_REQ_AUTH);
		KerberosFlags apOptions = new KerberosFlags();
		apOptions.set(2, (flags & MUTUAL_FLAG) != 0); // mutual-required
		Der apReq = Der.app(14, Der.seq(Der.ctx(0, Der.integer(5)),
				Der.ctx(1, Der.integer(14)),
				Der.ctx(2, apOptions.asn1Encode()),
				Der.ctx(3, rep.ticket),
				Der.ctx(4, new EncryptedData(sessionKey.getKeyType(), enc).asn1Encode())));
		// Without mutual authentication the initiator is established as soon as the AP-REQ is
		// built.
		state = (flags & MUTUAL_FLAG) != 0 ? WAIT_AP_REP : ESTABLISHED;
		peerSeq = mySeq; // the acceptor's start without an AP-REP
		// From here on getFlag reports only the flags actually sent.
		flags = cflags;
		return frame(TOK_AP_REQ, apReq.encode());
	}

	private void readApRep(byte[] body) throws GSSException, KrbException, IOException {
		Der apRep = Der.parse(body).inApp(15);
		// The AP-REP's encrypted part is opened with the ticket session key under the AP-REP usage
		// number.
		Der part = Der.read(decrypt(new EncryptedData(apRep.need(2)), sessionKey,
				Des3EType.KD_AP_REP_ENCPART), new int[] { 0 }).inApp(27);
		// The echoed ctime must match the one this side sent, which ties the reply to this AP-REQ;
		// otherwise BAD_MIC.
		if (!ctime.equals(new KerberosTime(part.need(0))))
			throw new GSSException(GSSException.BAD_MIC);
		// The acceptor's sequence number is optional, and 0 is used when it is absent.
		peerSeq = part.get(3) == null ? 0 : part.get(3).asLong();
		state = ESTABLISHED;
	}

	public byte[] acceptSecContext(byte[] inToken) throws GSSException {
		// An acceptor takes exactly one token; a second call, or any call on an initiator, fails.
		if (initiator || state != NEW)
			throw new GSSException(GSSException.FAILURE);
		try {
			return readApReq(open(inToken, TOK_AP_REQ));
		} catch (KrbException | IOException e) {
			throw gssException(GSSException.FAILURE, e);
		}
	}

	private byte[] readApReq(byte[] body) throws GSSException, KrbException, IOException {
		Der apReq = Der.parse(body).inApp(14);
		boolean mutual = KerberosFlags.parse(apReq.need(2)).get(2);
		Der ticket = apReq.need(3).inApp(1);
		EncryptedData ticketPart = new EncryptedData(ticket.need(3));
		// With no credential, an accept-only credential is acquired for the server principal named
		// in the ticket, from its realm and name fields.
		if (cred == null)
			cred = new Krb5Credential(new KrbGssName(new PrincipalName(ticket.need(2),
					ticket.need(1).asString())), 0, GSSCredential.DEFAULT_LIFETIME,
					GSSCredential.ACCEPT_ONLY);
		// The service key is chosen by the encryption type of the ticket's encrypted part.
		EncryptionKey key = cred.getKey(ticketPart.etype);
		if (key == null || !cred.isAcceptorCredential())
			throw new GSSException(GSSException.NO_CRED);
		if (cred.getAcceptLifetime() == 0)
			throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
		myName = (KrbGssName) cred.getName();

		// The ticket is decrypted with the service key. It gives the session key, the client name
		// and realm, and the ticket's end time.
		Der encTicket = Der.read(decrypt(ticketPart, key, Des3EType.KD_KDC_REP_TICKET),
				new int[] { 0 }).inApp(3);
		sessionKey = new EncryptionKey(encTicket.need(1));
		PrincipalName client = new PrincipalName(encTicket.need(3), encTicket.need(2).asString());
		endTime = new KerberosTime(encTicket.need(7));
		// A ticket past its end time by more than CLOCK_SKEW is refused.
		if (endTime.getTime() < System.currentTimeMillis() - KerberosTime.CLOCK_SKEW)
			throw new GSSException(GSSException.CREDENTIALS_EXPIRED);

		Der auth = Der.read(decrypt(new EncryptedData(apReq.need(4)), sessionKey,
				Des3EType.KD_AP_REQ_AUTH), new int[] { 0 }).inApp(2);
		// The Authenticator's client must be the ticket's client, or the credential is defective.
		if (!client.equals(new PrincipalName(auth.need(2), auth.need(1).asString())))
			throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL);
		ctime = new KerberosTime(auth.need(5));
		// The initiator's ctime must lie within the clock skew of now.
		if (!ctime.inClockSkew())
			throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
		Der cksum = auth.need(3);
		byte[] value = cksum.need(1).asBytes();
		// The checksum must be of the GSS type and hold at least 24 bytes, so that the flag bytes
		// 20 to 23 exist.
		if (cksum.need(0).asLong() != GSS_CHECKSUM || value.length < 24)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		flags = 0;
		// The flags are rebuilt little-endian from bytes 20 to 23 and masked to the same five that
		// sendApReq allows.
		for (int i = 0; i < 4; i++)
			flags |= (value[20 + i] & 0xff) << (8 * i);
		flags &= MUTUAL_FLAG | REPLAY_FLAG | SEQUENCE_FLAG | CONF_FLAG | INTEG_FLAG;
		peerSeq = auth.get(7) == null ? 0 : auth.need(7).asLong();
		peer = new KrbGssName(client);
		// When mutual authentication is asked for, by AP option or checksum flag, a fresh mySeq is
		// chosen and carried in the AP-REP. Otherwise this side counts on from the initiator's
		// number, matching the peerSeq = mySeq that sendApReq sets.
		mySeq = mutual || (flags & MUTUAL_FLAG) != 0 ? randomSeq() : peerSeq;
		// The AP-REP is encrypted with the ticket session key even when a subkey replaces
		// sessionKey for per-message tokens.
		EncryptionKey ticketKey = sessionKey;
		if (auth.get(6) != null) // the Authenticator's subkey keys the per-message tokens
			sessionKey = new EncryptionKey(auth.get(6));
		// Without mutual authentication, null is returned, so GSSContextImpl writes no reply
		// token.
		state = ESTABLISHED;
		if (!mutual && (flags & MUTUAL_FLAG) == 0)
			return null;
		// The AP-REP encrypted part echoes the Authenticator's ctime and cusec and adds this
		// side's sequence number.
		Der part = Der.app(27, Der.seq(Der.ctx(0, ctime.asn1Encode()),
				Der.ctx(1, auth.need(4)), Der.ctx(3, Der.integer(mySeq))));
		byte[] enc = new Des3EType().encrypt(part.encode(), ticketKey.getBytes(),
				Des3EType.KD_AP_REP_ENCPART);
		Der apRep = Der.app(15, Der.seq(Der.ctx(0, Der.integer(5)),
				Der.ctx(1, Der.integer(15)),
				Der.ctx(2, new EncryptedData(ticketKey.getKeyType(), enc).asn1Encode())));
		return frame(TOK_AP_REP, apRep.encode());
	}

	private static byte[] decrypt(EncryptedData data, EncryptionKey key, int usage)
			throws KrbException {
		Des3EType des3 = new Des3EType();
		des3.decrypt(data.cipher, key.getBytes(), usage);
		return des3.decryptedData(data.cipher);
	}

	private static long randomSeq() {
		// Four random bytes read as an unsigned number and masked to 30 bits, giving 0 to
		// 1073741823.
		return new BigInteger(1, RandomBytesSource.nextBytes(4)).longValue() & 0x3fffffff;
	}

	/** The token framing of RFC 2743 section 3.1 around TOK_ID and body. */
	private static byte[] frame(byte[] tokId, byte[] body) throws GSSException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 0x60 value holds the mechanism OID's DER bytes, the two TOK_ID bytes, then the body;
		// open reverses this, and GSSContextImpl.tokenMech reads the OID from it.
		out.writeBytes(Krb5MechFactory.getMechOid().getDER());
		out.writeBytes(tokId);
		out.writeBytes(body);
		return new Der(0x60, out.toByteArray()).encode();
	}

	/** The body of a framed token of this mechanism with the given TOK_ID. */
	private static byte[] open(byte[] token, byte[] tokId) throws GSSException {
		Der der;
		try {
			// A null token is parsed as an empty array.
			der = Der.parse(token == null ? new byte[0] : token);
		} catch (IOException e) {
			throw gssException(GSSException.DEFECTIVE_TOKEN, e);
		}
		byte[] inner = der.asBytes();
		byte[] oid = Krb5MechFactory.getMechOid().getDER();
		// The inner bytes must hold the OID plus the two TOK_ID bytes. A different OID gives
		// BAD_MECH, and a wrong TOK_ID gives DEFECTIVE_TOKEN.
		if (der.tag != 0x60 || inner.length < oid.length + 2)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		if (!Arrays.equals(oid, Arrays.copyOf(inner, oid.length)))
			throw new GSSException(GSSException.BAD_MECH);
		if (inner[oid.length] != tokId[0] || inner[oid.length + 1] != tokId[1])
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		return Arrays.copyOfRange(inner, oid.length + 2, inner.length);
	}

	private void checkEstablished() throws GSSException {
		if (state != ESTABLISHED)
			throw new GSSException(GSSException.NO_CONTEXT);
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
			throws GSSException {
		int framing = 5 + Krb5MechFactory.getMechOid().getDER().length;
		// Subtracts the framing, header, sequence, checksum and the eight random leading bytes,
		// rounds down to whole blocks, then leaves one byte because wrap always pads. With 16
		// framing bytes and maxTokenSize 100: (100-16-8-8-20-8)/8*8 = 40, so the limit is 39, and
		// 39 bytes pad to 40.
		int room = (maxTokenSize - framing - HEADER - SEQ - CKSUM - 8) / 8 * 8;
		return Math.max(0, room - 1);
	}

	public byte[] getMIC(byte[] in, int offset, int len, MessageProp msgProp)
			throws GSSException {
		checkEstablished();
		// TOK_ID, the two-byte algorithm code and four 0xff bytes make the 8-byte HEADER.
		byte[] header = concat(TOK_MIC, pair.encodeEncType(),
				new byte[] { -1, -1, -1, -1 });
		return frame(TOK_MIC, seal(header, Arrays.copyOfRange(in, offset, offset + len), false));
	}

	public void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] msg,
			int msgOffset, int msgLen, MessageProp msgProp) throws GSSException {
		checkEstablished();
		byte[] body = open(Arrays.copyOfRange(token, tokOffset, tokOffset + tokLen), TOK_MIC);
		// A MIC body must be exactly 34 bytes: 6 header bytes after the TOK_ID, 8 for SND_SEQ and
		// 20 for the checksum.
		if (body.length != HEADER - 2 + SEQ + CKSUM
				|| EncChecksumPair.decodeEncType(Arrays.copyOfRange(body, 0, 2)) != pair.getEncType()
				|| !Arrays.equals(Arrays.copyOfRange(body, 2, 6), new byte[] { -1, -1, -1, -1 }))
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		// The TOK_ID is put back in front so unseal sees the same layout that seal checksummed.
		unseal(concat(TOK_MIC, body), Arrays.copyOfRange(msg, msgOffset, msgOffset + msgLen), msgProp);
	}

	public byte[] wrap(byte[] in, int offset, int len, MessageProp msgProp)
			throws GSSException {
		checkEstablished();
		// Encryption is used only when the caller allows privacy (a null msgProp counts as
		// allowing it) and CONF_FLAG was negotiated; the outcome is reported back through
		// setPrivacy.
		boolean conf = (msgProp == null || msgProp.getPrivacy()) && getFlag(CONF_FLAG);
		// Bytes 4 and 5 carry the second algorithm code only when encrypting, otherwise 0xffff;
		// unwrap reads them to tell the two cases apart.
		byte[] header = concat(TOK_WRAP, pair.encodeEncType(),
				conf ? pair.encodeChecksumType() : new byte[] { -1, -1 }, new byte[] { -1, -1 });
		// Always 1 to 8 bytes, each holding the count: len 5 pads 3 bytes, and len 8 pads a full
		// 8.
		int pad = 8 - len % 8;
		byte[] padding = new byte[pad];
		Arrays.fill(padding, (byte) pad);
		// Eight random leading bytes, which unwrap drops, so the plaintext is always a multiple of
		// 8 long.
		byte[] plain = concat(RandomBytesSource.nextBytes(8),
				Arrays.copyOfRange(in, offset, offset + len), padding);
		if (msgProp != null)
			msgProp.setPrivacy(conf);
		return frame(TOK_WRAP, seal(header, plain, conf));
	}

	public byte[] unwrap(byte[] in, int offset, int len, MessageProp msgProp)
			throws GSSException {
		checkEstablished();
		byte[] body = open(Arrays.copyOfRange(in, offset, offset + len), TOK_WRAP);
		// What follows the 34 header, sequence and checksum bytes is the data, which must be at
		// least one 8-byte block and a whole number of blocks.
		int dataLen = body.length - (HEADER - 2 + SEQ + CKSUM);
		if (dataLen < 8 || dataLen % 8 != 0
				|| EncChecksumPair.decodeEncType(Arrays.copyOfRange(body, 0, 2)) != pair.getEncType()
				|| body[4] != -1 || body[5] != -1)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		// Encrypted exactly when bytes 4 and 5 of the token are not both 0xff.
		boolean conf = !(body[2] == -1 && body[3] == -1);
		if (conf && EncChecksumPair.decodeChecksumType(Arrays.copyOfRange(body, 2, 4)) != pair.getChecksumType())
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		byte[] data = Arrays.copyOfRange(body, body.length - dataLen, body.length);
		// Decryption comes before unseal, because the checksum was computed over the plaintext.
		if (conf)
			data = des3(data, null, Cipher.DECRYPT_MODE);
		unseal(concat(TOK_WRAP, Arrays.copyOf(body, body.length - dataLen)), data, msgProp);
		// The last byte gives the padding length and must be 1 to 8; a 16-byte plaintext ending in
		// 3 yields 5 message bytes.
		int pad = data[data.length - 1];
		if (pad < 1 || pad > 8)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		if (msgProp != null)
			msgProp.setPrivacy(conf);
		return Arrays.copyOfRange(data, 8, data.length - pad);
	}

	/** Header, SND_SEQ, SGN_CKSUM over header and data, then the data, sealed if conf. */
	private byte[] seal(byte[] header, byte[] data, boolean conf) throws GSSException {
		// The checksum is taken before the data is encrypted, so it covers the plaintext and
		// header.
		byte[] cksum = checksum(header, data);
		byte[] seq = new byte[8];
		// The low four bytes of mySeq are written little-endian, then four direction bytes: 0 from
		// an initiator, 0xff from an acceptor.
		for (int i = 0; i < 4; i++)
			seq[i] = (byte) (mySeq >>> (8 * i));
		Arrays.fill(seq, 4, 8, (byte) (initiator ? 0 : -1));
		mySeq++;
		// SND_SEQ is encrypted with the first 8 checksum bytes as IV; unseal decrypts it with the
		// same IV.
		byte[] sndSeq = des3(seq, Arrays.copyOf(cksum, 8), Cipher.ENCRYPT_MODE);
		// A MIC token carries no data: the data was needed only for the checksum.
		if (header[0] == TOK_MIC[0])
			data = new byte[0];
		else if (conf)
			data = des3(data, null, Cipher.ENCRYPT_MODE);
		// The end index equals the full length, so only the TOK_ID is cut, which frame adds back;
		// a MIC gives 36 bytes less 2, a 34-byte body.
		return Arrays.copyOfRange(concat(header, sndSeq, cksum, data), 2, HEADER + SEQ + CKSUM + data.length);
	}

	/** Checks SGN_CKSUM and SND_SEQ of a token whose first HEADER+SEQ+CKSUM bytes are given. */
	private void unseal(byte[] token, byte[] data, MessageProp msgProp) throws GSSException {
		// The token here starts with the TOK_ID, so the header is its first HEADER bytes and the
		// checksum follows SND_SEQ.
		byte[] cksum = Arrays.copyOfRange(token, HEADER + SEQ, HEADER + SEQ + CKSUM);
		if (!MessageDigest.isEqual(cksum, checksum(Arrays.copyOf(token, HEADER), data)))
			throw new GSSException(GSSException.BAD_MIC);
		byte[] seq = des3(Arrays.copyOfRange(token, HEADER, HEADER + SEQ),
				Arrays.copyOf(cksum, 8), Cipher.DECRYPT_MODE);
		// The direction bytes must be the peer's: an initiator expects 0xff and an acceptor
		// expects 0. A token sealed by this same side fails with BAD_MIC.
		for (int i = 4; i < 8; i++)
			if (seq[i] != (byte) (initiator ? -1 : 0))
				throw new GSSException(GSSException.BAD_MIC);
		// Rebuilds the little-endian number from the four low bytes.
		long n = 0;
		for (int i = 3; i >= 0; i--)
			n = (n << 8) | (seq[i] & 0xff);
		if (msgProp != null) {
			msgProp.setQOP(0);
			// Numbers below peerSeq are reported as old and numbers above it as a gap. With
			// peerSeq 5, n 7 is a gap and peerSeq becomes 8; a later n 6 is then old and peerSeq
			// stays 8.
			msgProp.setSupplementaryStates(false, n < peerSeq, false, n > peerSeq, 0, null);
		}
		peerSeq = Math.max(peerSeq, n + 1);
	}

	private byte[] checksum(byte[] header, byte[] data) throws GSSException {
		KerberosMacChecksum mac = new KerberosMacChecksum(sessionKey,
				concat(header, data), Des3EType.KD_GSS_DES_MIC);
		// The MAC is cut to CKSUM bytes, and the MAC object is cleared once the bytes are copied.
		byte[] result = Arrays.copyOf(mac.getMac(), CKSUM);
		mac.clear();
		return result;
	}

	/** DES3-CBC with the context key itself; a null iv is zero. */
	private byte[] des3(byte[] data, byte[] iv, int mode) throws GSSException {
		try {
			return Des3EType.des3encrypt(data, iv, sessionKey.getBytes(), mode);
		} catch (KrbException e) {
			throw gssException(GSSException.FAILURE, e);
		}
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	public byte[] export() throws GSSException {
		checkEstablished();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			// The field order here must match the import constructor, which reads the initiator
			// byte separately.
			out.writeBoolean(initiator);
			out.writeInt(flags);
			out.writeUTF(myName.toString());
			out.writeUTF(peer.toString());
			out.writeInt(sessionKey.getKeyType());
			out.writeShort(sessionKey.getBytes().length);
			out.write(sessionKey.getBytes());
			out.writeLong(endTime.getTime());
			out.writeLong(mySeq);
			out.writeLong(peerSeq);
		} catch (IOException e) {
			throw gssException(GSSException.FAILURE, e);
		}
		// Exporting ends this context: the session key is destroyed and the state becomes DONE, so
		// only the returned bytes can carry it on.
		dispose();
		return bytes.toByteArray();
	}

	public void dispose() throws GSSException {
		if (sessionKey != null)
			sessionKey.destroy();
		// DONE is set even when there is no key, so per-message calls fail after any dispose.
		state = DONE;
	}
}
