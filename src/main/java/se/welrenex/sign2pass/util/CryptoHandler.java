package se.welrenex.sign2pass.util;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements CryptoHandler by the encrypt, decrypt, dencypt,
 * getModulus and sign methods uses the server public key constant, aes key and
 * generated rsa key. An instance of this class must be created by calling a
 * non-default constructor and using the SharedPreferences object to sync the
 * RSA keys. Usage example:
 * 
 * CryptoHandler ch = new CryptoHandler(settings);
 * 
 */
public class CryptoHandler {

	/**
	 * Constant representing the log tag
	 */
	private static final String TAG = "Sign2Pass";

	/**
	 * The (hex)constant of the public server key modulus
	 */
	private final static String serverKeyModulus = "00b56aaac9d52f075140e8ceb660a84912127887acb9e65a227ec2b480dde18221c8c6c107d0c6d5ab92bea9fa604bae0f2bdeebd8cd1d6786d1926ded3a656ae32f5fe4b08ea8b4bc5beeaceb25a84c8b6ee8bf301312e10b4aa40c165482df7bf55f08e4059dc81448f6b89023c52af8e643321763c298cafb72d9e87556fae9";

	/**
	 * The (hex)constant of the public server key exponent (only the number 65537)
	 */
	private final static String keyExponent = "010001";
	
	/**
	 * The size of the AES keys generated in this class
	 */
	private static int AES_KEY_LENGTH = 256;

	/**
	 * The raw-format public server key to be used
	 */
	private RSAPublicKeySpec serverPublicKeySpec;
	
	/**
	 * This object should contain the Public RSA key to be used
	 */
	private RSAPublicKey serverPublicKey;

	/**
	 * RSA Cipher used to encrypt data for the server
	 */
	private Cipher encryptRSA;

	/**
	 * This object should contain the Public RSA key to be sent to the server
	 */
	private RSAPublicKey pubKey;
	
	/**
	 * This object should contain the Private RSA key used for matching the
	 * public key
	 */
	private RSAPrivateKey privKey;

	/**
	 * This object is the SharedPreferences to store the generated and fetched
	 * private RSA key (the public key can always be calculated from it, hence
	 * it is not necessary to keep is).
	 */
	private SharedPreferences settings;

	/**
	 * RSA Cipher used to decrypt data sent by the server
	 */
	private Cipher decryptRSA;

	/**
	 * The AES Key used when exchanging data with the server besides RSA keys
	 */
	private Key keyAES;

	/**
	 * The AES Cipher used to encrypt data besides RSA keys
	 */
	private Cipher encryptAES;

	/**
	 * The AES Cipher used to decrypt data sent by the server besides RSA
	 * responses
	 */
	private Cipher decryptAES;

	/**
	 * The Signature object used to generate and verify a signature.
	 */
	Signature sigRSA;

	/**
	 * Constructor for the class. Reuses the SharedPreferences and initializes constants,
	 * AES keys and generated RSA keys.
	 */
	public CryptoHandler(SharedPreferences sharedPref) {
		// Order matters: settings must be set before initRSA reads it. Each init logs and swallows
		// its own exception, so a failure leaves that step's fields null and later calls fail
		// instead.
		settings = sharedPref;
		initServerPublicKey();
		initAES();
		initRSA();
	}

