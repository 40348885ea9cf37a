/*
 * Parses and holds a Kerberos principal name. The string constructor splits "a/b@R" at the last
 * '@' and at every '/'. The Der constructor reads the name-type and name-string fields, and
 * asn1Encode writes those two fields back. The realm never goes into that DER; it comes from a
 * separate field of the enclosing message and is kept beside the components. match compares
 * components only, equals adds the realm, and neither looks at the name type.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal: name type, name components and realm, written
 * as "name/instance@REALM".
 */
public class PrincipalName {

	public static final int KRB_NT_PRINCIPAL = 1;

	private final int nameType;

	private final String[] nameStrings;

	private final String realm;

	public PrincipalName(String name) throws KrbException {
		this(name, KRB_NT_PRINCIPAL);
	}

	public PrincipalName(String name, int nameType) throws KrbException {
		if (name == null || name.length() == 0)
			throw new KrbException(60, name, false);
		// lastIndexOf leaves an earlier '@' inside the name, so "a@b@R" gives the component "a@b"
		// and realm "R"; without any '@' the realm is null.
		int at = name.lastIndexOf('@');
		String names = at == -1 ? name : name.substring(0, at);
		realm = at == -1 ? null : name.substring(at + 1);
		if (names.length() == 0 || (realm != null && realm.length() == 0))
			throw new KrbException(60, name, false);
		// The limit -1 keeps trailing empty strings, so "host/" splits to ["host", ""] and is
		// refused, as is "a//b"; "host/www@EX" gives ["host", "www"].
		List<String> parts = new ArrayList<String>(Arrays.asList(names.split("/", -1)));
		if (parts.contains(""))
			throw new KrbException(60, name, false);
		this.nameStrings = parts.toArray(new String[0]);
		this.nameType = nameType;
	}

	/** Decodes PrincipalName ::= SEQUENCE { name-type [0], name-string [1] }. */
	public PrincipalName(Der der, String realm) throws IOException {
		// The realm is passed in because this sequence carries none; the name-type must fit in a
		// long and is then narrowed to int.
		nameType = (int) der.need(0).asLong();
		List<Der> parts = der.need(1).children();
		nameStrings = new String[parts.size()];
		for (int i = 0; i < nameStrings.length; i++)
			nameStrings[i] = parts.get(i).asString();
		this.realm = realm;
	}

	public Der asn1Encode() {
		Der[] parts = new Der[nameStrings.length];
		for (int i = 0; i < parts.length; i++)
			parts[i] = Der.string(nameStrings[i]);
		return Der.seq(Der.ctx(0, Der.integer(nameType)),
				Der.ctx(1, Der.seq(parts)));
	}

	public int getNameType() {
		return nameType;
	}

	public String getRealmString() {
		return realm;
	}

	/** Whether the name components are the same, whatever the realms. */
	public boolean match(PrincipalName other) {
		return other != null && Arrays.equals(nameStrings, other.nameStrings);
	}

	public boolean equals(Object o) {
		if (!(o instanceof PrincipalName))
			return false;
		PrincipalName other = (PrincipalName) o;
		return match(other) && (realm == null ? other.realm == null
				: realm.equals(other.realm));
	}

	public int hashCode() {
		// Equal principals have the same components and realm, so they have the same toString,
		// which keeps hashCode consistent with equals.
		return toString().hashCode();
	}

	public String toString() {
		String name = String.join("/", nameStrings);
		return realm == null ? name : name + "@" + realm;
	}
}
