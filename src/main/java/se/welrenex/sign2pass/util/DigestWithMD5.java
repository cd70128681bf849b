package se.welrenex.sign2pass.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests in hex, as the Sign2Pass server expects PIN hashes.
 */
public class DigestWithMD5 {

	public static String digestMD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The text is hashed as UTF-8 and returned as 32 lowercase hex digits.
			return Hex.getHexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
