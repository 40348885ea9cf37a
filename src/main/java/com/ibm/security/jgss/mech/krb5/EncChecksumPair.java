/*
 * Validates and holds one encryption type code and one checksum type code. Both codes are chosen
 * from the integer constants below, and the constructor rejects any pair it does not support with
 * a BAD_QOP GSSException. Each code can be turned into a display name through the names table, and
 * into or out of a 2-byte form by the encode methods and the static decode methods, which are
 * inverse mappings for the codes they share. Every message key, log fragment and name is produced
 * at class load by running a literal through xorChars and then decodeString.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

/**
 * This class is used to process an encryption type--checksum type pair.
 *
 * <p>This is a package-only class, intended for use by modules in the
 * com.ibm.security.jgss.mech.krb5 package.
 */

class EncChecksumPair
{
    /* Encryption type codes. */
    public static final int CODE_1 = 1;

    public static final int CODE_2 = 2;

    public static final int CODE_3 = 3;

    public static final int CODE_4 = 4;

    public static final int CODE_5 = 5;

    /* Checksum type codes. */
    public static final int CODE_6 = 6;

    public static final int CODE_7 = 7;

    public static final int CODE_8 = 8;

    public static final int CODE_9 = 9;

    /** This is the default value for encoding an encryption type. */
    public static final int DEFAULT_ENC_CODE = CODE_5;

    /** This is the default value for encoding a checksum type. */
    public static final int DEFAULT_CHECKSUM_CODE = CODE_8;

    /**
     * The smallest of the encryption codes (2, 4, 5) that isValidEncType accepts.
     */
    static final int MIN_ENC_CODE = CODE_2;

    static final int MIN_CHECKSUM_CODE = CODE_2;

    /**
     * Set only by the constructor, after isValidEncType has accepted it, so an instance holds 2, 4
     * or 5.
     */
    private int encType;

    private int checksumType;

    private static final Debug debug = new Debug();

    /**
     * Must be declared before names, because static initializers run in text order and names reads
     * strings[0]; with the order swapped, strings would still be null and class initialization
     * would fail. The code uses index 2 and 3 as error keys for bad checksum and encryption codes,
     * 5 as the toString format, 9 to 11 and 13 for decode errors, and 14 and 15 as name prefixes.
     */
    private static String[] strings =
    {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };

    /* Display names, indexed by type code; index 0 is the invalid type. */
    private static final String[] names =
    {
        strings[0],
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };

    /**
     * Checks the encryption code first, so a pair with two bad codes reports only the encryption
     * error; for example, (5, 8) is accepted while (1, 8) fails.
     */
    public EncChecksumPair(int et, int ctype)
        throws GSSException
    {
        if ( ! isValidEncType(et) )
            I18NException.throwGSSException
                (GSSException.BAD_QOP, 0, strings[3],
                    new Integer[]{new Integer(et)});

        if ( ! isValidChecksumType(ctype) )
            I18NException.throwGSSException
                (GSSException.BAD_QOP, 0, strings[2],
                    new Integer[]{new Integer(ctype)});

        encType      = et;
        checksumType = ctype;


        // Both codes passed validation, so they lie between 2 and 9 and always index inside the
        // ten-entry names table.
        debug.out(Debug.OPTS_CAT_QOP, strings[4] + names[et] + strings[1] + names[ctype]);
    }


    public int getEncType() {return encType;}


    public int getChecksumType() {return checksumType;}


    public String toString()
    {
        PropertyResource propRes = PropertyResource.getGeneralInstance();

        // Fields only ever hold validated codes, so these lookups cannot go out of range.
        String encString  = names[encType];
        String cksumString = names[checksumType];

        return propRes.getFormattedString
            (strings[5], new String[]{encString, cksumString});
    }


    public static String nameOf(int type)
    {
        // An out-of-table code, for example 0 or 3, is not indexed at all; strings[0] is instead
        // used as a key into the general resource bundle.
        return (isValidChecksumType(type) || isValidEncType(type) ) 
                ? names[type] 
                : PropertyResource.getGeneralInstance().getString(strings[0]);
    }


    public int defaultEncType() {return DEFAULT_ENC_CODE;}


