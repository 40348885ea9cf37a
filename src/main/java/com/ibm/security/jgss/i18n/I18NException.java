/*
 * Builds exception messages from message keys through the general PropertyResource and throws
 * them; every method here always throws and never returns normally.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from message keys.
 */
public class I18NException {

	private static String text(String key, Object[] args) {
		PropertyResource res = PropertyResource.getGeneralInstance();
		// Null args give the key's plain text; otherwise the key is formatted, so a key containing
		// {0} with args {"x"} has x in its place.
		return args == null ? res.getString(key) : res.getFormattedString(key, args);
	}

	public static void throwGSSException(int major, int minor, String key)
			throws GSSException {
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key,
			Object[] args) throws GSSException {
		throw new GSSException(major, minor, text(key, args));
	}

	public static void throwIllegalArgumentException(String key) {
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args) {
		throw new IllegalArgumentException(text(key, args));
	}

	public static void throwUnsupportedOperationException(String key) {
		throw new UnsupportedOperationException(text(key, null));
	}
}
