/*
 * Implements a triple-DES Kerberos encryption type with a MAC, in which every encryption or
 * decryption first derives two working keys from a 24-byte base key and a usage number, ciphers
 * with one and authenticates with the other. encrypt(…, usage) puts an 8-byte confounder first,
 * zero-pads to the block size, runs des3encrypt and appends a 20-byte hmacSha1 over the padded
 * plaintext; decrypt reverses this and stores the result in the instance field that decryptedData
 * returns. deriveKey turns a constant into 21 bytes by chained block encryption, and makeKey
 * widens those to 24 bytes; stringToKey reuses the same pair to make a key from a password.
 * Derived keys are zeroed in finally blocks, and the encrypt and decrypt forms without a usage
 * number go straight to an unsupported-operation exception.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The decrypted field is the only instance state; every other member is static or constant.
 */
public final class Des3EType extends EncryptionType {
	
	private static final int KD_USAGE_MIN = 1;
	/**
	 * Usage numbers like these fill the first four bytes, big-endian, of the constant that
	 * deriveKey mixes with the base key, so each message kind gets its own pair of derived keys.
	 */
	public static final int KD_AS_REQ_PA_ENC_TS = 1;
	public static final int KD_KDC_REP_TICKET = 2;
	public static final int KD_AS_REP_ENCPART = 3;
	public static final int KD_TGS_REQ_AD_SESSKEY = 4;
	public static final int KD_TGS_REQ_AD_SUBKEY = 5;
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
	public static final int KD_TGS_REQ_AUTH = 7;
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
	public static final int KD_AP_REQ_AUTH_CKSUM = 10;
	public static final int KD_AP_REQ_AUTH = 11;
	public static final int KD_AP_REP_ENCPART = 12;
	public static final int KD_KRB_PRIV_ENCPART = 13;
	public static final int KD_KRB_CRED_ENCPART = 14;
	public static final int KD_KRB_SAFE_CKSUM = 15;
	public static final int KD_APP_DATA_ENCRYPT = 16;
	public static final int KD_APP_DATA_CKSUM = 17;
	public static final int KD_KRB_ERROR_CKSUM = 18;
	public static final int KD_AD_KDCISSUED_CKSUM = 19;
	public static final int KD_AD_MTE = 20;
	public static final int KD_AD_ITE = 21;
	public static final int KD_GSS_DES_WRAP = 22;
	public static final int KD_GSS_DES_MIC = 23;
	public static final int KD_GSS_DES_SEQ = 24;
	private static final int KD_USAGE_MAX = 24;
	
	/**
	 * Written into the fifth byte of the derivation constant after the usage number; encrypt and
	 * decrypt use KD_ENCRYPTION for the cipher key and KD_INTEGRITY for the MAC key, so the two
	 * derived keys differ even for a single usage.
	 */
	public static final byte KD_CHECKSUM = (byte) 0x99;
	public static final byte KD_ENCRYPTION = (byte) 0xaa;
	public static final byte KD_INTEGRITY = (byte) 0x55;
	
	/**
	 * 24 bytes is three 8-byte DES blocks; NFOLD_SIZE is the 21 bytes of raw material, seven per
	 * block, that makeKey widens to this size.
	 */
	public static final int KEY_SIZE = 24;
	public static final int NFOLD_SIZE = 21;
	public static final int BLOCK_SIZE = 8;
	public static final int SHA1_DIGEST_SIZE = 20;
	
	/**
	 * Constant that stringToKey passes to deriveKey as its last step.
	 */
	private static final byte[] KERBEROS = {};
	/**
	 * Used by encrypt, decrypt and des3encrypt whenever no initial state is given; the array is
	 * shared, so it must never be written.
	 */
	private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Set only after a decrypt has verified its MAC and read back by decryptedData, so its value
	 * belongs to the most recent successful decrypt on this instance.
	 */
	private byte[] decrypted = null;

