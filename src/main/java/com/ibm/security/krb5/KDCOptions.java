package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/** The KDC options of a request (RFC 4120 section 5.4.1). */
public class KDCOptions extends KerberosFlags {
}
