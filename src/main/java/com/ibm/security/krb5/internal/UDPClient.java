/*
 * Resolves the KDC host once in the constructor. send then posts one datagram from an unbound
 * local socket, and receive waits for one datagram, timing out after the given milliseconds.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Sends one datagram to a KDC and receives one answer. */
public class UDPClient {

	private final DatagramSocket socket;

	private final InetAddress address;

	private final int port;

	public UDPClient(String host, int port, int timeout) throws IOException {
		this.address = InetAddress.getByName(host);
		this.port = port;
		this.socket = new DatagramSocket();
		socket.setSoTimeout(timeout);
	}

	public void send(byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, address, port));
	}

	public byte[] receive() throws IOException {
		// 65507 bytes is the largest payload of an IPv4 UDP datagram, so this buffer does not cut
		// a reply short.
		byte[] buf = new byte[65507];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		socket.receive(packet);
		// Only the bytes actually received are copied out.
		byte[] data = new byte[packet.getLength()];
		System.arraycopy(buf, 0, data, 0, data.length);
		return data;
	}

	public void close() {
		socket.close();
	}
}
