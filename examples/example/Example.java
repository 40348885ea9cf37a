/*
 * Runs the library end to end against a StandInKdc and prints what each step gives. It lists the
 * registered mechanisms and their name types. It then round-trips a mechanism name through export
 * and import, and loads both principals' keytab keys into a Subject. Under that Subject it
 * acquires an initiator and an acceptor credential and asks for the first context token. A failure
 * of that first token call is caught and printed rather than thrown.
 */
package example;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import kdc.StandInKdc;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** Uses the library as a user would, against the stand-in KDC. */
public class Example {

	public static void main(String[] args) throws Exception {
		StandInKdc kdc = StandInKdc.start();
		// Set right after the KDC starts and ahead of every Kerberos call, so later calls find the
		// KDC's krb5.conf.
		System.setProperty("java.security.krb5.conf", kdc.krb5Conf().getPath());
		Oid krb5 = Krb5MechFactory.getMechOid();

		GSSManagerImpl manager = new GSSManagerImpl();
		for (Oid mech : manager.getMechs())
			System.out.println("mechanism " + mech + ", name types "
					+ Arrays.toString(manager.getNamesForMech(mech)));

		// Passing the mechanism makes alice a mechanism name (MN), which export() requires; a name
		// without one fails with NAME_NOT_MN.
		GSSName alice = manager.createName(StandInKdc.CLIENT, GSSName.NT_USER_NAME, krb5);
		System.out.println("user name: " + alice);
		// The exported token names its own mechanism, so none is passed here, and the import
		// yields an MN that equals alice.
		GSSName imported = manager.createName(alice.export(), GSSName.NT_EXPORT_NAME);
		System.out.println("exported and imported: " + imported + ", equal: " + alice.equals(imported));

		KeyTab keyTab = KeyTab.getInstance(kdc.keytab());
		Subject subject = new Subject();
		// Both principals' keys go into one Subject, so the initiator and the acceptor credential
		// are acquired under the same doAs.
		for (String principal : new String[] { StandInKdc.CLIENT, StandInKdc.SERVICE })
			subject.getPrivateCredentials().addAll(Arrays.asList(
					keyTab.getKeys(new KerberosPrincipal(principal))));
		// No mechanism is given here, so the Kerberos element of this name is made only when the
		// credential and the context ask for it.
		GSSName service = manager.createName(StandInKdc.SERVICE, GSSName.NT_USER_NAME);

		Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
			GSSCredential initiator = manager.createCredential(alice,
					GSSCredential.DEFAULT_LIFETIME, krb5, GSSCredential.INITIATE_ONLY);
			GSSCredential acceptor = manager.createCredential(service,
					GSSCredential.DEFAULT_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY);
			System.out.println("initiator credential: " + initiator.getName()
					+ ", usage " + initiator.getUsage() + " (INITIATE_ONLY)");
			System.out.println("acceptor credential: " + acceptor.getName()
					+ ", usage " + acceptor.getUsage() + " (ACCEPT_ONLY)");

			GSSContext context = manager.createContext(service, krb5, initiator,
					GSSContext.DEFAULT_LIFETIME);
			try {
				// An empty input array is the first-call form: the context's first step ignores
				// its input and runs the AS exchange with the KDC.
				byte[] token = context.initSecContext(new byte[0], 0, 0);
				System.out.println("initSecContext returned a token of " + token.length + " bytes");
			} catch (GSSException e) {
				System.out.println("initSecContext ended in " + e + ", cause: " + e.getCause());
			}
			return null;
		});
		// The stand-in KDC's threads would keep the JVM running.
		System.exit(0);
	}
}
