/*
 * Reads krb5.conf once, line by line, into a map from section name to key-value map, and answers
 * lookups from it. The parser holds the current section and, inside a "NAME = {" block, the one
 * section around it, which "}" restores. Blocks of the same name in different places share one
 * map. Lines outside any section, blank lines and lines starting with '#' or ';' are ignored.
 * getInstance is the only way to build one; getDefaultRealm and getKDCList are lookups in
 * libdefaults and in the realm's own block.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The Kerberos configuration: krb5.conf, from the file that the system
 * property java.security.krb5.conf names, else /etc/krb5.conf. A
 * missing file is an empty configuration. Each "[section]" and each
 * "NAME = { ... }" block of it is a section whose keys are looked up
 * by name; a key given more than once has its values joined by spaces.
 */
public class Config {

	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	private Config(File file) throws IOException {
		Map<String, String> section = null;
		Map<String, String> outer = null;
		for (String line : Files.readAllLines(file.toPath())) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = sectionNamed(line.substring(1, line.length() - 1).trim());
				// A new [section] header ends any open block, so the remembered outer section is
				// dropped.
				outer = null;
			} else if (line.equals("}")) {
				section = outer;
				// Only one enclosing section is remembered: after a "}" outer is null, so a second
				// "}" makes section null and the keys that follow are skipped until the next
				// header.
				outer = null;
			} else if (line.endsWith("{")) {
				outer = section;
				section = sectionNamed(line.substring(0, line.indexOf('=')).trim());
			} else if (section != null && line.indexOf('=') > 0) {
				int eq = line.indexOf('=');
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				String old = section.get(key);
				// For example, "kdc = a" and then "kdc = b:88" in one section store "a b:88".
				section.put(key, old == null ? value : old + " " + value);
			}
		}
	}

	private Map<String, String> sectionNamed(String name) {
		return sections.computeIfAbsent(name, k -> new HashMap<String, String>());
	}

	public static Config getInstance() throws KrbException {
		String path = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
		File file = new File(path);
		try {
			return file.exists() ? new Config(file) : new Config();
		} catch (IOException e) {
			// An IOException while reading is rethrown as a KrbException that carries
			// e.toString().
			throw new KrbException(60, e.toString(), false);
		}
	}

	private Config() {
	}

	public String getDefault(String name, String section) {
		Map<String, String> map = sections.get(section);
		return map == null ? null : map.get(name);
	}

	public String getDefaultRealm() {
		return getDefault("default_realm", "libdefaults");
	}

	/** The realm's KDCs, "host[:port]" separated by spaces, or null. */
	public String getKDCList(String realm) {
		// The realm name is used as a section name, which works because each "REALM = {" block
		// becomes a section of its own.
		return getDefault("kdc", realm);
	}
}
