package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/** 
 * KrbCryptoException is thrown when a crypto package error is encountered.
 */
public class KrbCryptoException extends KrbException {

	/** Serialization version */
	private static final long serialVersionUID = 2197903121180605165L;

	/** referenced in super constructor */
	private static final String className = 
		charsToString("".toCharArray());

	/**
	 * Constructs a KrbCryptoException with the given detail message.
	 * 
	 * @param message
	 *            the detail message.
	 * @param args
	 *            arguments, if any, to associate with the message
	 */
	public KrbCryptoException(final String message, final Object[] args) {
		super(className , message, args);
	}

	/**
	 * Constructs a KrbCryptoException with the given detail message and flag.
	 * 
	 * @param message
	 *            the detail message.
	 * @param terminatingExceptionBool
	 *            flag passed on to the super constructor
	 */
	public KrbCryptoException(final String message,
		    final boolean terminatingExceptionBool) {
		super(className , message , terminatingExceptionBool);
	}
		    
	private static String charsToString( char[] chars ){
		for( int i=0; i<chars.length; ++i ){ 
			int keyInt = 0;
			switch( i % 5 ){
				case 0: keyInt = 0x11;	break;
				case 1: keyInt = 0x57;	break;
				case 2: keyInt = 0x42;	break;
				case 3: keyInt = 0x31;	break;
				default: keyInt = 0x28;	break;
			}
			chars[i] ^= keyInt;
		}
		return new String( chars ).intern();
	}
}