    public int defaultChecksumType() {return DEFAULT_CHECKSUM_CODE;}


    public static boolean isValidEncType(int et)
    {
        // Only 5, 2 and 4 pass, although encodeEncType and decodeEncType also map 1 and 3.
        return ( (et == CODE_5) ||
                 (et == CODE_2) || 
                 (et == CODE_4) 
               );
    }


    public static boolean isValidChecksumType(int ct)
    {
        return ( (ct == CODE_8) ||
                 (ct == CODE_6) || 
                 (ct == CODE_7) ||
                 (ct == CODE_9) 
               );
    }


    public static String encTypeName(int et)
    {
        // Unlike nameOf, an unknown code is appended to a prefix; for example, code 3 yields
        // strings[14] followed by "3".
        return (isValidEncType(et))? names[et] : strings[14] + et;
    }


    public String getEncTypeName()
    {
        return encTypeName(encType);
    }


    public static String checksumTypeName(int ct)
    {
        return (isValidChecksumType(ct))? names[ct] : strings[15] + ct;
    }


    public String getChecksumTypeName()
    {
        return checksumTypeName(checksumType);
    }


    /**
     * This method encodes the encryption type of this pair into a 2-byte array.
     *
     * @return a new byte array containing the encryption type encoding.
     */

    byte[] encodeEncType()
        throws GSSException
    {
        byte[] result = new byte[2];
        // The second byte is always zero for encryption types; decodeEncType rejects any input
        // whose second byte is not zero.
        result[1] = 0x00;

        switch (encType)
        {
            // Byte 0 carries the value; for example, CODE_4 becomes {0x11, 0x00}, which is 0x0011
            // read least significant byte first.
            case CODE_1 : result[0] = (byte) 0x01; break; //LSB to MSB (little-endian byte order)
            case CODE_2 : result[0] = (byte) 0x00; break;
            case CODE_3 : result[0] = (byte) 0x02; break;
            case CODE_4 : result[0] = (byte) 0x11; break;
            case CODE_5 : result[0] = (byte) 0x04; break;
            // Only reachable if encType is outside 1 to 5, which the constructor prevents.
            default: I18NException.throwGSSException
                (GSSException.BAD_QOP, 0, strings[3],
                    new Integer[]{new Integer(encType)});
        }


        debug.out(Debug.OPTS_CAT_QOP, strings[6] + encType + strings[7]);
        debug.out(Debug.OPTS_CAT_QOP, result);

        return result;
    }


    /**
     * This static method parses a 2-byte array into an enc-type encoding of an EncChecksumPair.
     *
     * @param encTypeEnc the array to parse
     *
     * @return an enc-type encoding of an EncChecksumPair
     */

    static int decodeEncType(byte[] encTypeEnc)
        throws GSSException
    {
        // Rejects null first and then anything shorter than two bytes; bytes past index 1 are
        // never read.
        if ( encTypeEnc == null )
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[9]);

        if ( encTypeEnc.length < 2 )
           I18NException.throwGSSException(GSSException.BAD_QOP, 0,
               strings[10], new Integer[]{ new Integer(encTypeEnc.length), new Integer(2) });

