/*
 * Computes an MD5 digest and renders it as lowercase hex: getMD5 feeds a string's bytes into a
 * fresh MessageDigest, and getHashString finishes any digest that has been fed and formats its
 * bytes.
 */
package com.ixlelio.mailboxuser.activity.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex strings.
 */
public class MD5 {

	public static String getMD5(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// The bytes come from the platform default charset.
		digest.update(text.getBytes());
		return getHashString(digest);
	}

	public static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		// digest() finishes the hash and resets the MessageDigest, so it is called only once here;
		// each byte becomes two hex digits, which for MD5's 16 bytes gives a 32-character string.
		for (byte b : digest.digest()) {
			// The mask turns a negative byte into the range 0 to 255 before formatting: -1 becomes
			// 255 and prints as "ff", and 10 prints as "0a".
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
