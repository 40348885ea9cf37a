/*
 * Hands out one shared instance whose text for a key is the key itself.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * Gives the text of a message key. There is no message bundle: the text
 * of a key is the key itself, formatted with its arguments.
 */
public class PropertyResource {

	private static final PropertyResource general = new PropertyResource();

	public static PropertyResource getGeneralInstance() {
		return general;
	}

	public String getString(String key) {
		return key;
	}

	public String getFormattedString(String key, Object[] args) {
		// MessageFormat replaces {0}, {1} and so on with args, and treats single quotes as
		// quoting.
		return MessageFormat.format(key, args);
	}
}
