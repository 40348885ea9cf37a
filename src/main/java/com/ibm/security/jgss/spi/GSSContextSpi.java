/*
 * Declares what the framework asks of a mechanism's context: options and lifetime requested before
 * establishment, the token loop of initSecContext or acceptSecContext until isEstablished, then
 * per-message wrap, unwrap, getMIC and verifyMIC, and finally export or dispose.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a security context. Tokens are whole byte
 * arrays; the options are the flag bits of RFC 2744.
 */
public interface GSSContextSpi {

	/**
	 * Each flag is its own bit, so options combine by OR: MUTUAL_FLAG | CONF_FLAG is 18.
	 */
	int DELEG_FLAG = 1;

	int MUTUAL_FLAG = 2;

	int REPLAY_FLAG = 4;

	int SEQUENCE_FLAG = 8;

	int CONF_FLAG = 16;

	int INTEG_FLAG = 32;

	int ANON_FLAG = 64;

	/** Asks for an option before the context is established. */
	void requestFlag(int flag, boolean state) throws GSSException;

	/** Whether an option is asked for, or, once established, in force. */
	boolean getFlag(int flag);

	void requestLifetime(int lifetime) throws GSSException;

	int getLifetime();

	boolean isEstablished();

	boolean isInitiator() throws GSSException;

	GSSNameSpi getSrcName() throws GSSException;

	GSSNameSpi getTargName() throws GSSException;

	Oid getMech() throws GSSException;

	/** The next token for the acceptor, or null when there is none. */
	byte[] initSecContext(byte[] inToken) throws GSSException;

	/** The next token for the initiator, or null when there is none. */
	byte[] acceptSecContext(byte[] inToken) throws GSSException;

	int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
			throws GSSException;

	/**
	 * Only the len bytes of in starting at offset are processed; msgProp carries the QOP and
	 * confidentiality of the message.
	 */
	byte[] wrap(byte[] in, int offset, int len, MessageProp msgProp)
			throws GSSException;

	byte[] unwrap(byte[] in, int offset, int len, MessageProp msgProp)
			throws GSSException;

	byte[] getMIC(byte[] in, int offset, int len, MessageProp msgProp)
			throws GSSException;

	/**
	 * The token and the message it covers are each given as array, offset and length.
	 */
	void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] msg,
			int msgOffset, int msgLen, MessageProp msgProp) throws GSSException;

	byte[] export() throws GSSException;

	void dispose() throws GSSException;
}
