/*
 * Checks the hex and MD5 helpers, how CryptoHandler.storeKeys splits one hex string into the seven
 * parts of an RSA private key, and that a CryptoHandler built from those stored parts signs and
 * decrypts for the matching public key, decrypts AES with its own key and IV, and splits long text
 * into RSA blocks.
 */
package se.welrenex.sign2pass.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoHandlerTest {

	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("S2P",
			Context.MODE_PRIVATE);

	@Test
	public void hexRoundTripAndMd5() {
		byte[] bytes = {0, 0x7f, -1, 0x10, -128};
		// Each byte becomes two lowercase hex digits, read unsigned with any leading zero kept: -1
		// gives ff, -128 gives 80, 0 gives 00.
		assertEquals("007fff1080", Hex.getHexString(bytes));
		assertArrayEquals(bytes, Hex.hexStringToByteArray(Hex.getHexString(bytes)));
		// The well-known MD5 digest of "abc", in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestWithMD5.digestMD5("abc"));
	}

	@Test
	public void storeKeysSplitsOnlyA1152CharacterString() {
		// A string of the wrong length stores nothing.
		CryptoHandler.storeKeys("ab", settings);
		assertFalse(settings.contains("MOD"));
		StringBuilder keys = new StringBuilder();
		String[] parts = {"1", "2", "3", "4", "5", "6", "7"};
		// 256 + 256 + 5 * 128 = 1152; each part is filled with its own digit, so a split at the
		// wrong place shows in the checks.
		int[] widths = {256, 256, 128, 128, 128, 128, 128};
		for (int i = 0; i < parts.length; i++) {
			keys.append(parts[i].repeat(widths[i]));
		}
		CryptoHandler.storeKeys(keys.toString(), settings);
		String[] names = {"MOD", "PRIV_EXP", "P", "Q", "P_EXP", "Q_EXP", "Q_INV"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(parts[i].repeat(widths[i]), settings.getString(names[i], null));
		}
	}

	@Test
	public void clientKeySignsDecryptsAndAesAndServerPartsWork() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key has a modulus and private exponent of at most 256 hex digits and 512-bit
		// primes, so the CRT values fit 128 digits.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
		CryptoHandler.storeKeys(hex(key.getModulus(), 256) + hex(key.getPrivateExponent(), 256)
				+ hex(key.getPrimeP(), 128) + hex(key.getPrimeQ(), 128) + hex(key.getPrimeExponentP(), 128)
				+ hex(key.getPrimeExponentQ(), 128) + hex(key.getCrtCoefficient(), 128), settings);
		CryptoHandler ch = new CryptoHandler(settings);

		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update("message".getBytes());
		assertTrue(verifier.verify(Hex.hexStringToByteArray(ch.sign("message"))));

		Cipher rsa = Cipher.getInstance("RSA/NONE/OAEPPadding", "BC");
		rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		assertEquals("for the phone", ch.decrypt(Hex.getHexString(rsa.doFinal("for the phone".getBytes("UTF-8")))));

		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.hexStringToByteArray(ch.getAESKey()), "AES"),
				new IvParameterSpec(Hex.hexStringToByteArray(ch.getAESKeyIV())));
		String longText = "keys;".repeat(30);
		assertEquals(longText, ch.decryptAES(Hex.getHexString(aes.doFinal(longText.getBytes("UTF-8")))));

		// 150 characters go as two 86-character parts, each one 128-byte RSA block.
		assertEquals(2 * 256, ch.encrypt("x".repeat(150)).length());
		// 86 bytes is the OAEP payload limit for a 128-byte modulus with SHA-1: 128 - 2 * 20 - 2.
		assertEquals(256, ch.encrypt("x".repeat(86)).length());
		// 86 two-byte characters are 172 UTF-8 bytes, too many for one block.
		assertEquals(2 * 256, ch.encrypt("\u00e9".repeat(86)).length());
	}

	private static String hex(BigInteger value, int width) {
		String hex = value.toString(16);
		// BigInteger drops leading zeros, so the value is left-padded to its width; an unpadded
		// short part would shift every part after it.
		return "0".repeat(width - hex.length()) + hex;
	}
}
