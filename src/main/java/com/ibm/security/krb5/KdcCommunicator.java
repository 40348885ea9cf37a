/*
 * Sends the request bytes held in `request` to the KDCs of a Kerberos realm and keeps the reply
 * bytes in `response`. Class loading reads a default timeout and a UDP size limit from the
 * configuration once. `sendToRealm` chooses TCP when the request is larger than that limit.
 * `sendToRealmTcpFlag` then resolves the realm, walks its KDC list and calls `sendToKdc` for each
 * entry until one answers. `sendToKdc` splits host and port and runs a `KdcTransmitAction` under
 * `doPrivileged`. Callers must fill `request` before sending; while it is null, every send returns
 * without network I/O.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

abstract class KdcCommunicator {
    /**
     * Global timeout, set by the static block and passed to the transport; a positive per-realm
     * setting in `getTimeoutFor` overrides it.
     */
    public static int timeout;
    private static final int defaultPort = 88;
    private static final int retryCount = 3;
    private static int udpMaxSize = -1;
    /**
     * Built during class initialization, before the static block below runs, because static
     * initializers execute in textual order and the block reads `strings[0]`.
     */
    private static final String[] strings = {decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar("")), decryptString(xorFirstChar(""))};
    protected byte[] request = null;
    protected byte[] response = null;

    public KdcCommunicator() {
    }

    public String sendToRealm(String realm) throws IOException, KrbException {
        // TCP is forced only for a positive limit and a longer request. For example, a limit of
        // 1465 and a 1500-byte request give TCP, while a limit of -1 or 0 always starts with UDP.
        return this.sendToRealmTcpFlag(realm, udpMaxSize > 0 && this.request != null && this.request.length > udpMaxSize);
    }

    public String sendToRealmTcpFlag(String realm, boolean useTcp) throws IOException, KrbException {
        String kdc = null;
        // With no request there is nothing to send, so null comes back before the configuration is
        // consulted.
        if (this.request == null) {
            return kdc;
        } else {
            Exception lastError = null;
            Config config = Config.getInstance();
            if (realm == null) {
                realm = config.getDefaultRealm();
                if (realm == null) {
                    throw new KrbException(60, strings[11], false);
                }
            }

            this.getTimeoutFor(realm);

            // The list is split on whitespace by `StringTokenizer`. An empty list skips the loop
            // and returns null with nothing thrown.
            String kdcList = config.getKDCList(realm);
            if (kdcList == null) {
                throw new KrbException(60, strings[10] + realm, false);
            } else {
                // Try each KDC of the realm in turn until one answers
                for (StringTokenizer tokenizer = new StringTokenizer(kdcList); tokenizer.hasMoreTokens(); ) {
                    kdc = tokenizer.nextToken();

                    try {
                        this.sendToKdc(realm, kdc, useTcp);
                        // The first KDC that answers ends the loop, leaving its reply in
                        // `response` and its name in `kdc` to be returned.
                        break;
                    } catch (Exception e) {
                        // A failure is kept only so the next KDC can be tried; each new failure
                        // replaces the previous one.
                        lastError = e;
                    }
                }

                // An error is raised only when no reply is held; an `IOException` is rethrown
                // unchanged and any other error is cast to `KrbException`.
                if (this.response == null && lastError != null) {
                    if (lastError instanceof IOException) {
                        throw (IOException) lastError;
                    }
                    throw (KrbException) lastError;
                }
                return kdc;
            }
        }
    }

    public void sendToKdc(String realm, String kdc, boolean useTcp) throws IOException, KrbException {
        if (this.request == null) {
            return;
        }

        // The default port 88 applies unless a `:port` suffix parses to a positive number. For
        // example, "kdcA:750" gives port 750, while "kdcA:0" or "kdcA:x" keep 88.
        int port = defaultPort;

        int timeout = getTimeoutFor(realm);
        StringTokenizer tokenizer = new StringTokenizer(kdc, ":");
        String host = tokenizer.nextToken();
        if (tokenizer.hasMoreTokens()) {
            int parsedPort = parseNonNegative(tokenizer.nextToken());
            if (parsedPort > 0) {
                port = parsedPort;
            }
        }

        new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[4]).out(Krb5Debug.KDC, strings[7] + host +
                (useTcp ? strings[8] : strings[2]) + port + strings[5] + timeout + strings[9] + retryCount + strings[3] + this.request.length);

        KdcTransmitAction action = new KdcTransmitAction(host, port, useTcp, timeout, this.request);
        try {
            // `doPrivileged` makes the socket permission checks stop at this code's protection
            // domain instead of also requiring the permission from its callers.
            this.response = (byte[])AccessController.doPrivileged(action);
            new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[4]).out(Krb5Debug.KDC, strings[6] + (this.response != null ? this.response.length : 0));
        } catch (PrivilegedActionException e) {
            // The transport's checked exception arrives wrapped in `PrivilegedActionException` and
            // is unwrapped here so callers see the real `IOException` or `KrbException`.
            Exception cause = e.getException();
            if (cause instanceof IOException) {
                throw (IOException)cause;
            }
            throw (KrbException)cause;
        }
        new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[4]).out(Krb5Debug.KDC, strings[6] + (this.response != null ? this.response.length : 0));
    }

    private int getTimeoutFor(String realm) {
        // Starts from the global timeout and replaces it only with a positive realm setting. A
        // realm value of "5000" gives 5000; "0", a negative value, text that does not parse, or a
        // configuration error keeps the global value.
        int timeOutInt = timeout;
        if (realm == null) {
            return timeOutInt;
        } else {
            int configured = -1;

            try {
                Config config = Config.getInstance();
                configured = parseNonNegative(config.getDefault(strings[0], realm));
            } catch (Exception e) {
            }

            if (configured > 0) {
                timeOutInt = configured;
            }

            return timeOutInt;
        }
    }

    /**
     * Returns -1 for null, text that does not parse, or a negative number, so -1 means "not set".
     * Zero passes through, and callers accept only values above zero. For example, "12" gives 12
     * and "-5" gives -1.
     */
    private static int parseNonNegative(String value) {
        if (value == null) {
            return -1;
        } else {
            int parsed = -1;

            try {
                parsed = Integer.parseInt(value);
            } catch (Exception e) {
                return -1;
            }

            if (parsed >= 0) {
                return parsed;
            } else {
                return -1;
            }
        }
    }

    // First step of decoding an obfuscated string literal.
    private static char[] xorFirstChar(String value) {
        // Only a one-character array is changed, by XOR with 0x3b in place; arrays of any other
        // length go to `decryptString` untouched.
        char[] chars = value.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x3b;
        return chars;
    }

    // Second step of decoding an obfuscated string literal.
    private static String decryptString(char[] chars) {
        // Each character is XORed with a key that repeats every five positions. Index 7 gives 7 %
        // 5 = 2, so its key is 41. The result is interned.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads. If the configuration cannot be read, the values stay at
        // -1, so UDP has no size limit and the timeout falls back to 30000.
        udpMaxSize = -1;
        int configuredTimeout = -1;

        try {
            Config config = Config.getInstance();
            configuredTimeout = parseNonNegative(config.getDefault(strings[0], decryptString(xorFirstChar(""))));
            udpMaxSize = parseNonNegative(config.getDefault(decryptString(xorFirstChar("")), decryptString(xorFirstChar(""))));
        } catch (Exception e) {
        }

        if (configuredTimeout > 0) {
            timeout = configuredTimeout;
        } else {
            timeout = 30000;
        }

    }
}
