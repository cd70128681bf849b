package se.welrenex.sign2pass.util;

/**
 * Converts between bytes and their hex text; keys, signatures and ciphertext travel as hex.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String getHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The high nibble goes first, and & 0xf drops sign extension, so the byte -1 becomes
			// "ff".
			sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String hex) {
		// An odd trailing character is ignored, and the cast wraps "ff" to -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
