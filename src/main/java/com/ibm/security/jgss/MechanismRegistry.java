/*
 * Keeps, for each mechanism OID, a list of factories loaded by class name from a provider's
 * properties; the first entry of a list is the one every lookup uses. The constructor registers
 * all of Krb5MechFactory's provider entries, so those mechanisms come first in getMechs. Other
 * classes take index 0 of getMechs as the default mechanism.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms of a GSSManagerImpl, each with its factories in order
 * of preference. A provider serves a mechanism through its entry
 * GSS_PROVIDER_PROPERTY_PREFIX + mechanism OID, whose value is the
 * factory's class name.
 */
class MechanismRegistry {

	/**
	 * Map order is the order in which each mechanism was first registered. Adding at the front
	 * reorders only that mechanism's list, never the map, so it cannot change the default
	 * mechanism.
	 */
	private final Map<Oid, List<MechanismFactory>> factories = new LinkedHashMap<Oid, List<MechanismFactory>>();

	MechanismRegistry() throws GSSException {
		addProviderAtEnd(Krb5MechFactory.getProviderInstance(), null);
	}

	Oid[] getMechs() {
		return factories.keySet().toArray(new Oid[0]);
	}

	Oid[] getMechsForName(Oid nameType) {
		List<Oid> mechs = new ArrayList<Oid>();
		// Only each mechanism's preferred factory is asked for its name types.
		for (Map.Entry<Oid, List<MechanismFactory>> e : factories.entrySet())
			for (Oid type : e.getValue().get(0).getNameTypes())
				if (nameType.equals(type))
					mechs.add(e.getKey());
		return mechs.toArray(new Oid[0]);
	}

	Oid[] getNamesForMech(Oid mech) throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null)
			throw new GSSException(GSSException.BAD_MECH);
		List<Oid> types = new ArrayList<Oid>();
		// Null entries in the factory's name types are dropped.
		for (Oid type : factory.getNameTypes())
			if (type != null)
				types.add(type);
		return types.toArray(new Oid[0]);
	}

	MechanismFactory getMechanismFactory(Oid mech) {
		List<MechanismFactory> list = factories.get(mech);
		return list == null ? null : list.get(0);
	}

	void addProviderAtFront(Provider p, Oid mech) throws GSSException {
		add(p, mech, true);
	}

	void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
		add(p, mech, false);
	}

	/** A null mech adds every mechanism that the provider has an entry for. */
	private void add(Provider p, Oid mech, boolean atFront) throws GSSException {
		if (mech != null) {
			String className = p.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech);
			if (className == null)
				throw new GSSException(GSSException.BAD_MECH);
			add(mech, className, atFront);
			return;
		}
		// Keys with the prefix but without a valid OID after it are skipped. A factory that fails
		// to load stops the scan and keeps the mechanisms already added.
		for (String key : p.stringPropertyNames()) {
			if (!key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX))
				continue;
			Oid oid;
			try {
				oid = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
			} catch (GSSException notAnOid) {
				continue;
			}
			add(oid, p.getProperty(key), atFront);
		}
	}

	private void add(Oid mech, String className, boolean atFront) throws GSSException {
		MechanismFactory factory;
		try {
			// Requires a public no-argument constructor. Any failure, including a class that is
			// not a MechanismFactory, becomes BAD_MECH with the cause attached.
			factory = (MechanismFactory) Class.forName(className)
					.getConstructor().newInstance();
		} catch (Exception e) {
			GSSException ge = new GSSException(GSSException.BAD_MECH);
			ge.initCause(e);
			throw ge;
		}
		List<MechanismFactory> list = factories.computeIfAbsent(mech, k -> new ArrayList<MechanismFactory>());
		// At index 0 the new factory becomes the one getMechanismFactory returns; at the end it is
		// used only if nothing is ahead of it.
		list.add(atFront ? 0 : list.size(), factory);
	}
}
