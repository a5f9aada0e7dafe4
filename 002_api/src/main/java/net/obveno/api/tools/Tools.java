/*
 * Static helpers for joining a list and for building a login token from the URL-encoded username
 * and password, which is AES-encrypted with a request secret and Base64-encoded.
 */
package net.obveno.api.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Tools {

	/**
	 * Puts the delimiter only between elements, so [1, 2, 3] with ", " gives "1, 2, 3"; an empty
	 * list gives "".
	 */
	public static <T> String join(List<T> list, String delimiter) {
		int max = list.size(), lastIndex = max - 1;
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < max; i++) {
			result.append(list.get(i).toString());
			if (i < lastIndex)
				result.append(delimiter);
		}

		return result.toString();
	}

	public static String getEncryptedLoginToken(String username, String password,
			String requestSecret) {
		return encrypt(requestSecret, createLoginToken(username, password));
	}

	/**
	 * The key's default-charset bytes must form a valid AES key length; any failure, including
	 * that one, is rethrown unchecked.
	 */
	private static String encrypt(String key, String text) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),
					"AES/ECB/ZeroBytePadding");
			Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
			byte[] encodeBuffer = text.getBytes();
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(encodeBuffer);
			String base64 = com.google.gdata.util.common.util.Base64
					.encode(encrypted);

			return base64.trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encoding both parts keeps an ampersand inside either one from being read as the separator:
	 * "a b" and "x&y" give "a+b&x%26y".
	 */
	public static String createLoginToken(String username, String password) {

		try {
			return new StringBuilder(
					URLEncoder.encode(username, "UTF-8")).append("&")
					.append(URLEncoder.encode(password, "UTF-8"))
					.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isEmpty(String title) {
		return title == null || title.equals("");
	}
}
