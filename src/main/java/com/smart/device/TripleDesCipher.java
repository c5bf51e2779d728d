/*
 * Encrypts and decrypts text with Triple DES in CBC mode with PKCS5 padding, carrying the
 * ciphertext as Base64. Both methods rebuild the same key from KeyProvider and the same fixed IV
 * on every call, so text from encrypt round-trips through decrypt.
 */
package com.smart.device;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesCipher {
	/**
	 * Computed once when the class loads; each call appends the secondary key to it.
	 */
	private static String key = KeyProvider.getPrimaryKey();
	private static String iv = "4701";

	public static String encrypt(String message)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		String secretKey = key;
		secretKey += KeyProvider.getSecondaryKey();
		// DESedeKeySpec needs at least 24 bytes and uses only the first 24. getBytes uses the
		// platform default charset.
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
		SecretKey theKey = keyFactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		String initIv = iv;
		// The two 4-character parts make an 8-byte IV, which matches the 8-byte block size that
		// CBC needs here.
		initIv += "9361";
		cipher.init(Cipher.ENCRYPT_MODE, theKey, new IvParameterSpec(initIv.getBytes()));

		byte[] rawEncrypted = cipher.doFinal(message.getBytes("utf-8"));

		// Base64.DEFAULT inserts line breaks into longer output; decrypt decodes with the same
		// flag.
		String encrypted = Base64.encodeToString(rawEncrypted, Base64.DEFAULT);

		return encrypted;
	}

	public static String decrypt(String encrypted)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		String secretKey = key;
		secretKey += KeyProvider.getSecondaryKey();
		String initIv = iv;
		initIv += "9361";
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
		SecretKey theKey = keyFactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, theKey, new IvParameterSpec(initIv.getBytes()));

		byte[] rawEncrypted = Base64.decode(encrypted, Base64.DEFAULT);

		// A wrong key, an altered IV or damaged input usually ends in a BadPaddingException here.
		byte[] rawDecrypted = cipher.doFinal(rawEncrypted);

		String decrypted = new String(rawDecrypted, "utf-8");

		return decrypted;
	}
}
