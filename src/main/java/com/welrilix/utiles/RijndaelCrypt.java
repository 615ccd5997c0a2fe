/*
 * Encrypts byte arrays to Base64 text and decrypts Base64 text back to strings with AES in CBC
 * mode and PKCS7 padding, using a key made from the password bytes and a fixed IV. The constructor
 * builds the key, cipher and IV once. Each call then re-initialises that shared cipher for its own
 * direction. Any crypto exception is logged and the method returns null.
 */
package com.welrilix.utiles;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** EncriptaDesencripta AES Rijndael con Padding PKCS7
 **/
public class RijndaelCrypt {
	
	private static String ALGORITHM = "AES";
	private static String TRANSFORMATION = "AES/CBC/PKCS7Padding";
	/**
	 * Sixteen bytes, which matches the AES block size that CBC requires for its IV. Every instance
	 * uses this same IV.
	 */
	private static byte[] IV = "_Nam_quis_nulla.".getBytes();
	public static final String TAG = "YourAppName"; // used in Log messages

	private SecretKey _password; 
	private Cipher _cipher; // The Cipher used to de/encrypt
	private IvParameterSpec _IVParamSpec; // The IV for the crypto

	/**
	 * @param password
	 *            The password
	 */
	public RijndaelCrypt(String password){
		try {
			// The key is the raw password bytes, and AES accepts only 16, 24 or 32 of them.
			// SecretKeySpec does not check the length, so a wrong length shows up later as
			// InvalidKeyException in encrypt or decrypt, which then return null.
			_password = new SecretKeySpec(password.getBytes(), ALGORITHM);
			_cipher = Cipher.getInstance(TRANSFORMATION);
			_IVParamSpec = new IvParameterSpec(IV);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No such algorithm " + ALGORITHM, e);
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "No such padding PKCS7", e);
		}
	}


	public String encrypt(byte[] value) {
		try {
			// Re-initialising before each call puts the cipher back in encrypt mode with the IV,
			// since a decrypt call may have left it in decrypt mode. Because one Cipher is shared,
			// calls on one instance must not overlap.
			_cipher.init(Cipher.ENCRYPT_MODE, _password, _IVParamSpec);
			// PKCS7 always adds 1 to 16 bytes: a 5-byte input becomes 16 bytes of ciphertext, and
			// a 16-byte input becomes 32.
			value = _cipher.doFinal(value);
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key  (invalid encoding, wrong length, "
					+ "uninitialized, etc).", e);
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, "Invalid or inappropriate algorithm parameters "
					+ "for " + ALGORITHM, e);
			return null;
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "The length of data provided to a block cipher "
					+ "is incorrect", e);
			return null;
		} catch (BadPaddingException e) {
			Log.e(TAG, "The input data but the data is not padded properly.",
					e);
			return null;
		}
		// Base64.DEFAULT inserts line breaks and a trailing newline, and decrypt decodes that same
		// form.
		return Base64.encodeToString(value, Base64.DEFAULT);
	}


	/**
	 * Desencripta una cadena en Base64
	 * */
	public String decrypt(String value) {
		try {
			_cipher.init(Cipher.DECRYPT_MODE, _password, _IVParamSpec);
			// The text must be the Base64 form produced by encrypt. The decoded length must be a
			// multiple of 16, otherwise doFinal throws IllegalBlockSizeException.
			byte[] encryptedValue64 = Base64.decode(value.getBytes(), Base64.DEFAULT);			
			byte[] decryptedValue64 = _cipher.doFinal(encryptedValue64);
			// The bytes are decoded with the platform default charset, matching the getBytes calls
			// used when encoding.
			String decryptedValue = new String(decryptedValue64);
			return decryptedValue;
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key  (invalid encoding, wrong length, "
					+ "uninitialized, etc).", e);
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, "Invalid or inappropriate algorithm parameters "
					+ "for " + ALGORITHM, e);
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "The length of data provided to a block cipher "
					+ "is incorrect", e);
		} catch (BadPaddingException e) {
			Log.e(TAG, "The input data but the data is not padded properly.",
					e);
		}
		// Reached only after one of the logged failures above, so null means a key, parameter,
		// length or padding error.
		return null;
	}
}