	/**
	 * This method initializes the public server key constant and the RSA
	 * Cipher responsible for encrypting data towards the server
	 */
	private void initServerPublicKey() {
		try {
			BigInteger mod = new BigInteger(serverKeyModulus, 16);
			BigInteger exp = new BigInteger(keyExponent, 16);

			serverPublicKeySpec = new RSAPublicKeySpec(mod, exp);

			// The "BC" provider must be registered. Otherwise getInstance throws, encryptRSA stays
			// null and every encrypt call throws.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");

			serverPublicKey = (RSAPublicKey) keyFactory
					.generatePublic(serverPublicKeySpec);

			// Create the RSA Cipher for encrypting data for the server
			encryptRSA = Cipher.getInstance("RSA/NONE/OAEPPadding", "BC");
			// One init serves every block: after doFinal a Cipher returns to the state it was
			// initialized with.
			encryptRSA.init(Cipher.ENCRYPT_MODE, serverPublicKey);

		} catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}
	}

	/**
	 * This method initializes the AES key and the En-/Decryption ciphers to be
	 * used in conjunction with the server
	 */
	private void initAES() {
		try {
			SecureRandom secureRandom = new SecureRandom();

			// Get the KeyGenerator
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			// A fresh 256-bit key is made for each CryptoHandler. It lives only in memory and
			// reaches the server through getAESKey in postDataAES.
			keyGen.init(AES_KEY_LENGTH);
			keyAES = keyGen.generateKey();

			// Generate a random IV
			byte[] iv = new byte[16];
			// CBC needs an IV of one AES block, 16 bytes.
			secureRandom.nextBytes(iv);

			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

			// Initiate the Ciphers
			encryptAES = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			decryptAES = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

			// Both ciphers share the key and IV that getAESKey and getAESKeyIV hand out, so
			// decryptAES reads answers made with those same values.
			encryptAES.init(Cipher.ENCRYPT_MODE, keyAES, paramSpec);
			decryptAES.init(Cipher.DECRYPT_MODE, keyAES, paramSpec);
		} catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}
	}

	/**
	 * This method initializes the generated RSA key, ciphers and signature to
	 * be used in conjunction with the server
	 */
	private void initRSA() {
		try {
			String mod = settings.getString("MOD", "");
			// The pubKey check means the keys are built at most once. Later calls from
			// getPublicKeyModulus, getPublicKeyExponent and sign return without work.
			if (pubKey == null && mod != "") {
				// Initiate the decryption cipher
				decryptRSA = Cipher.getInstance("RSA/NONE/OAEPPadding", "BC");

				// The phone key's public exponent is not stored. The server constant is used for
				// it too, so stored keys must share that exponent.
				String publExp = keyExponent;
				String privExp = settings.getString("PRIV_EXP", "");

				String strP = settings.getString("P", "");
				String strQ = settings.getString("Q", "");
				String strPExp = settings.getString("P_EXP", "");
				String strQExp = settings.getString("Q_EXP", "");
				String strQInv = settings.getString("Q_INV", "");

				// Generate the keys
				BigInteger iMod = new BigInteger(mod, 16);
				BigInteger iPublExp = new BigInteger(publExp, 16);
				// Every stored part is hex. An empty or malformed part throws here, the catch
				// below logs it, and pubKey, privKey, decryptRSA and sigRSA stay unset.
				BigInteger iPrivExp = new BigInteger(privExp, 16);

				BigInteger iP = new BigInteger(strP, 16);
				BigInteger iQ = new BigInteger(strQ, 16);
				BigInteger iPExp = new BigInteger(strPExp, 16);
				BigInteger iQExp = new BigInteger(strQExp, 16);
				BigInteger iQinv = new BigInteger(strQInv, 16);

				// The parts follow the RSAPrivateCrtKeySpec order: n, e, d, p, q, d mod (p-1), d
				// mod (q-1), q^-1 mod p.
				RSAPrivateCrtKeySpec privateKeySpec = new RSAPrivateCrtKeySpec(
						iMod, iPublExp, iPrivExp, iP, iQ, iPExp, iQExp, iQinv);
				RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(iMod,
						iPublExp);

				KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
				pubKey = (RSAPublicKey) keyFactory
						.generatePublic(publicKeySpec);
				privKey = (RSAPrivateKey) keyFactory
						.generatePrivate(privateKeySpec);

				decryptRSA.init(Cipher.DECRYPT_MODE, privKey);

				// Init the signature object
				sigRSA = Signature.getInstance("SHA1WithRSA", "BC");
			}

		} catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}
	}

	/**
	 * This method encrypts the parameter using the RSA public key of the server
	 * responsible for decrypting this string
	 * 
	 * @param string2encrypt
	 * @return The encrypted string
	 * @throws Exception
	 */
	public String encrypt(String string2encrypt) throws Exception {
		// The result is the hex of each RSA block, joined. Example: 200 UTF-8 bytes split into 86
		// + 86 + 28, giving three blocks. Empty input still gives one block.
		String retVal = "";
		//SHA1 OAEP padding has an overhead of 42 bytes in a 1024 RSA key
		final int SHA1_OAEP_MAX_LENGHT = 128 - 42;
		// Bytes are counted, not chars, so multi-byte characters count in full toward the block
		// limit.
		while (string2encrypt.getBytes("UTF-8").length > SHA1_OAEP_MAX_LENGHT) {
			int end = partEnd(string2encrypt, SHA1_OAEP_MAX_LENGHT);
			String temp = string2encrypt.substring(0, end);
			retVal += encryptPart(temp);
			string2encrypt = string2encrypt.substring(end);
		}
		return retVal += encryptPart(string2encrypt);
	}

	/**
	 * Finds where the next part of a text to encrypt ends: on a whole character, with at most
	 * maxBytes UTF-8 bytes before it.
	 * 
	 * @param text
	 *            the text, longer than maxBytes in UTF-8
	 * @param maxBytes
	 *            the most UTF-8 bytes one RSA block takes
	 * @return the index the part ends at
	 */
	public static int partEnd(String text, int maxBytes) throws Exception {
		// Each char is at least one UTF-8 byte, so maxBytes chars is the longest part that can
		// fit. Example: 86 chars of "é" make 172 bytes, and end steps back to 43. Stepping past a
		// high surrogate keeps pairs whole. maxBytes must be at least 4 so one code point always
		// fits; otherwise end can reach 0 and charAt(-1) throws.
		int end = Math.min(maxBytes, text.length());
		while (text.substring(0, end).getBytes("UTF-8").length > maxBytes
				|| Character.isHighSurrogate(text.charAt(end - 1))) {
			end--;
		}
		return end;
	}

	/**
	 * This is a helper method the encrypts part of the RSA encrypt()
	 * 
	 * @param string2encrypt
	 * @throws Exception if the part can't be encrypted
	 */
	private String encryptPart(String string2encrypt) throws Exception {

		String ret = "";
		try {
			byte[] bytes2encrypt = string2encrypt.getBytes("UTF-8");
			// A part over the block limit makes doFinal throw.
			encryptRSA.update(bytes2encrypt);
			ret = Hex.getHexString(encryptRSA.doFinal());

		} catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
			// Rethrowing, unlike the other methods, means encrypt never returns a partial
			// ciphertext.
			throw ex;
		}

		return ret;
	}

	/**
	 * This method decrypts the encrypted parameter which is in String hex-form.
	 * This method is specially made for decrypting AES encrypted strings.
	 * 
	 * @param string2decrypt
	 * @return The decrypted string
	 */
	public String decryptAES(String string2decrypt) {

		String ret = "";
		try {
			int bufferlength = 64;
			byte[] buffer = new byte[bufferlength];

			// The output buffer is sized once, before any input, for a 64-byte chunk.
			int length = decryptAES.getOutputSize(buffer.length);
			byte[] result = new byte[length];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			InputStream is = new ByteArrayInputStream(
					Hex.hexStringToByteArray(string2decrypt));

			int outputLen;

			while ((length = is.read(buffer)) != -1) {
				outputLen = decryptAES.update(buffer, 0, length, result, 0);
				if (outputLen > 0) {
					daos.write(result, 0, outputLen);
				}
			}
			// doFinal strips the PKCS7 padding and resets the cipher to the same key and IV for
			// the next message. Bad padding or a wrong key throws and is caught below.
			outputLen = decryptAES.doFinal(result, 0);
			if (outputLen > 0) {
				daos.write(result, 0, outputLen);
			}
			// Any failure returns "", so callers can't tell an error from an empty plaintext.
			ret = new String(baos.toByteArray(), "UTF-8");

		} catch (Exception ex) {
			Log.e(TAG, "decryptAES Exception" + ex.toString());
		}

		return ret;
	}

	/**
	 * This method decrypts a string encrypted with the RSA public key of the
	 * phone
	 * 
	 * @param string2decrypt
	 * @return The decrypted String
	 */
	public String decrypt(String string2decrypt) {
		String ret = "";
		try {
			// Only one RSA block is decrypted. Unlike encrypt, the input is not split, so the hex
			// must hold a single block for the phone key.
			byte[] bytes2decrypt = Hex.hexStringToByteArray(string2decrypt);

			// Decrypt the string
			decryptRSA.update(bytes2decrypt);

			byte[] decrypted = decryptRSA.doFinal();
			// With no stored keys, decryptRSA is null and the exception is caught, so "" is
			// returned.
			ret = new String(decrypted, "UTF-8");

		} catch (Exception ex) {
			Log.e(TAG, "decrypt Exception" + ex.toString());
		}
		return ret;
	}

	/**
	 * This method retrieves the AES Key currently used by the application
	 * 
	 * @return the AES key
	 */
	public String getAESKey() {
		byte[] key = keyAES.getEncoded();
		return Hex.getHexString(key);
	}

	/**
	 * This method retrieves the AES IV currently used by the application
	 * 
	 * @return the AES IV
	 */
	public String getAESKeyIV() {
		// This is the IV given at init, the same one decryptAES uses.
		byte[] iv = encryptAES.getIV();
		return Hex.getHexString(iv);
	}

	/**
	 * This method retrieves the modulus of the generated public RSA key that
	 * will be sent to the server.
	 * 
	 * 
	 * @return the String modulus of the public key
	 */
	public String getPublicKeyModulus() {
		// get a String representation of the modulus
		String ret = "";
		// Calling initRSA again picks up keys written by storeKeys after construction. With none
		// stored, pubKey is null and "" is returned.
		initRSA();
		try {
			// toByteArray adds a 0x00 sign byte when the top bit is set. A 128-byte modulus (256
			// hex in storeKeys) then gives 129 bytes, or 258 hex chars starting "00".
			ret = Hex.getHexString(pubKey.getModulus().toByteArray());
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e.toString());
		}

		return ret;
	}

	/**
	 * This method retrieves the exponent of the generated public RSA key that
	 * will be sent to the server
	 * 
	 * @return the String exponent of the public key
	 */
	public String getPublicKeyExponent() {
		String ret = "";
		// get a String representation of the exponent
		initRSA();
		try {
			// 65537 gives the bytes 01 00 01, which is "010001".
			ret = Hex.getHexString(pubKey.getPublicExponent().toByteArray());
		} catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}

		return ret;
	}

	/**
	 * This method creates a signature of the parameter string. The signature is
	 * created using the private RSA phone key
	 * 
	 * @param msg
	 *            The message to be signed
	 * @return The signature in a String format in hex
	 */
	public String sign(String msg) {
		byte[] signature = new byte[0];
		// Without stored keys, sigRSA is null, the exception is caught, and the hex of an empty
		// array is returned.
		initRSA();

		// Sign the message using the private key
		try {
			sigRSA.initSign(privKey);
			// This uses the platform default charset (UTF-8 on Android). postDataRSA passes hex
			// text, whose bytes are the same in any ASCII-based charset.
			sigRSA.update(msg.getBytes());
			signature = sigRSA.sign();
		} catch (Exception ex) {
			Log.e(TAG, "Exception " + ex.toString());
		}

		return Hex.getHexString(signature);
	}

	/**
	 * This method verifies a signature against a message using the public
	 * server key
	 * 
	 * @param msg
	 *            The message signed
	 * @param signature
	 *            The signature to be verified in hex
	 * @return true if the signature matches the message and vice-versa
	 */
	public boolean verifySignature(String msg, String signature) {
		boolean ret = false;
		try {
			// Verify the measge using the public server key
			sigRSA.initVerify(serverPublicKey);
			sigRSA.update(msg.getBytes("UTF8"));
			ret = sigRSA.verify(Hex.hexStringToByteArray(signature));

		} catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}
		return ret;
	}

	/**
	 * This method stores the RSA key in its hex-encrypted formats.
	 * Hex-encrypted means that each character in the String has a value from 0
	 * to F. Each byte (8 bits) is translated to two hex characters. The
	 * concatenated key string is expected to be 1152 hex characters long.
	 * 
	 * @param keyStr
	 *            the String of all keys concatenated together
	 * @param settings
	 *            the SharedPreference object to store the keys.
	 */
	public static void storeKeys(String keyStr, SharedPreferences settings) {
		// 1152 = 256 (MOD) + 256 (PRIV_EXP) + 5 × 128 (P, Q, P_EXP, Q_EXP, Q_INV). Any other
		// length stores nothing and leaves earlier keys in place.
		if (keyStr.length() != 1152) {
			Log.v(TAG, "TODO: Do Something here...");
		} else {
			SharedPreferences.Editor edit = settings.edit();

			// The offsets fix the order of the concatenated parts. 128-byte values take 256 hex
			// chars, and 64-byte CRT values take 128.
			edit.putString("MOD", keyStr.substring(0, 256));
			edit.putString("PRIV_EXP", keyStr.substring(256, 512));
			edit.putString("P", keyStr.substring(512, 640));
			edit.putString("Q", keyStr.substring(640, 768));
			edit.putString("P_EXP", keyStr.substring(768, 896));
			edit.putString("Q_EXP", keyStr.substring(896, 1024));
			edit.putString("Q_INV", keyStr.substring(1024));

			// commit writes synchronously, so a later initRSA call sees the new keys.
			edit.commit();
		}
	}
}
