package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

// This class is a wrapper. It wraps the 
// com.ibm.security.krb5.PrincipalName 
// class.
class KrbGssName implements GSSNameSpi {

  // Fields
  private PrincipalName principalName = null;
  private byte[] tokenId = new byte[] { 0x04, 0x01 };
  private Debug debug = new Debug();
  // extra name type that is handled like a user name
  private static Oid principalNameOid;
  private static final Oid[] supportedNameTypes;

  static private String[] strings = {
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
    unscrambleString(toChars("")),
  };

  // A failure to build the OID is only logged; the OID is then left null.
  static {
    try {
      principalNameOid = new Oid(strings[32]);
    } catch (Exception ex) {
      Debug d = new Debug();
      d.out(Debug.OPTS_CAT_CREDENTIAL, 
        unscrambleString(toChars("")) + ex);
    }
    supportedNameTypes = new Oid[] {
      GSSName.NT_HOSTBASED_SERVICE,
      GSSName.NT_USER_NAME,
      GSSName.NT_EXPORT_NAME,
      GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
      principalNameOid};
  }

  public Provider getProvider() {
    return Krb5MechFactory.getProviderInstance();
  }

  public boolean equals(GSSNameSpi name) throws GSSException {
    if (name == null) return false;
    if (!(name instanceof KrbGssName)) return false;
    if (isAnonymousName()) return false;
    if (name.isAnonymousName()) return false;

    KrbGssName kname = (KrbGssName) name;
    if (principalName==null || kname.principalName==null) return false;
    return principalName.equals(kname.principalName);
  }

