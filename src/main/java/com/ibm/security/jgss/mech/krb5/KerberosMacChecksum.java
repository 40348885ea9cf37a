/*
 * Computes a keyed MAC over a byte array. The Mac algorithm named by strings[0] is given a key
 * derived from a Kerberos EncryptionKey and a key usage number, and the result and the key's type
 * are stored in package-visible fields. Any exception during algorithm lookup, key derivation or
 * MAC computation is reported as a FAILURE GSSException that carries the exception's text, and
 * clear() overwrites the stored MAC with zeros.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ExportHmacChecksum;
import com.ibm.security.krb5.internal.crypto.HmacChecksum;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

/* Computes a keyed MAC over data with a key derived for the given key usage. */

class KerberosMacChecksum
{


    /**
     * Built at class load by xorChars: index 0 names the Mac algorithm, 1 is the failure message
     * key and 2 is the null-key message.
     */
    private static String[] strings =
    {
        xorChars(""),
        xorChars(""),
        xorChars("")
    };
   

    /**
     * Holds the array returned by computeMac; getMac hands out this same array, so clear() also
     * zeroes what callers hold.
     */
    byte[] mac;
    int keyType;
   
    KerberosMacChecksum(EncryptionKey key, byte[] data, int kusage)
                   throws GSSException
    {

        if(key == null)
           I18NException.throwIllegalArgumentException(strings[2]);

        byte[] bytes = key.getBytes();
        // Runs outside the try, so whatever it throws is not turned into a FAILURE GSSException.
        HmacChecksum.checkKeyUsage(kusage);
        keyType = key.getKeyType();

          try
            {

              Mac hmac = Mac.getInstance(strings[0]);

              final byte[] ki;

              // Key type 24 derives its key through ExportHmacChecksum with the extra true flag;
              // every other type uses HmacChecksum.
              if (keyType == 24)
                  ki = ExportHmacChecksum.deriveKey(hmac, bytes, kusage, true);
              else
                 ki = HmacChecksum.deriveKey(hmac, bytes, kusage);

              mac = HmacChecksum.computeMac(hmac, ki, data);

            }
            catch (Exception e)
            {
                 I18NException.throwGSSException
                    (GSSException.FAILURE, 0,
                        strings[1], new String[]{e.toString()});
            }

    }


    byte[] getMac()
    {
        return mac;
    }


    int getKeyType()
    {
        return keyType;
    }


    //Zero out the byte buffer...
    void clear()
    {
        if (mac != null) Arrays.fill(mac, (byte)0);
    }


    private static String xorChars(String s)
    {
        char[] res = s.toCharArray();

        for (int i = 0; i < res.length; i++)
        {   
            int mask;
        
            switch( i % 5 )
            {
                case 0 : mask = 0x20; break;
                case 1 : mask = 0x73; break;
                case 2 : mask = 0x3F; break;
                case 3 : mask = 0x7B; break;
                default : mask = 0x05; break;
            }

            // The mask cycles every five positions through 0x20, 0x73, 0x3F, 0x7B and 0x05; for
            // example, position 6 uses 6 % 5 = 1, so 0x73.
            res[i] ^= (char)mask;
        }
        
        return new String(res).intern();    
    }
    
    
}
