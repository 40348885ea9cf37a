/*
 * Puts one mechanism context element behind the GSSContext API and hands every token operation to
 * it. The mechanism is chosen when an initiator is built or, for an acceptor, from the OID inside
 * its first token. The stream forms read one DER-framed token, or the whole stream for message
 * data, then call the array forms and write the result. Until an element exists, spi() reports
 * NO_CONTEXT, while the flag and state getters answer false or 0. export and the token constructor
 * are inverses: the mechanism's DER OID, then the element's own exported bytes.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context. An initiator's mechanism element is made at once;
 * an acceptor's when the first token names its mechanism. Every token
 * call is handed to the element.
 */
public class GSSContextImpl implements GSSContext {

	private final GSSManagerImpl manager;

	/**
	 * Kept only by an acceptor, whose element cannot be made until the first token names a
	 * mechanism.
	 */
	private GSSCredential myCred;

	/**
	 * Null for an acceptor until its first token arrives; each method either checks for null or
	 * goes through spi().
	 */
	private GSSContextSpi spi;

	/** Whether the stream form of initSecContext has been called. */
	private boolean started;

	GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech,
			GSSCredential myCred, int lifetime) throws GSSException {
		this.manager = manager;
		// A null mech picks the manager's first mechanism, the same default that credentials use.
		if (mech == null)
			mech = manager.getMechs()[0];
		// The peer's element is made or checked for mech here. A peer MN bound to another
		// mechanism therefore fails with BAD_MECH, and a credential without mech fails with
		// NO_CRED.
		GSSCredentialSpi cred = myCred == null ? null
				: ((GSSCredentialImpl) myCred).getElement(mech);
		spi = manager.createMechContext(((GSSNameImpl) peer).getElement(mech),
				cred, lifetime, mech);
	}

	GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred)
			throws GSSException {
		this.manager = manager;
		this.myCred = myCred;
	}

	/** Imports an exported context: the mechanism OID, then its part. */
	GSSContextImpl(GSSManagerImpl manager, byte[] token) throws GSSException {
		this.manager = manager;
		// For example, a token starting 06 09 followed by nine OID bytes gives end 11, and bytes
		// 11 onward go to the mechanism.
		int end = oidEnd(token, 0);
		Oid mech = new Oid(Arrays.copyOfRange(token, 0, end));
		spi = manager.createMechContext(Arrays.copyOfRange(token, end, token.length), mech);
	}

	/** Where the DER OID at off in token ends. */
	private static int oidEnd(byte[] token, int off) throws GSSException {
		// Accepts only a short-form length (below 0x80), and the token must hold the whole OID
		// after the tag and length bytes.
		if (token == null || token.length < off + 2 || token[off] != 0x06
				|| (token[off + 1] & 0x80) != 0 || token.length < off + 2 + token[off + 1])
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		return off + 2 + token[off + 1];
	}

	/** The mechanism of an initial context token (RFC 2743 section 3.1). */
	private static Oid tokenMech(byte[] token) throws GSSException {
		if (token.length < 2 || token[0] != 0x60)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		// Skips the outer length: one byte in short form, otherwise one byte plus the count in its
		// low seven bits. For example, 60 82 01 20 puts the OID at offset 4.
		int off = 2 + ((token[1] & 0x80) == 0 ? 0 : token[1] & 0x7f);
		return new Oid(Arrays.copyOfRange(token, off, oidEnd(token, off)));
	}

	private GSSContextSpi spi() throws GSSException {
		if (spi == null)
			throw new GSSException(GSSException.NO_CONTEXT);
		return spi;
	}

	public byte[] initSecContext(byte[] inputBuf, int offset, int len)
			throws GSSException {
		// A null input stays null for the element; otherwise only the slice from offset for len
		// bytes is passed on.
		byte[] in = inputBuf == null ? null : Arrays.copyOfRange(inputBuf, offset, offset + len);
		return spi().initSecContext(in);
	}

	public int initSecContext(InputStream inStream, OutputStream outStream)
			throws GSSException {
		// The first stream call sends no input because the initiator opens the exchange; later
		// calls read the peer's reply token. The return value is the number of bytes written,
		// which is 0 when the element has nothing to send.
		byte[] in = started ? readToken(inStream) : null;
		started = true;
		return write(spi().initSecContext(in), outStream);
	}

	public byte[] acceptSecContext(byte[] inTok, int offset, int len)
			throws GSSException {
		byte[] in = Arrays.copyOfRange(inTok, offset, offset + len);
		// The acceptor's element is made from the mechanism OID in the first token, with the
		// credential's element for that OID, or null when no credential was given; later calls
		// reuse it.
		if (spi == null) {
			Oid mech = tokenMech(in);
			spi = manager.createMechContext(myCred == null ? null
					: ((GSSCredentialImpl) myCred).getElement(mech), mech, this);
		}
		return spi.acceptSecContext(in);
	}

	public void acceptSecContext(InputStream inStream, OutputStream outStream)
			throws GSSException {
		byte[] in = readToken(inStream);
		write(acceptSecContext(in, 0, in.length), outStream);
	}

	/** Reads one token: a DER value, tag, length and contents. */
	private static byte[] readToken(InputStream in) throws GSSException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(in.read());
			int len = in.read();
			out.write(len);
			if (len > 0x80) {
				int n = len & 0x7f;
				len = 0;
				for (int i = 0; i < n; i++) {
					int b = in.read();
					out.write(b);
					len = (len << 8) | b;
				}
			}
			if (len < 0)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			byte[] body = in.readNBytes(len);
			// A stream that ends early gives a short array and DEFECTIVE_TOKEN.
			if (body.length != len)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			out.writeBytes(body);
			return out.toByteArray();
		} catch (IOException e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		}
	}

	private static byte[] readAll(InputStream in) throws GSSException {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new GSSException(GSSException.FAILURE);
		}
	}

	/**
	 * A null token writes nothing and returns 0; otherwise the stream is flushed and the token
	 * length is returned.
	 */
	private static int write(byte[] token, OutputStream out) throws GSSException {
		if (token == null)
			return 0;
		try {
			out.write(token);
			out.flush();
		} catch (IOException e) {
			throw new GSSException(GSSException.FAILURE);
		}
		return token.length;
	}

	public boolean isEstablished() {
		return spi != null && spi.isEstablished();
	}

	public void dispose() throws GSSException {
		if (spi != null)
			spi.dispose();
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
			throws GSSException {
		return spi().getWrapSizeLimit(qop, confReq, maxTokenSize);
	}

	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
			throws GSSException {
		return spi().wrap(inBuf, offset, len, msgProp);
	}

	public void wrap(InputStream inStream, OutputStream outStream,
			MessageProp msgProp) throws GSSException {
		// wrap and getMIC take the rest of the stream as the message, while unwrap reads exactly
		// one framed token.
		byte[] in = readAll(inStream);
		write(wrap(in, 0, in.length, msgProp), outStream);
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
			throws GSSException {
		return spi().unwrap(inBuf, offset, len, msgProp);
	}

	public void unwrap(InputStream inStream, OutputStream outStream,
			MessageProp msgProp) throws GSSException {
		byte[] in = readToken(inStream);
		write(unwrap(in, 0, in.length, msgProp), outStream);
	}

	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
			throws GSSException {
		return spi().getMIC(inMsg, offset, len, msgProp);
	}

	public void getMIC(InputStream inStream, OutputStream outStream,
			MessageProp msgProp) throws GSSException {
		byte[] in = readAll(inStream);
		write(getMIC(in, 0, in.length, msgProp), outStream);
	}

	public void verifyMIC(byte[] inTok, int tokOffset, int tokLen,
			byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
			throws GSSException {
		spi().verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
	}

	public void verifyMIC(InputStream tokStream, InputStream msgStream,
			MessageProp msgProp) throws GSSException {
		byte[] tok = readToken(tokStream);
		byte[] msg = readAll(msgStream);
		verifyMIC(tok, 0, tok.length, msg, 0, msg.length, msgProp);
	}

	public byte[] export() throws GSSException {
		// spi() runs first, so a missing element fails with NO_CONTEXT before spi.getMech is
		// reached. The output is the OID's DER bytes followed by the element's part, which the
		// token constructor splits again with oidEnd.
		byte[] part = spi().export();
		byte[] oid = spi.getMech().getDER();
		byte[] token = Arrays.copyOf(oid, oid.length + part.length);
		System.arraycopy(part, 0, token, oid.length, part.length);
		return token;
	}

	/**
	 * With no element yet, a flag request fails with NO_CONTEXT instead of being stored.
	 */
	private void request(int flag, boolean state) throws GSSException {
		spi().requestFlag(flag, state);
	}

	/**
	 * Reports false while there is no element, so the state getters never throw.
	 */
	private boolean flag(int flag) {
		return spi != null && spi.getFlag(flag);
	}

	public void requestMutualAuth(boolean state) throws GSSException {
		request(GSSContextSpi.MUTUAL_FLAG, state);
	}

	public void requestReplayDet(boolean state) throws GSSException {
		request(GSSContextSpi.REPLAY_FLAG, state);
	}

	public void requestSequenceDet(boolean state) throws GSSException {
		request(GSSContextSpi.SEQUENCE_FLAG, state);
	}

	public void requestCredDeleg(boolean state) throws GSSException {
		request(GSSContextSpi.DELEG_FLAG, state);
	}

	public void requestAnonymity(boolean state) throws GSSException {
		request(GSSContextSpi.ANON_FLAG, state);
	}

	public void requestConf(boolean state) throws GSSException {
		request(GSSContextSpi.CONF_FLAG, state);
	}

	public void requestInteg(boolean state) throws GSSException {
		request(GSSContextSpi.INTEG_FLAG, state);
	}

	public void requestLifetime(int lifetime) throws GSSException {
		spi().requestLifetime(lifetime);
	}

	/** Channel bindings are not supported: the checksum carries none. */
	public void setChannelBinding(ChannelBinding cb) throws GSSException {
		throw new GSSException(GSSException.UNAVAILABLE);
	}

	public boolean getCredDelegState() {
		return flag(GSSContextSpi.DELEG_FLAG);
	}

	public boolean getMutualAuthState() {
		return flag(GSSContextSpi.MUTUAL_FLAG);
	}

	public boolean getReplayDetState() {
		return flag(GSSContextSpi.REPLAY_FLAG);
	}

	public boolean getSequenceDetState() {
		return flag(GSSContextSpi.SEQUENCE_FLAG);
	}

	public boolean getAnonymityState() {
		return flag(GSSContextSpi.ANON_FLAG);
	}

	/**
	 * Transfer and protection are both offered exactly when the context is established.
	 */
	public boolean isTransferable() throws GSSException {
		return isEstablished();
	}

	public boolean isProtReady() {
		return isEstablished();
	}

	public boolean getConfState() {
		return flag(GSSContextSpi.CONF_FLAG);
	}

	public boolean getIntegState() {
		return flag(GSSContextSpi.INTEG_FLAG);
	}

	public int getLifetime() {
		return spi == null ? 0 : spi.getLifetime();
	}

	public GSSName getSrcName() throws GSSException {
		// The element's name is wrapped by the manager as a mechanism name.
		return manager.createName(spi().getSrcName());
	}

	public GSSName getTargName() throws GSSException {
		return manager.createName(spi().getTargName());
	}

	public Oid getMech() throws GSSException {
		return spi().getMech();
	}

	/** No credential is ever delegated. */
	public GSSCredential getDelegCred() throws GSSException {
		return null;
	}

	/** An acceptor's element is made at its first token: none yet is an acceptor. */
	public boolean isInitiator() throws GSSException {
		return spi != null && spi.isInitiator();
	}
}
