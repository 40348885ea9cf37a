/*
 * Opens one TCP connection in the constructor; send then writes a length-prefixed message, receive
 * reads one back, and close ends the connection. The one timeout applies both to connecting and to
 * each blocking read.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one message to a KDC over TCP and receives one answer, each
 * behind its four-byte length (RFC 4120 section 7.2.2).
 */
public class TCPClient {

	private final Socket socket = new Socket();

	public TCPClient(String host, int port, int timeout) throws IOException {
		socket.connect(new InetSocketAddress(host, port), timeout);
		socket.setSoTimeout(timeout);
	}

	public void send(byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// DataOutputStream.writeInt writes the length as four big-endian bytes.
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	public byte[] receive() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int len = in.readInt();
		// A length with its high bit set reads as negative and is refused before any array is
		// allocated.
		if (len < 0)
			throw new IOException("KDC reply length " + len);
		byte[] data = new byte[len];
		// readFully blocks until len bytes arrive. It throws EOFException if the stream ends first
		// and SocketTimeoutException when a read passes the timeout.
		in.readFully(data);
		return data;
	}

	public void close() {
		try {
			// An error on closing is dropped, so close never throws.
			socket.close();
		} catch (IOException e) {
		}
	}
}
