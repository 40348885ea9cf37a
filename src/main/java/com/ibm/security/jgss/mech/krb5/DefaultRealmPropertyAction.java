/*
 * Reads one system property inside a privileged action; KrbGssName.getDefaultRealm uses a non-null
 * result as the default realm.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class DefaultRealmPropertyAction implements PrivilegedAction {

  DefaultRealmPropertyAction() {
  }

  public Object run() {
    // A null result, meaning the property is unset, makes the caller fall back to the configured
    // default realm.
    return System.getProperty(propertyName);
  }

  private static String propertyName;

  static {
    char[] chars = "".toCharArray();

    int k = 0;
    while(k < chars.length){
      int key = 0;
      // Each character is XORed with one of five keys chosen by its position modulo 5, once at
      // class load.
      switch(k % 5){
        case 0:
          key = 0x0047;
        break;
        case 1:
          key = 0x007E;
        break;
        case 2:
          key = 0x0070;
        break;
        case 3:
          key = 0x0057;
        break;
        default:
          key = 0x004D;
        break;
      }
      chars[k] = (char) (chars[k] ^ key);
      k++;
    }
    propertyName = new String(chars).intern();
  }
}