  public byte[] export() throws GSSException {
    if (principalName == null) {
      return new byte[0];
    }
    try {
      String str = principalName.toString();

      byte[] strBytes = null;
      try {
        strBytes = str.getBytes(strings[23]);
      } catch (Exception ex) {
        strBytes = str.getBytes(); // use default charset
      }

      // write the length as four big-endian bytes, then the name
      int strSize = strBytes.length;
      
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bos.write((strSize>>>24) & 0xFF);
      bos.write((strSize>>>16) & 0xFF);
      bos.write((strSize>>> 8) & 0xFF);
      bos.write((strSize>>> 0) & 0xFF);
      bos.write(strBytes, 0, strSize);

      return bos.toByteArray();
    } catch (Exception e) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[24],
        new String[] {e.toString()});
    }
    return null;
  }

  public Oid getMechanism() {
    return Krb5MechFactory.getMechOid();
  }

  public String toString() {
    if (principalName != null) {
      return principalName.toString();
    }
    else {
      return null;
    }
  }

  public boolean isAnonymousName() {
    return false;
  }

  /**
   * Returns the name types this mechanism accepts.
   */
  static Oid[] getSupportedNameTypes() {
    return supportedNameTypes;
  }

  /*
   * Parses an exported name: a four-byte big-endian length
   * followed by the name bytes.
   */
  private PrincipalName importExportName(byte[] inputBuffer)
    throws GSSException {

    int index = 0;

    if (inputBuffer.length < index + 4) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[31],
        new Integer[] {new Integer(inputBuffer.length)});
    }

    int name_size = 
      ((inputBuffer[index++] & 0xff) << 24) +
      ((inputBuffer[index++] & 0xff) << 16) +
      ((inputBuffer[index++] & 0xff) << 8) +
      ((inputBuffer[index++] & 0xff) << 0);

    if (name_size < 0 || inputBuffer.length - index < name_size) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[31],
        new Integer[] {new Integer(inputBuffer.length)});
    }

    byte[] nameArray = new byte[name_size];
    System.arraycopy(inputBuffer, index, nameArray, 0, name_size);

    String name = null;

    try {
      name = new String(nameArray, strings[23]);
    } catch (Exception ex) {
      name = new String(nameArray);
    }

    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[30] + name);

    try {
      return new PrincipalName(name);
    } catch (KrbException e) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        e.returnCode(),
        strings[10],
        new String[] {e.toString()});
    } catch (Exception ex) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[15],
        new String[] {ex.toString()});
    }

    return null;
  }

  private void initFromString(String s, Oid nameOid) throws GSSException {

    if (s == null) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[27]);
    }

    // in case of null name type, set to user type
    if (nameOid == null) {
      nameOid = GSSName.NT_USER_NAME;
    } else {
      if (!nameOid.containedIn(getSupportedNameTypes())) {
        I18NException.throwGSSException(
          GSSException.BAD_NAMETYPE,
          0,
          strings[28],
          new String[] {nameOid.toString()});
      }
    }

    qualifyName(s, nameOid);
  }

  KrbGssName(String name, Oid nameOID) throws GSSException {
    // unqualified names are of type user name by default.
    initFromString(name, nameOID);
  }

  /**
   * Constructor for exported names and for names given as bytes.
   */
  KrbGssName(byte[] name, Oid nameOid) throws GSSException {
    if (name == null) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[27]);
    }
    if (nameOid != null && 
        nameOid.equals(GSSName.NT_EXPORT_NAME)) {
      principalName = importExportName(name);
    } else {

      String nameString = null;
      try {
        nameString = new String(name, strings[23]);
      } catch (UnsupportedEncodingException e) {
        nameString = new String(name);
      }

      initFromString(nameString, nameOid);
    }
  }

  KrbGssName(PrincipalName name) throws GSSException {
    if (name == null) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[27]);
    }
    this.principalName = name;
  }

  // Private methods

  private void qualifyName(String s, Oid nameOid) throws GSSException {

    String dstName = s;

    // if is of type is Kerberos HostBased Service
    // then s looks like: "svc@host"
    if (nameOid.equals(GSSName.NT_HOSTBASED_SERVICE)
      ||
        nameOid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {

      // First things first, canonicalize the host
      String canonicalHost = canonicalizeHost(s);
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[9] + canonicalHost);

      // we'll be doing stuff based on @, so make sure it exists
      int atSplitPosition = canonicalHost.indexOf('@');
      if (atSplitPosition == -1) {
        String funcPrefix = strings[14];
        I18NException.throwGSSException(
          GSSException.BAD_NAME,
          0,
          strings[18],
          new String[] {funcPrefix, canonicalHost});
      }

      // refmt as svc/host
      String hostBased = canonicalHost.replace('@', '/');
      // the host component follows the separator
      String host = hostBased.substring(atSplitPosition + 1);
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[22] + host);

      Config config = null;
      try {
        config = Config.getInstance();
      } catch (KrbException e) {
        I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          strings[12],
          new String[] {e.toString()});
      }

      String specifiedRealm = (String) AccessController.doPrivileged(
        new RealmPropertyAction(this));

      if (specifiedRealm == null) {
        // didnt specify a realm, infer
        specifiedRealm = config.getDefault(host, strings[17]);
      }

      if (specifiedRealm == null) {
        // try the domain part of the host, then fall back to the default realm
        String appended = null;
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[20]);
        int firstPeriod = host.indexOf('.');
        if (firstPeriod != -1) {
          appended = host.substring(firstPeriod);
        }
        if (appended != null) {
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7] + appended);
          specifiedRealm = config.getDefault(appended, strings[17]);
          if (specifiedRealm == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[11]);
            specifiedRealm = appended.substring(1).toUpperCase();
          }
        } else {
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[16]);
          specifiedRealm = config.getDefault(strings[19], strings[6]);
        }
      }

      if (specifiedRealm == null) {
        I18NException.throwGSSException(
          GSSException.BAD_NAME,
          0,
          strings[8],
          new String[] {hostBased});
      }

      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[13] + specifiedRealm);
      dstName = hostBased + "@" + specifiedRealm;
    }
    else if (nameOid.equals(GSSName.NT_USER_NAME)) {
      // qualify the name with the default realm
      Config config = null;
      try {
        config = Config.getInstance();
      } catch (Exception e) {
        I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          strings[12],
          new String[] {e.toString()});
      }
      if (s.indexOf('@') == -1) {
        // as default realm was used, construct
        // a fully qualified name.
        dstName = s + "@" + config.getDefault(strings[19], strings[6]);
      }
    }

    int nameType = oidToNameType(nameOid);
    try {
      this.principalName = new PrincipalName(dstName, nameType);
    } catch (KrbException e) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        e.returnCode(),
        strings[10],
        new String[] {e.toString()});
    } catch (Exception ex) {
      I18NException.throwGSSException(
        GSSException.BAD_NAME,
        0,
        strings[15],
        new String[] {ex.toString()});
    }
    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + principalName.toString());
  }

  /**
   * Maps the Kerberos name type of the principal to a GSS name type OID.
   * Returns null if there is no principal or the mapping fails.
   */
  public Oid getStringNameType() {
    if (principalName == null) {
      return null;
    }
    try {
      // extract name type value from principalName and map to oid
      int nameType = principalName.getNameType();
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25] + nameType);
      return nameTypeToOid(nameType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static Oid nameTypeToOid(int nameType) throws GSSException {
    Oid oid = null;
    switch (nameType) {
      case 0: // unknown
      case PrincipalName.KRB_NT_PRINCIPAL:
        oid = GSSName.NT_USER_NAME;
        break;
      case 3: // host based service
        oid = GSSName.NT_HOSTBASED_SERVICE;
        break;
      default:
        I18NException.throwGSSException(
          GSSException.BAD_NAMETYPE,
          0,
          strings[29],
          new Integer[] {new Integer(nameType)});
    }
    return oid;
  }

  private static int oidToNameType(Oid oid) throws GSSException {
    int nameType = 0; // unknown
    if (oid.equals(GSSName.NT_USER_NAME)
      ||
      oid.equals(principalNameOid)) {
      nameType = PrincipalName.KRB_NT_PRINCIPAL;
    } else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE)
      ||
        oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
      nameType = 3; // host based service
    }
    return nameType;
  }

  /**
   * Canonicalizes the host part of "prefix@host"; without '@' the whole
   * string is the prefix and the local host is used. The result is
   * "prefix@host" with the host name in lower case.
   */
  private String canonicalizeHost(String hostName) throws GSSException {

    try {
      String sep = "@";
      int index = hostName.indexOf('@');
      String host = null;
      // prefix may be of form "user_name@" or absent
      String prefix = null;
      if (index == -1) {
        // defaults to local host
        host = InetAddress.getLocalHost().getHostName();
        prefix = hostName;
      } else {
        // split the name at '@'

        // case 1. '@' is start or end of string
        if (hostName.startsWith(sep) || hostName.endsWith(sep)) {
          I18NException.throwGSSException(
            GSSException.BAD_NAME,
            0,
            strings[3],
            new String[] {hostName, sep});
        }

        // case 2. immediate preceding character is '\'
        // must not be escaped
        if (hostName.charAt(index - 1) == '\\') {
          I18NException.throwGSSException(
            GSSException.BAD_NAME,
            0,
            strings[5],
            new String[] {hostName, sep});
        }

        // case 3. multiple '@'s.
        if (hostName.indexOf('@', index + 1) != -1) {
          I18NException.throwGSSException(
            GSSException.BAD_NAME,
            0,
            strings[4],
            new String[] {hostName, sep});
        }

        host = hostName.substring(index + 1);
        prefix = hostName.substring(0, index);
      }

      // find canonicalized host name, but there might be some aliases
      String actualHost = null;
      try {
        String hostAddress =
          InetAddress.getByName(host).getHostAddress();
        actualHost =
          InetAddress.getByName(hostAddress).getHostName();
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[0] + actualHost);
      } catch (Exception e) {
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[1]);
        actualHost = null;
      }
      // canonical was sucessful
      if (actualHost != null) {
        host = actualHost;
      }
      // convert to lower case
      actualHost = host.toLowerCase();
      return prefix + sep + actualHost;
    } catch (GSSException ge) {
      throw ge;
    } catch (Exception e) {
      I18NException.throwGSSException(
        GSSException.FAILURE,
        0,
        strings[2],
        new String[] {e.toString()});
    }
    return null;
  }

  // Package accessibility

  /**
   * Gets the realm for this GSSName
   */
  String getRealm() {
    String realm = null;
    if (principalName != null)
      realm = principalName.getRealmString();
    if (realm == null) {
      realm = getDefaultRealm();
    }
    return realm;
  }


  /**
   * Returns the wrapped Kerberos principal name.
   * @return the underlying principal name, or null if there is none.
   */
  PrincipalName getPrincipalName() {
    return principalName;
  }

  static String normalizeName(String name) throws GSSException {
    return parsePrincipal(name).toString();
  }

  static PrincipalName parsePrincipal(String name) throws GSSException {
    String tmpName = name;
    if (tmpName == null) tmpName = strings[26];
    return new KrbGssName(tmpName,GSSName.NT_HOSTBASED_SERVICE).getPrincipalName();
  }

  static String getDefaultRealm() {
    Config config = null;
    try {
      config = Config.getInstance();
    } catch (KrbException e) {
      return null;
    }
    String defaultRealm = (String) AccessController.doPrivileged(
      new DefaultRealmPropertyAction());
    if (defaultRealm == null) {
      defaultRealm = config.getDefault(strings[19], strings[6]);
    }
    return defaultRealm;
  }

  // Helpers that decode the string table
  private static char[] toChars(String str){
    char[] arr = str.toCharArray();
    if (arr.length != 1) return arr;
    arr[0] ^= 0x63;
    return arr;
  }

  private static String unscrambleString(char[] array){
    int k = 0;
    while(k < array.length){
      int key = 0;
      switch(k % 5){
        case 0:
          key = 0x0034;
        break;
        case 1:
          key = 0x0056;
        break;
        case 2:
          key = 0x007C;
        break;
        case 3:
          key = 0x001A;
        break;
        default:
          key = 0x0063;
        break;
      }
      array[k] = (char) (array[k] ^ key);
      k++;
    }
    return new String(array).intern();
  }
}
