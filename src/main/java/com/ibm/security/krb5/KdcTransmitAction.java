/*
 * Carries out one request/reply exchange with a single KDC host and port, and is meant to run
 * through `AccessController.doPrivileged`. In UDP mode `run` makes up to three attempts and then
 * falls back to TCP for up to three more if no reply came back. With `useTcp` set it goes straight
 * to TCP. The request array is kept as given and sent unchanged on every attempt, and each attempt
 * uses a fresh client that is closed afterwards.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class KdcTransmitAction implements PrivilegedExceptionAction {
    private String host;
    private int port;
    private boolean useTcp;
    /**
     * Passed unchanged to every UDP and TCP client constructor.
     */
    private int timeoutMillis;
    private byte[] request;

    /**
     * Message pieces for the debug line logged before the TCP fallback.
     */
    private static final String[] strings = {decryptString("".toCharArray()), decryptString("".toCharArray()), decryptString("".toCharArray())};

    public KdcTransmitAction(String host, int port, boolean useTcp, int timeoutMillis, byte[] request) {
        this.host = host;
        this.port = port;
        this.useTcp = useTcp;
        this.timeoutMillis = timeoutMillis;
        this.request = request;
    }

    public Object run() throws IOException, KrbException {
        byte[] reply = null;
        if (!this.useTcp) {
            // An `IOException` on attempt 1 or 2 just moves to the next attempt. After the third,
            // `reply` stays null, which triggers the TCP fallback.
            for(int attempt = 1; attempt <= 3; ++attempt) {
                UDPClient udpClient = new UDPClient(this.host, this.port, this.timeoutMillis);

                try {
                    udpClient.send(this.request);
                    reply = udpClient.receive();
                    break;
                } catch (IOException e) {
                    if (attempt == 3) {
                        reply = null;
                    }
                } finally {
                    // Closing in `finally` releases the socket after a success as well as after a
                    // failure.
                    udpClient.close();
                }
            }

            // No answer over UDP: fall back to TCP
            if (reply == null) {
                new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[1]).out(Krb5Debug.KDC, strings[2]);

                for(int attempt = 1; attempt <= 3; ++attempt) {
                    TCPClient tcpClient = new TCPClient(this.host, this.port, this.timeoutMillis);

                    try {
                        tcpClient.send(this.request);
                        reply = tcpClient.receive();
                        break;
                    } catch (IOException e) {
                        if (attempt == 3) {
                            reply = null;
                            // The third TCP failure leaves `run` as an `IOException`.
                            // `doPrivileged` wraps it in a `PrivilegedActionException`, which the
                            // caller unwraps.
                            throw e;
                        }
                    } finally {
                        tcpClient.close();
                    }
                }
            }
        } else {
            // Same retry loop as the fallback, but without trying UDP first.
            for(int attempt = 1; attempt <= 3; ++attempt) {
                TCPClient tcpClient = new TCPClient(this.host, this.port, this.timeoutMillis);

                try {
                    tcpClient.send(this.request);
                    reply = tcpClient.receive();
                    break;
                } catch (IOException e) {
                    if (attempt == 3) {
                        reply = null;
                        throw e;
                    }
                } finally {
                    tcpClient.close();
                }
            }
        }
        // May be null if a TCP `receive` returned null without throwing.
        return reply;
    }

    // Decodes an obfuscated string literal.
    private static String decryptString(char[] chars) {
        // Each character is XORed with a key that repeats every five positions. Index 3 gives 3 %
        // 5 = 3, so its key is 100.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }
}
