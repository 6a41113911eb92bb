/*
 * Decrypts a whole byte array in a single doFinal call. The key is the password's UTF-8 bytes, so
 * it must be 16, 24 or 32 bytes long, and a wrong key or bad padding throws.
 */
package com.ixlelio.mailboxuser.activity.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the image data that the server sends after its "AES256" marker: AES/ECB/PKCS5Padding
 * keyed with the UTF-8 bytes of the password, a 32-character MD5 hex string (AES-256).
 */
public class AES256Encryption {

	public static byte[] decode(String password, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(data);
	}
}
