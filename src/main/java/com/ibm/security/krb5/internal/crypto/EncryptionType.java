/*
 * Declares what each encryption type provides: its etype, key type and key size, and encryption
 * and decryption under a key usage. decrypt returns nothing, so a caller calls decryptedData
 * afterwards to get the plain text.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type of RFC 3961: encryption and decryption with a key
 * usage. Des3EType (etype 16) is the one this library has.
 */
public abstract class EncryptionType {

	public abstract int eType();

	public abstract int keyType();

	public abstract int keySize();

	public abstract byte[] encrypt(byte[] plainText, byte[] key, int usage)
			throws KrbCryptoException;

	public abstract void decrypt(byte[] cipherText, byte[] key, int usage)
			throws KrbApErrException, KrbCryptoException;

	/** The plain text of the last decrypt, after the confounder. */
	public abstract byte[] decryptedData(byte[] cipherText);
}
