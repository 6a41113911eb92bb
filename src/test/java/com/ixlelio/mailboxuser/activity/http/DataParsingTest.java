/*
 * Builds a Result XML reply holding a base64 image and checks that parsingImageData decodes both
 * an AES-encrypted JPEG and a plain one for user U1001. The same encrypted data must give null for
 * user U1002.
 */
package com.ixlelio.mailboxuser.activity.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataParsingTest {

	private static String reply(byte[] image) {
		// NO_WRAP keeps the base64 text on one line inside the Image element.
		return "<Result><Status>success</Status><Image>" + Base64.encodeToString(image, Base64.NO_WRAP)
				+ "</Image></Result>";
	}

	@Test
	public void aes256DataAndPlainDataBothDecodeAndAWrongUserGetsNone() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40 by 30 image is used, so a decoded width of 40 shows the bytes came back intact.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// the key is the MD5 hex of the user id U1001
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("3bb4d0d53163f1b6a25ad3dfcdd8ecba".getBytes("UTF-8"), "AES"));
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		// The sealed payload is the ASCII marker followed by the ciphertext.
		sealed.write("AES256".getBytes("UTF-8"));
		sealed.write(aes.doFinal(jpeg.toByteArray()));
		DataParsing parsing = DataParsing.getInstance();
		assertEquals(40, parsing.parsingImageData(reply(sealed.toByteArray()), "U1001").getWidth());
		assertEquals(40, parsing.parsingImageData(reply(jpeg.toByteArray()), "U1001").getWidth());
		// Decrypting with the other user's key gives null rather than an exception.
		assertNull(parsing.parsingImageData(reply(sealed.toByteArray()), "U1002"));
	}
}
