/*
 * Folds its input bytes to a requested output length, one output byte at a time, starting from the
 * end of the last rotated copy and working to the front.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1: the input is repeated,
 * each copy rotated right by 13 more bits, to the least common multiple
 * of the input and output lengths, and the n-byte blocks are added with
 * one's-complement addition. An empty input folds to zeros.
 */
public class NFoldHelper {

	private final byte[] in;

	public NFoldHelper(String s) {
		this(s.getBytes(StandardCharsets.UTF_8));
	}

	public NFoldHelper(byte[] in) {
		this.in = in;
	}

	public byte[] nFold(int outBytes) {
		byte[] out = new byte[outBytes];
		int inBytes = in.length;
		if (inBytes == 0)
			return out;
		int inBits = inBytes * 8;
		// Dividing before multiplying keeps the intermediate value small. For example, 5 input
		// bytes folded to 8 give gcd 1 and lcm 40, so the input appears eight times.
		int lcm = outBytes / gcd(outBytes, inBytes) * inBytes;
		int sum = 0;
		for (int i = lcm - 1; i >= 0; i--) {
			// the bit of the input that is the top bit of byte i
			int msbit = (inBits - 1 + (inBits + 13) * (i / inBytes)
					+ (inBytes - i % inBytes) * 8) % inBits;
			// hi and lo are neighbouring input bytes, with lo after hi cyclically, and the shift
			// by (msbit & 7) + 1 takes the eight bits that start at msbit. For a one-byte input
			// and i = 1, msbit is 4, both bytes are in[0], and the shift of 5 rotates it right by
			// 5, which is 13 mod 8.
			int hi = in[(inBytes - 1 - (msbit >>> 3)) % inBytes] & 0xff;
			int lo = in[(inBytes - (msbit >>> 3)) % inBytes] & 0xff;
			sum += (((hi << 8) | lo) >>> ((msbit & 7) + 1)) & 0xff;
			// i falls, so the carry moves to the more significant byte. After i % outBytes reaches
			// 0, the next i lands on the last byte, which gives the end-around carry of
			// one's-complement addition.
			sum += out[i % outBytes] & 0xff;
			out[i % outBytes] = (byte) sum;
			sum >>>= 8;
		}
		// A carry left after the last block is added back in from the end.
		for (int i = outBytes - 1; i >= 0 && sum != 0; i--) {
			sum += out[i] & 0xff;
			out[i] = (byte) sum;
			sum >>>= 8;
		}
		return out;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
