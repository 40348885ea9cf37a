/*
 * Reads one system property under AccessController.doPrivileged; KrbGssName.qualifyName takes a
 * non-null result as the realm of a host-based service name and otherwise infers the realm from
 * the host.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class RealmPropertyAction implements PrivilegedAction {

  private final KrbGssName owner;

  private static String propertyName;

  RealmPropertyAction(KrbGssName owner){
    this.owner = owner;
  }

  public Object run() {
    return System.getProperty(propertyName);
  }

  static {
    char[] chars = "".toCharArray();

    int k = 0;
    while(k < chars.length){
      int key = 0;
      // The name is built once at class load by XORing each character with one of five keys chosen
      // by its position modulo 5.
      switch(k % 5){
        case 0:
          key = 0x000B;
        break;
        case 1:
          key = 0x0055;
        break;
        case 2:
          key = 0x0035;
        break;
        case 3:
          key = 0x0073;
        break;
        default:
          key = 0x000F;
        break;
      }
      chars[k] = (char) (chars[k] ^ key);
      k++;
    }
    propertyName = new String(chars).intern();
  }
}