        if (encTypeEnc[1] != (byte) 0x00)
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[11], 
               new String[]{ Byte.toString(encTypeEnc[0]) + Byte.toString(encTypeEnc[1]) });

            int result = -1;

        // Reverses the encodeEncType table; for example, {0x04, 0x00} gives CODE_5, while {0x03,
        // 0x00} goes to the error path.
        switch (encTypeEnc[0])
        {
            case (byte) 0x01 : result = CODE_1; break;
            case (byte) 0x00 : result = CODE_2; break;
            case (byte) 0x02 : result = CODE_3; break;
            case (byte) 0x11 : result = CODE_4; break;
            case (byte) 0x04 : result = CODE_5; break;
            default          : I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[11], 
                                   new String[]{ Byte.toString(encTypeEnc[0]) + Byte.toString(encTypeEnc[1]) });
        }

        debug.out(Debug.OPTS_CAT_QOP, strings[6] + result + strings[8]);
        debug.out(Debug.OPTS_CAT_QOP, encTypeEnc);

        return result;
    }


    /**
     * This method encodes the checksum type of this pair into a 2-byte array.
     *
     * @return a new byte array containing the checksum type encoding.
     */

    byte[] encodeChecksumType()
        throws GSSException
    {
        // Both bytes are set in each branch because CODE_9 uses {0xFF, 0xFF}, unlike the other
        // codes, whose second byte is zero.
        byte[] result = new byte[2];

        if (checksumType == CODE_8)
        {
            result[0] = (byte) 0x02;
            result[1] = (byte) 0x00;
        }
        else if (checksumType == CODE_6)
        {
            result[0] = (byte) 0x00;
            result[1] = (byte) 0x00;
        }
        else if(checksumType == CODE_7)
        {
            result[0] = (byte) 0x10;
            result[1] = (byte) 0x00;
        }
        else if(checksumType == CODE_9)
        {
            result[0] = (byte) 0xFF;
            result[1] = (byte) 0xFF;
        }

        else
            I18NException.throwGSSException
                (GSSException.BAD_QOP, 0, strings[2],
                    new Integer[]{new Integer(checksumType)});


        debug.out(Debug.OPTS_CAT_QOP, strings[12] + checksumType + strings[7]);
        debug.out(Debug.OPTS_CAT_QOP, result);

        return result;
    }


    /**
     * This static method parses a 2-byte array into a checksum type encoding of an EncChecksumPair.
     *
     * @param cksumTypeEnc the array to parse
     *
     * @return a checksum type encoding of an EncChecksumPair
     */

    static int decodeChecksumType(byte[] cksumTypeEnc)
        throws GSSException
    {
        if ( cksumTypeEnc == null )  
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[9]);

        if ( cksumTypeEnc.length < 2 )
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, 
               strings[10], new Integer[]{ new Integer(cksumTypeEnc.length), new Integer(2) });

        // Each later test replaces result only when its own two-byte pattern matches; the patterns
        // do not overlap, so at most one applies. For example, {0x10, 0x00} leaves -1 after the
        // first two tests and becomes CODE_7 at the third.
        int result = (cksumTypeEnc[0]==(byte)0x02 && cksumTypeEnc[1]==(byte)0x00) ? CODE_8 : -1;
        result     = (cksumTypeEnc[0]==(byte)0x00 && cksumTypeEnc[1]==(byte)0x00) ? CODE_6 : result;
        result     = (cksumTypeEnc[0]==(byte)0x10 && cksumTypeEnc[1]==(byte)0x00) ? CODE_7 : result;
        result     = (cksumTypeEnc[0]==(byte)0xFF && cksumTypeEnc[1]==(byte)0xFF) ? CODE_9 : result;

        // Still -1 here means no pattern matched, for example {0x02, 0x01}.
        if (CODE_8 != result && CODE_6 != result && CODE_7 != result && CODE_9 != result)
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[13], 
               new String[]{ Byte.toString(cksumTypeEnc[0]) + Byte.toString(cksumTypeEnc[1]) });

        debug.out(Debug.OPTS_CAT_QOP, strings[12] + result + strings[8]);
        debug.out(Debug.OPTS_CAT_QOP, cksumTypeEnc);

        return result;
    }
     

    // Strings shorter than two characters get their first character masked once more.
    private static char[] xorChars(String s)
    {
        // Returns the characters of s as a new array, which decodeString then changes in place.
        char[] res = s.toCharArray();

        // A single character gets 0x64 here and 0x05 in decodeString, so 0x61 in total; longer
        // strings are left unchanged here.
        if (res.length == 1)
            res[0] ^= (char)0x64;

        return res;    
    }
    
    
    private static String decodeString(char[] theChars)
    {
        for (int i = 0; i < theChars.length; i++)
        {
            int mask;
            // The mask repeats every five characters: position 7 uses 7 % 5 = 2, so 0x6b.
            switch( i % 5 )
            {
                case 0 : mask = 0x05; break;
                case 1 : mask = 0x29; break;
                case 2 : mask = 0x6b; break;
                case 3 : mask = 0x5b; break;
                default : mask = 0x64; break;
            }

            theChars[i] ^= mask;
        }

        // Interning returns one shared instance for equal texts.
        return new String(theChars).intern();
    }
    
}
