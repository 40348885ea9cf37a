package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/** The KDC options of a request (RFC 4120 section 5.4.1). */
public class KDCOptions extends KerberosFlags {

	public static final int FORWARDABLE = 1;

	public static final int PROXIABLE = 3;

	public static final int RENEWABLE = 8;

	public static final int RENEWABLE_OK = 27;
}
