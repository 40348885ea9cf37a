/*
 * Builds a hex dump one sixteen-byte line at a time and pads the hex column of a short last line,
 * so its text column still lines up.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: sixteen bytes a line, each line starting
 * with its offset and ending with the printable characters.
 */
public class HexDumpEncoder {

	public String encodeBuffer(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		// An empty array gives an empty string, because the loop body never runs.
		for (int line = 0; line < buf.length; line += 16) {
			sb.append(String.format("%04x: ", line));
			StringBuffer text = new StringBuffer();
			for (int i = line; i < line + 16; i++) {
				if (i < buf.length) {
					sb.append(String.format("%02X ", buf[i] & 0xff));
					char c = (char) (buf[i] & 0xff);
					text.append(c >= 0x20 && c < 0x7f ? c : '.');
				} else {
					// Each missing byte leaves three spaces; for example, 20 bytes give a second
					// line with four bytes and 36 spaces.
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append('\n');
		}
		return sb.toString();
	}
}
