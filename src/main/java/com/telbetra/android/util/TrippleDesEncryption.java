package com.telbetra.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * The store protocol's encoding: feeds, images and files arrive as Base64 text of 3DES
 * ("DESede") cipher bytes, with their line breaks removed.
 */
public class TrippleDesEncryption {
	public static final String ALGORITHM = "DESede";
	public static final String KEY = "TelbetraStoreProtocolKey";

	/**
	 * @return the plain text of a Base64 cipher text
	 */
	public String decrypt(String encryptedString) throws Exception {
		return new String(decryptImage(encryptedString.getBytes("UTF-8")), "UTF-8");
	}

	/**
	 * @return the plain bytes of Base64 cipher text bytes
	 */
	public byte[] decryptImage(byte[] encryptedBytes) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(ALGORITHM)
				.generateSecret(new DESedeKeySpec(KEY.getBytes("UTF-8"))));
		return cipher.doFinal(Base64.decode(encryptedBytes, Base64.DEFAULT));
	}
}
