/*
 * Builds and reads the DER that the Kerberos message classes exchange. Encoding works bottom-up:
 * integer, string, octets and the classes' own values are wrapped by ctx, app and seq, each of
 * which encodes its items at once and stores the bytes, and encode adds the tag and length.
 * Decoding works top-down: parse or read copies one value's contents, and children, get, need and
 * inApp re-read those contents on every call to reach inner values. In both directions only
 * single-byte tags and at most three length bytes are handled.
 */
package com.ibm.security.krb5.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One DER value (ITU-T X.690) as the Kerberos messages of RFC 4120 use
 * it: a one-byte tag and its contents. Encodes and decodes.
 */
public final class Der {

	public static final int INTEGER = 0x02;

	public static final int BIT_STRING = 0x03;

	public static final int OCTET_STRING = 0x04;

	public static final int GENERALIZED_TIME = 0x18;

	public static final int GENERAL_STRING = 0x1b;

	public static final int SEQUENCE = 0x30;

	public final int tag;

	/**
	 * Holds the contents only, without tag and length; for a constructed value it is the
	 * concatenated encodings of its items.
	 */
	private final byte[] value;

	public Der(int tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/** Decodes a buffer that holds exactly one value. */
	public static Der parse(byte[] buf) throws IOException {
		// The one-element array is an in-out cursor that read advances.
		int[] pos = { 0 };
		Der der = read(buf, pos);
		if (pos[0] != buf.length)
			throw new IOException("DER: bytes after the value");
		return der;
	}

	/** Decodes the value at pos[0] and moves pos[0] past it. */
	public static Der read(byte[] buf, int[] pos) throws IOException {
		int p = pos[0];
		if (p + 2 > buf.length)
			throw new IOException("DER: value truncated");
		int tag = buf[p++] & 0xff;
		int len = buf[p++] & 0xff;
		// In the long form the low seven bits count the big-endian length bytes that follow: 82 01
		// 00 gives n = 2 and len = 256.
		if (len > 0x80) {
			int n = len & 0x7f;
			if (n > 3 || p + n > buf.length)
				throw new IOException("DER: bad length");
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (buf[p++] & 0xff);
		} else if (len == 0x80) {
			throw new IOException("DER: indefinite length");
		}
		// The length is compared against the bytes remaining after p, so a declared length longer
		// than the buffer is refused.
		if (len > buf.length - p)
			throw new IOException("DER: value truncated");
		pos[0] = p + len;
		// The contents are copied, so the new Der does not share buf.
		return new Der(tag, Arrays.copyOfRange(buf, p, p + len));
	}

	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = value.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			// For example, 300 gives n = 2 and writes 0x82, 0x01, 0x2c;
			// ByteArrayOutputStream.write(int) keeps only the low eight bits of each shifted
			// value.
			int n = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(len >>> (8 * i));
		}
		out.write(value, 0, len);
		return out.toByteArray();
	}

	/** Constructed value of the given tag; null items are left out. */
	public static Der constructed(int tag, Der... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Skipping nulls is how optional fields disappear, since ctx returns null for a null inner
		// value.
		for (Der item : items)
			if (item != null)
				out.writeBytes(item.encode());
		return new Der(tag, out.toByteArray());
	}

	public static Der seq(Der... items) {
		return constructed(SEQUENCE, items);
	}

	/** [APPLICATION n] around one value. */
	public static Der app(int n, Der inner) {
		// 0x60 marks the application class with the constructed bit; 0xa0 in ctx marks the
		// context-specific class with the constructed bit.
		return constructed(0x60 | n, inner);
	}

	/** Explicit context tag [n] around one value, or null for null. */
	public static Der ctx(int n, Der inner) {
		return inner == null ? null : constructed(0xa0 | n, inner);
	}

	public static Der integer(long v) {
		// BigInteger.toByteArray gives the shortest two's-complement form, so 128 encodes as 00 80
		// and -1 as ff.
		return new Der(INTEGER, BigInteger.valueOf(v).toByteArray());
	}

	public static Der octets(byte[] b) {
		// The clone keeps later changes to b out of the value.
		return new Der(OCTET_STRING, b.clone());
	}

	public static Der string(String s) {
		return new Der(GENERAL_STRING, s.getBytes(StandardCharsets.UTF_8));
	}

	/** The contents of a constructed value, as values. */
	public List<Der> children() throws IOException {
		List<Der> list = new ArrayList<Der>();
		int[] pos = { 0 };
		while (pos[0] < value.length)
			list.add(read(value, pos));
		return list;
	}

	/** The value inside the explicit field [n] of this sequence, or null. */
	public Der get(int n) throws IOException {
		// Each call decodes the contents again; the first [n] found wins, and an absent field
		// gives null.
		for (Der child : children())
			if (child.tag == (0xa0 | n))
				return child.children().get(0);
		return null;
	}

	/** The value inside the field [n], which must be there. */
	public Der need(int n) throws IOException {
		Der der = get(n);
		if (der == null)
			throw new IOException("DER: field [" + n + "] missing");
		return der;
	}

	/** The only value inside this [APPLICATION n], which must be its tag. */
	public Der inApp(int n) throws IOException {
		if (tag != (0x60 | n))
			throw new IOException("DER: not [APPLICATION " + n + "]");
		return children().get(0);
	}

	public long asLong() throws IOException {
		if (tag != INTEGER || value.length == 0 || value.length > 8)
			throw new IOException("DER: not an integer");
		// The contents are read as two's complement, so ff gives -1; the eight-byte limit keeps
		// the result within a long.
		return new BigInteger(value).longValue();
	}

	public String asString() {
		return new String(value, StandardCharsets.UTF_8);
	}

	public byte[] asBytes() {
		return value.clone();
	}

	public boolean equals(Object o) {
		// Two values are equal when their tags and contents encode to the same bytes.
		return o instanceof Der && Arrays.equals(encode(), ((Der) o).encode());
	}

	public int hashCode() {
		return Arrays.hashCode(encode());
	}
}