	/**
	 * Messages, names and algorithm identifiers looked up by index; each entry goes through
	 * stringToChars and then charsToString once, when the class is loaded.
	 */
	private static String[] encodedStrings = {
			charsToString(stringToChars("")),
			charsToString(stringToChars("")),// 1
			charsToString(stringToChars("")),// 2
			charsToString(stringToChars("")),// 3
			charsToString(stringToChars("")),// 4
			charsToString(stringToChars("")),// 5
			charsToString(stringToChars("")),// 6
			charsToString(stringToChars("")),// 7
			charsToString(stringToChars("")),// 8
			charsToString(stringToChars("")),// 9
			charsToString(stringToChars("")),// 10
			charsToString(stringToChars("")),// 11
			charsToString(stringToChars("")),// 12
			charsToString(stringToChars("")),// 13
			charsToString(stringToChars("")),// 14
			charsToString(stringToChars("")),// 15
			charsToString(stringToChars("")),// 16
			charsToString(stringToChars("")),// 17
			charsToString(stringToChars("")),// 18
			charsToString(stringToChars("")),// 19
			charsToString(stringToChars("")),// 20
			charsToString(stringToChars("")),// 21
			charsToString(stringToChars("")),// 22
			charsToString(stringToChars("")),// 23
			charsToString(stringToChars("")),// 24
			charsToString(stringToChars("")),// 25
			charsToString(stringToChars("")),// 26
			charsToString(stringToChars("")),// 27
			charsToString(stringToChars("")),// 28
			charsToString(stringToChars("")) };// 29

	/**
	 * Prefix placed before each debug line.
	 */
	private static String DES3 = charsToString(stringToChars(""));

	public int eType() {
		return 16;
	}

	/**
	 * Returns the decrypted data after a decrypt is done
	 */
	public final byte[] decryptedData(final byte[] ciphertext) {
		// Null until a decrypt on this instance has succeeded.
		return decrypted;
	}

	/**
	 * Size of the random block that encrypt places before the plaintext and decrypt later strips
	 * off.
	 */
	public int confounderSize() {
		return BLOCK_SIZE;
	}

	public int minimumPadSize() {
		// encrypt pads only up to the next multiple of BLOCK_SIZE, so a 16-byte plaintext gets no
		// padding at all.
		return 0;
	}

	public int blockSize() {
		return BLOCK_SIZE;
	}

	public byte[] calculateChecksum(byte[] data, int size)
			throws KrbCryptoException {
		return null;
	}

	/**
	 * Returns the size of the checksum in bytes
	 */
	public int checksumSize() {
		return -1;
	}

	/**
	 * Returns the checksum type.
	 */
	public int checksumType() {
		return -1;
	}

	public int keyType() {
		return 16;
	}

	public int keySize() {
		return KEY_SIZE;
	}

