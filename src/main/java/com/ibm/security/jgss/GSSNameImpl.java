/*
 * Represents a name either as printable text or bytes with a name type, or as a mechanism name
 * holding one mechanism's element. For the first kind, getElement asks the manager for an element
 * on each call. Comparison, export and canonicalize all work on elements, so a non-MN is converted
 * to the other side's mechanism before comparing. The exported-name token that export writes is
 * parsed back by importName when a byte name arrives with NT_EXPORT_NAME.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A name: either a mechanism name (MN), which holds one mechanism's
 * element, or a printable name with its name type, whose element for a
 * mechanism is made when it is needed.
 */
public class GSSNameImpl implements GSSName {

	/** The host-based service name type of RFC 2743 section 4.1. */
	public static final Oid NT_HOSTBASED_SERVICE_RFC2743;

	static {
		Oid oid = null;
		try {
			oid = new Oid("1.3.6.1.5.6.2");
		} catch (GSSException e) {
		}
		NT_HOSTBASED_SERVICE_RFC2743 = oid;
	}

	private final GSSManagerImpl manager;

	private final String nameString;

	private final byte[] nameBytes;

	private final Oid nameType;

	private final GSSNameSpi element;

	private GSSNameImpl(GSSManagerImpl manager, String nameString,
			byte[] nameBytes, Oid nameType, GSSNameSpi element) {
		this.manager = manager;
		this.nameString = nameString;
		this.nameBytes = nameBytes;
		this.nameType = nameType;
		this.element = element;
	}

	GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType)
			throws GSSException {
		this(manager, name, null, nameType, null);
		// Any non-null name type must be served by some registered mechanism, else BAD_NAMETYPE.
		checkNameType(nameType);
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType)
			throws GSSException {
		// An exported-name token is parsed at once, so the result is an MN; other bytes wait for
		// getElement.
		this(manager, null, name, nameType, NT_EXPORT_NAME.equals(nameType)
				? importName(manager, name, null) : null);
		checkNameType(nameType);
	}

	GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType, Oid mech)
			throws GSSException {
		// Supplying a mechanism makes the element now, so the name is an MN from the start and its
		// type is not checked separately.
		this(manager, name, null, nameType, manager.createMechName(name,
				nameType, mech));
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech)
			throws GSSException {
		this(manager, null, name, nameType, NT_EXPORT_NAME.equals(nameType)
				? importName(manager, name, mech)
				: manager.createMechNameFromBytes(name, nameType, mech));
	}

	GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) {
		this(manager, null, null, null, element);
	}

	private void checkNameType(Oid type) throws GSSException {
		if (type != null && manager.getMechsForName(type).length == 0)
			throw new GSSException(GSSException.BAD_NAMETYPE);
	}

	/**
	 * Reads an exported-name token (RFC 2743 section 3.2): 04 01, the
	 * mechanism OID's length in two bytes, the OID, then the mechanism's
	 * part, which its element reads.
	 */
	private static GSSNameSpi importName(GSSManagerImpl manager, byte[] token,
			Oid mech) throws GSSException {
		if (token == null || token.length < 4 || token[0] != 0x04 || token[1] != 0x01)
			throw new GSSException(GSSException.BAD_NAME);
		// For example, 04 01 00 0b followed by eleven OID bytes gives oidLen 11, and the mechanism
		// part starts at byte 15.
		int oidLen = ((token[2] & 0xff) << 8) | (token[3] & 0xff);
		if (token.length < 4 + oidLen)
			throw new GSSException(GSSException.BAD_NAME);
		Oid tokenMech = new Oid(Arrays.copyOfRange(token, 4, 4 + oidLen));
		// When a mechanism is asked for, the token's own mechanism must match it.
		if (mech != null && !mech.equals(tokenMech))
			throw new GSSException(GSSException.BAD_MECH);
		return manager.createMechNameFromBytes(Arrays.copyOfRange(token,
				4 + oidLen, token.length), NT_EXPORT_NAME, tokenMech);
	}

	/** This name's element for mech. */
	GSSNameSpi getElement(Oid mech) throws GSSException {
		if (element != null) {
			// An MN has an element only for its own mechanism; asking for any other is BAD_MECH.
			if (!element.getMechanism().equals(mech))
				throw new GSSException(GSSException.BAD_MECH);
			return element;
		}
		// Nothing is cached: each call asks the manager for a fresh element.
		return nameString != null ? manager.createMechName(nameString, nameType, mech)
				: manager.createMechNameFromBytes(nameBytes, nameType, mech);
	}

	public boolean equals(GSSName another) throws GSSException {
		// A GSSName of another implementation is rejected with BAD_NAME, which equals(Object)
		// turns into false.
		if (!(another instanceof GSSNameImpl))
			throw new GSSException(GSSException.BAD_NAME);
		GSSNameImpl other = (GSSNameImpl) another;
		// Two non-MNs match when their text and name type are equal, without consulting any
		// mechanism.
		if (element == null && other.element == null)
			return toString().equals(other.toString())
					&& (nameType == null ? other.nameType == null : nameType.equals(other.nameType));
		// Otherwise the MN's mechanism decides and the other name is converted to it; a failed
		// conversion counts as unequal.
		GSSNameImpl mn = element != null ? this : other;
		GSSNameImpl rest = mn == this ? other : this;
		try {
			return mn.element.equals(rest.getElement(mn.element.getMechanism()));
		} catch (GSSException e) {
			return false;
		}
	}

	public boolean equals(Object o) {
		try {
			return o instanceof GSSName && equals((GSSName) o);
		} catch (GSSException e) {
			return false;
		}
	}

	/** The hash of the mechanism name that equals() compares. */
	public int hashCode() {
		try {
			return (element != null ? element : getElement(manager.getMechs()[0]))
					.toString().hashCode();
		} catch (GSSException | IllegalArgumentException e) {
			return toString().hashCode();
		}
	}

	public GSSName canonicalize(Oid mech) throws GSSException {
		return new GSSNameImpl(manager, getElement(mech));
	}

	public byte[] export() throws GSSException {
		if (element == null)
			throw new GSSException(GSSException.NAME_NOT_MN);
		byte[] oid = element.getMechanism().getDER();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x04);
		out.write(0x01);
		// The OID length is written as two big-endian bytes, matching what importName reads back.
		out.write(oid.length >>> 8);
		out.write(oid.length);
		out.writeBytes(oid);
		out.writeBytes(element.export());
		return out.toByteArray();
	}

	public String toString() {
		if (element != null)
			return element.toString();
		// Byte names are decoded with the platform's default charset.
		return nameString != null ? nameString : new String(nameBytes);
	}

	public Oid getStringNameType() throws GSSException {
		return element != null ? element.getStringNameType() : nameType;
	}

	public boolean isAnonymous() {
		return element != null ? element.isAnonymousName() : NT_ANONYMOUS.equals(nameType);
	}

	public boolean isMN() {
		return element != null;
	}

	public GSSName duplicate() {
		// The copy shares this name's element and name-bytes array.
		return new GSSNameImpl(manager, nameString, nameBytes, nameType, element);
	}
}