	/**
	 * Without a usage number no keys can be derived, so this form and the next three are all
	 * routed to the unsupported-operation exception.
	 */
	public final byte[] encrypt(final byte[] plainText, final byte[] key,
			final byte[] initVector) throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(encodedStrings[8]);
		return null;
	}

	public final void decrypt(final byte[] cipherText, final byte[] key,
			final byte[] initCipherState) throws KrbApErrException,
			KrbCryptoException {
		I18NException.throwUnsupportedOperationException(encodedStrings[8]);
	}

	public final byte[] encrypt(final byte[] plainText, final byte[] key)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(encodedStrings[8]);
		return null;
	}

	public final void decrypt(final byte[] cipherText, final byte[] key)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(encodedStrings[8]);
	}

	public final void decrypt(final byte[] cipherText, final byte[] key,
			final int usage) throws KrbApErrException, KrbCryptoException {
		// A null initial state makes the full form fall back to ZERO_IV.
		decrypt(cipherText, key, null, usage);
	}

	/**
	 * The input is cipher blocks followed by a 20-byte MAC; 44 bytes, for example, split into 24
	 * bytes to decrypt and 20 to compare.
	 */
	public final void decrypt(final byte[] cipherText, final byte[] key,
			final byte[] initialCipherState, final int usage)
			throws KrbApErrException, KrbCryptoException {
		// Debug output is assembled only when crypto tracing is on, and each line is tagged with
		// the current thread name set between two table entries.
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			StringBuffer sb = new StringBuffer();
			sb.append(encodedStrings[3]);
			sb.append(Thread.currentThread().getName());
			sb.append(encodedStrings[2]);
			Krb5Debug krbDebug = new Krb5Debug(sb.toString());
			krbDebug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[11] + usage);
		}
		checkInputs(cipherText, key, initialCipherState, usage);
		// Input shorter than the MAC cannot contain one.
		if (cipherText.length < SHA1_DIGEST_SIZE) {
			I18NException.throwIllegalArgumentException(encodedStrings[13]);
		}
		byte[] iv = initialCipherState;
		if (iv == null) {
			iv = ZERO_IV;
		}
		byte[] tempKey1 = null;
		byte[] tempKey2 = null;
		try {
			byte[] usageBytes = new byte[5];
			// Bytes 0 to 3 take the usage big-endian, so usage 3 gives 00 00 00 03; byte 4 is set
			// separately before each derivation, letting one array serve both keys.
			intToBytesMSBF(usage, usageBytes);
			int len = cipherText.length - SHA1_DIGEST_SIZE;
			byte[] basicCipherText = new byte[len];
			System.arraycopy(cipherText, 0, basicCipherText, 0, len);// extract
																		// cipher
																		// only
			// derive key
			usageBytes[4] = KD_ENCRYPTION;
			// The cipher key must be derived while byte 4 still holds KD_ENCRYPTION, because the
			// same array is changed to KD_INTEGRITY for the MAC key below.
			tempKey1 = deriveKey(key, usageBytes);
			// des-3-decrypt
			byte[] plainText = des3encrypt(basicCipherText, iv, tempKey1,
					Cipher.DECRYPT_MODE);

			// verify checksum
			byte[] checksumGiven = new byte[SHA1_DIGEST_SIZE];
			System.arraycopy(cipherText, len, checksumGiven, 0,
					SHA1_DIGEST_SIZE);
			// derive hash key
			usageBytes[4] = KD_INTEGRITY;
			// The MAC is recomputed over the whole decrypted block sequence, confounder and
			// padding included, which matches what encrypt authenticated.
			tempKey2 = deriveKey(key, usageBytes);
			// generate checksum
			byte[] checksumComputed = hmacSha1(plainText, tempKey2);
			// verify
			if (!Arrays.equals(checksumComputed, checksumGiven)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					StringBuffer sb = new StringBuffer();

					sb.append(encodedStrings[3]);
					sb.append(Thread.currentThread().getName());
					sb.append(encodedStrings[2]);
					Krb5Debug krbDebug = new Krb5Debug(sb.toString());
					krbDebug.out(Krb5Debug.CRYPTO, DES3
							+ encodedStrings[15]);
					krbDebug.out(Krb5Debug.CRYPTO, DES3
							+ encodedStrings[10]
							+ new HexDumpEncoder()
									.encodeBuffer(checksumGiven));
				}
				// A mismatch stops here before anything is stored, so decrypted keeps its earlier
				// value.
				throw new KrbApErrException(31);
			}
			// The first BLOCK_SIZE bytes are the confounder, so a shorter plaintext cannot be
			// unwrapped.
			if (plainText.length < BLOCK_SIZE) {
				throw new KrbApErrException(31,
						encodedStrings[12], null);
			}
			// The stored result drops the 8-byte confounder but keeps any zero padding added by
			// encrypt: a 13-byte message decrypts to 24 bytes and leaves 16 here.
			byte[] confounder = new byte[plainText.length - BLOCK_SIZE];
		    System.arraycopy(plainText, BLOCK_SIZE,
				    confounder, 0, confounder.length);
		    decrypted = confounder;
			// On success the stored plaintext itself is written to the debug log.
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				StringBuffer sb = new StringBuffer();

				sb.append(encodedStrings[3]);
				sb.append(Thread.currentThread().getName());
				sb.append(encodedStrings[2]);
				Krb5Debug krbDebug = new Krb5Debug(sb.toString());
				krbDebug.out(Krb5Debug.CRYPTO, DES3
						+ encodedStrings[14]);
				krbDebug.out(Krb5Debug.CRYPTO, decrypted);
			}
		} catch (KrbCryptoException kce) {
			// KrbCryptoException passes through unchanged; any other exception is wrapped with the
			// flag set to true.
			throw kce;
		} catch (Exception t) {
			throw new KrbCryptoException(t.toString(), true);
		} finally {
			// Derived keys are zeroed on every exit, success or failure; the base key array is
			// left as the caller passed it.
			if (tempKey1 != null)
				Arrays.fill(tempKey1, (byte) 0);
			if (tempKey2 != null)
				Arrays.fill(tempKey2, (byte) 0);
		}
	}

	public final byte[] encrypt(final byte[] plainText, final byte[] key,
			final int usage) throws KrbCryptoException {
		return encrypt(plainText, key, null, usage);
	}

	public final byte[] encrypt(final byte[] plainText, final byte[] key,
			final byte[] initialCipherState, final int usage)
			throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			StringBuffer sb = new StringBuffer();
			sb.append(encodedStrings[3]);
			sb.append(Thread.currentThread().getName());
			sb.append(encodedStrings[2]);
			Krb5Debug krbDebug = new Krb5Debug(sb.toString());
			krbDebug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[29] + usage);
		}
		// Null data or key, a wrong key length and a wrong initial state length are rejected
		// before any key is derived.
		checkInputs(plainText, key, initialCipherState, usage);
		byte[] iv = initialCipherState;
		if (iv == null) {
			iv = ZERO_IV;
		}
		byte[] tempKey1 = null;
		byte[] tempKey2 = null;
		try {
			byte[] usageBytes = new byte[5];
			intToBytesMSBF(usage, usageBytes);
			usageBytes[4] = KD_ENCRYPTION;
			// Both keys are derived up front, with usageBytes[4] switched between the two calls.
			tempKey1 = deriveKey(key, usageBytes);
			usageBytes[4] = KD_INTEGRITY;
			tempKey2 = deriveKey(key, usageBytes);
			// create zero padding
			int x = plainText.length % BLOCK_SIZE;
			int paddingLength = 0;
			if (x != 0) {
				paddingLength = BLOCK_SIZE - x;
			}

			// The confounder goes first, so it fills exactly the block that decrypt discards.
			byte[] confounder = RandomBytesSource.nextBytes(BLOCK_SIZE);
			byte[] data = new byte[confounder.length + plainText.length + paddingLength];
			System.arraycopy(confounder, 0, data, 0, confounder.length);
			System.arraycopy(plainText, 0, data, confounder.length,
					plainText.length);
			if (paddingLength != 0) {
				Arrays.fill(data, confounder.length + plainText.length,
						data.length, (byte) 0x00);
			}

			// des-3-encrypt
			byte[] basicCipherText = des3encrypt(data, iv, tempKey1,
					Cipher.ENCRYPT_MODE);

			int len = basicCipherText.length;
			// generate checksum
			byte[] hmac = hmacSha1(data, tempKey2);
			// The final 20 bytes of the result are always the MAC, which is exactly the part
			// decrypt splits off.
			byte[] result = new byte[len + SHA1_DIGEST_SIZE];
			System.arraycopy(basicCipherText, 0, result, 0, len);
			System.arraycopy(hmac, 0, result, len, SHA1_DIGEST_SIZE);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				StringBuffer sb = new StringBuffer();
				sb.append(encodedStrings[3]);
				sb.append(Thread.currentThread().getName());
				sb.append(encodedStrings[2]);
				Krb5Debug krbDebug = new Krb5Debug(sb.toString());
				krbDebug.out(Krb5Debug.CRYPTO, DES3
						+ encodedStrings[28]);
				krbDebug.out(Krb5Debug.CRYPTO, result);
			}

			return result;
		} catch (KrbCryptoException kce) {
			throw kce;
		} catch (Exception t) {
			throw new KrbCryptoException(t.toString(), true);
		} finally {
			if (tempKey1 != null)
				Arrays.fill(tempKey1, (byte) 0);
			if (tempKey2 != null)
				Arrays.fill(tempKey2, (byte) 0);
		}
	}

	/**
	 * Rejects null data or key, a key that is not KEY_SIZE bytes and an initial state that is
	 * present but not BLOCK_SIZE bytes; a null state is allowed and is later replaced by ZERO_IV.
	 */
	private void checkInputs(final byte[] data, final byte[] key,
			final byte[] initialCipherState, final int usage) {
		if (data == null) {
			I18NException.throwIllegalArgumentException(encodedStrings[19]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(encodedStrings[16]);
		}
		if (key.length != KEY_SIZE)
			I18NException.throwIllegalArgumentException(encodedStrings[17],
					new Integer[] { new Integer(KEY_SIZE),
							new Integer(key.length) });
		if (initialCipherState != null && initialCipherState.length != BLOCK_SIZE)
			I18NException.throwIllegalArgumentException(encodedStrings[18],
					new Integer[] { new Integer(BLOCK_SIZE),
							new Integer(initialCipherState.length) });
	}

	/**
	 * One Cipher pass in the mode given, so the same method serves both directions; any exception
	 * from lookup, init or doFinal surfaces as KrbCryptoException.
	 */
	public static final byte[] des3encrypt(byte[] data, byte[] iv, byte[] key,
			int encdecmode) throws KrbCryptoException {
		try {
			// A new Cipher is obtained on every call, so no cipher object is shared between calls
			// or threads.
			Cipher cipher = Cipher.getInstance(encodedStrings[27]);
			SecretKeySpec key1 = new SecretKeySpec(key,
					encodedStrings[25]);
			byte[] ivector = iv;
			if (ivector == null)
				ivector = ZERO_IV;
			cipher.init(encdecmode, key1, new IvParameterSpec(ivector),
					new SecureRandom());
			byte[] encryptedBytes = cipher.doFinal(data);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				StringBuffer sb = new StringBuffer();
				sb.append(encodedStrings[3]);
				sb.append(Thread.currentThread().getName());
				sb.append(encodedStrings[2]);
				Krb5Debug krbDebug = new Krb5Debug(sb.toString());
				krbDebug.out(Krb5Debug.CRYPTO, DES3
						+ encodedStrings[26]);
				krbDebug.out(Krb5Debug.CRYPTO, encryptedBytes);
			}
			return encryptedBytes;
		} catch (Exception t) {
			throw new KrbCryptoException(t.toString(), true);
		}
	}

	/**
	 * A new Mac is obtained on every call; failures from lookup, init or update become
	 * KrbCryptoException.
	 */
	static final byte[] hmacSha1(byte[] data, byte[] key)
			throws KrbCryptoException {
		Mac mac = null;
		byte[] digest = null;
		try {
			mac = Mac.getInstance(encodedStrings[5]);
			mac.init(new SecretKeySpec(key, encodedStrings[6]));
			mac.update(data);
			digest = mac.doFinal();
		} catch (Exception nsae) {
			throw new KrbCryptoException(nsae.toString(),true);
		}
		// Any digest length other than 20 is rejected because callers copy and compare exactly
		// SHA1_DIGEST_SIZE bytes.
		if (digest.length != SHA1_DIGEST_SIZE)
			throw new KrbCryptoException(encodedStrings[7],
					new Integer[] { new Integer(digest.length),
							new Integer(SHA1_DIGEST_SIZE) });
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			StringBuffer sb = new StringBuffer();

			sb.append(encodedStrings[3]);
			sb.append(Thread.currentThread().getName());
			sb.append(encodedStrings[2]);
			Krb5Debug krbDebug = new Krb5Debug(sb.toString());
			krbDebug.out(Krb5Debug.CRYPTO, DES3
					+ encodedStrings[4]);
			krbDebug.out(Krb5Debug.CRYPTO, digest);
		}

		return digest;
	}

	/**
	 * Writes only bytes 0 to 3 and leaves the rest of the array alone, which encrypt and decrypt
	 * rely on for byte 4.
	 */
	static final void intToBytesMSBF(int i, byte[] bytes) {
		bytes[0] = (byte) (i >>> 24);
		bytes[1] = (byte) (i >>> 16);
		bytes[2] = (byte) (i >>> 8);
		bytes[3] = (byte) i;
	}

	/**
	 * Four-byte form used by deriveKey(key, int); since four is not BLOCK_SIZE, that constant is
	 * always n-folded.
	 */
	private static final byte[] intToBytesMSBF(int i) {
		byte[] bytes = new byte[4];

		bytes[0] = (byte) (i >>> 24);
		bytes[1] = (byte) (i >>> 16);
		bytes[2] = (byte) (i >>> 8);
		bytes[3] = (byte) i;

		return bytes;
	}

	public static final byte[] stringToKey(String password)
			throws KrbCryptoException {
		if (password == null)
			I18NException.throwIllegalArgumentException(encodedStrings[9]);
		// Password characters are n-folded to 21 bytes, widened by makeKey to a 24-byte key, and
		// passed once more through deriveKey with KERBEROS.
		byte[] nkey = new NFoldHelper(password).nFold(NFOLD_SIZE);
		byte[] password2KeyBytes = makeKey(nkey);
		return deriveKey(password2KeyBytes, KERBEROS);
	}

	public static final byte[] stringToKey(String password, String salt)
			throws KrbCryptoException {
		// A non-null salt is simply appended to the password; with a null salt the result equals
		// stringToKey(password).
		if (salt != null) {
			return stringToKey(new StringBuffer().append(password)
					.append(salt).toString());
		}
		return stringToKey(password);
	}

	public static final byte[] deriveKey(final byte[] key, final String str)
			throws KrbCryptoException {
		if (str == null)
			I18NException.throwIllegalArgumentException(encodedStrings[0]);
		byte[] ustr = null;
		try {
			// Encodes with the charset named in the table; if that throws, the platform default
			// encoding is used, so the key can then depend on the platform.
			ustr =  str.getBytes(encodedStrings[1]);
		} catch (Exception ioe) {
			ustr =  str.getBytes();
		}
		return deriveKey(key, ustr);
	}

	public static final byte[] deriveKey(final byte[] key, final int iter)
			throws KrbCryptoException {
		return deriveKey(key, intToBytesMSBF(iter));
	}
	
	/**
	 * The key must be exactly KEY_SIZE bytes, while a constant of any length is accepted.
	 */
	public static final byte[] deriveKey(final byte[] keyBytes,
		final byte[] constantBytes) throws KrbCryptoException {
	    if (keyBytes == null) 
			I18NException.throwIllegalArgumentException(encodedStrings[16]);
	    if (constantBytes == null)
			I18NException.throwIllegalArgumentException(encodedStrings[0]);
	    if (keyBytes.length != KEY_SIZE)
			I18NException.throwIllegalArgumentException(encodedStrings[17],
					new Integer[] { new Integer(KEY_SIZE),
							new Integer(keyBytes.length) });
	    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
	    	StringBuffer sb = new StringBuffer();

			sb.append(encodedStrings[3]);
			sb.append(Thread.currentThread().getName());
			sb.append(encodedStrings[2]);
			Krb5Debug krbDebug = new Krb5Debug(sb.toString());
			krbDebug.out(Krb5Debug.CRYPTO,
					DES3 + encodedStrings[23]);
			krbDebug.out(Krb5Debug.CRYPTO, keyBytes);
			krbDebug.out(Krb5Debug.CRYPTO, DES3
					+ encodedStrings[24]);
			krbDebug.out(Krb5Debug.CRYPTO, constantBytes);
	    }
	    byte[] result = null;
	    byte[] outputKeyBytes = new byte[NFOLD_SIZE];
		byte[] plainBytes = null;
		// An 8-byte constant is used as it is; any other length, such as the 5-byte usage
		// constant, is n-folded to 8 bytes.
		if (constantBytes.length == BLOCK_SIZE) {
		    plainBytes = new byte[BLOCK_SIZE];
		    System.arraycopy(constantBytes, 0, plainBytes, 0, BLOCK_SIZE);
		} else {
		    plainBytes = new NFoldHelper(constantBytes).nFold(BLOCK_SIZE);
		}
		// Chained encryption in which each output block becomes the next input: offsets 0 and 8
		// take full 8-byte blocks and offset 16 takes the first 5 bytes of the third, so three
		// encryptions yield the 21 bytes.
		for (int offset = 0; offset < NFOLD_SIZE; offset += BLOCK_SIZE) {
		    // A null iv makes des3encrypt use ZERO_IV.
		    result = des3encrypt(plainBytes, null, keyBytes, Cipher.ENCRYPT_MODE);
		    if (NFOLD_SIZE - offset <= BLOCK_SIZE) {
				System.arraycopy(result, 0, outputKeyBytes, offset, NFOLD_SIZE - offset);
				break;
		    } else {
				System.arraycopy(result, 0, outputKeyBytes, offset, BLOCK_SIZE);
				System.arraycopy(result, 0, plainBytes, 0, BLOCK_SIZE);
		    }
		}
		// Intermediate blocks are zeroed once the raw bytes have been collected.
		Arrays.fill(plainBytes, (byte) 0);
		Arrays.fill(result, (byte) 0);
	    byte[] dkey = makeKey(outputKeyBytes);
	    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
	    	StringBuffer sb = new StringBuffer();

			sb.append(encodedStrings[3]);
			sb.append(Thread.currentThread().getName());
			sb.append(encodedStrings[2]);
			Krb5Debug krbDebug = new Krb5Debug(sb.toString());		
			krbDebug.out(Krb5Debug.CRYPTO, DES3
					+ encodedStrings[22]);
			krbDebug.out(Krb5Debug.CRYPTO, dkey);
	    }
	    return dkey;
	}

	/**
	 * Accepts exactly 21 bytes and returns a new 24-byte array.
	 */
	private static final byte[] makeKey(byte[] randomBits) {
	    if (randomBits == null)
			I18NException.throwIllegalArgumentException(encodedStrings[20]);
		if (randomBits.length != NFOLD_SIZE)
			I18NException.throwIllegalArgumentException(encodedStrings[21],
					new Integer[] { new Integer(randomBits.length),
							new Integer(NFOLD_SIZE) });
		
		byte[] key = new byte[KEY_SIZE];
		// each 7 input bytes fill a DES key block; the eighth byte collects their low bits
		int i = 0;
		int j = 0;
		// i runs 0, 8, 16 over output blocks while j runs 0, 7, 14 over input, so 3 × 7 = 21 bytes
		// in become 3 × 8 = 24 bytes out.
		for (i = 0; i < KEY_SIZE; i += BLOCK_SIZE) {
		    System.arraycopy(randomBits, j, key, i, 7);
		    // The low bit of byte i+k goes to bit k+1 of byte i+7, so byte i+6 supplies bit 7, and
		    // bit 0 is left clear at this point.
		    key[i + 7] = (byte) ((((key[i + (7 - 7)] & 0xFF) & 0x01) << 1) | (((key[i + (7 - 6)] & 0xFF) & 0x01) << 2)
		    		| (((key[i + (7 - 5)] & 0xFF) & 0x01) << 3) | (((key[i + (7 - 4)] & 0xFF) & 0x01) << 4)
		    		| (((key[i + (7 - 3)] & 0xFF) & 0x01) << 5) | (((key[i + (7 - 2)] & 0xFF) & 0x01) << 6)
		    		| (((key[i + (7 - 1)] & 0xFF) & 0x01) << 7) );
		    // Called only after the whole 8-byte block starting at i has been filled.
		    DesKeyParity.fixParity(key, i);
		    j += 7;
		}
		
		return key;
    }

	/**
	 * Strings of length 0 or of 2 or more come back unchanged; only a one-character string has
	 * that character XORed with 0x38.
	 */
	private static char[] stringToChars(String str) {
		char[] chars = str.toCharArray();

		if (chars.length >= 2) {
			return chars;
		}
		if (chars.length == 0) {
			return chars;
		}
		chars[0] ^= 0x38;
		return chars;
	}

	/**
	 * XORs the array in place with a key that repeats every five positions, e.g. index 7 uses 0x39
	 * because 7 % 5 is 2, then returns the interned String; the caller's array is altered.
	 */
	private static String charsToString(char[] chars) {
		for (int i = 0; i < chars.length; ++i) {
			int keyInt = 0;
			switch (i % 5) {
			case 0:
				keyInt = 0x12;
				break;
			case 1:
				keyInt = 0x25;
				break;
			case 2:
				keyInt = 0x39;
				break;
			case 3:
				keyInt = 0x02;
				break;
			default:
				keyInt = 0x38;
				break;
			}
			chars[i] ^= keyInt;
		}
		return new String(chars).intern();
	}

}
