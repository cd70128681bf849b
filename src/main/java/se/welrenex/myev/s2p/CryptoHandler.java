/*
 * Holds the cryptographic state for the server exchange in three parts, built in this order by the
 * constructor. A built-in server RSA public key encrypts outgoing data and verifies server
 * signatures. A fresh AES key and IV are made for each instance and used to decrypt AES replies. A
 * client RSA key pair is rebuilt from hex strings in the preferences for RSA decryption and
 * signing. Failures during setup are only logged and leave the affected ciphers or keys null.
 * initRSA runs again before modulus, exponent and signing calls, so a key pair stored after
 * construction is picked up; once pubKey is set, later calls do nothing.
 */
package se.welrenex.myev.s2p;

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

import se.welrenex.sign2pass.util.Hex;

/**
 * 
 * Handles Crypto for Android Sign2Pass.
 *
 */
public class CryptoHandler {

	private SharedPreferences settings;

	private static final String TAG = "Sign2Pass";

	/**
	 * The key size in bits passed to the AES key generator.
	 */
	private static int AES_KEY_LENGTH = 256;
	/**
	 * A hex exponent used as the public exponent of both the server key and the client key.
	 */
	private static final String keyExponent = "010001";

	private static final String serverKeyModulus = "00b56aaac9d52f075140e8ceb660a84912127887acb9e65a227ec2b480dde18221c8c6c107d0c6d5ab92bea9fa604bae0f2bdeebd8cd1d6786d1926ded3a656ae32f5fe4b08ea8b4bc5beeaceb25a84c8b6ee8bf301312e10b4aa40c165482df7bf55f08e4059dc81448f6b89023c52af8e643321763c298cafb72d9e87556fae9"; 

	/**
	 * decryptRSA uses the client private key, encryptRSA uses the server public key, and the two
	 * AES ciphers share one key and one IV.
	 */
	private Cipher decryptRSA;
	private Cipher encryptRSA;
	private Cipher encryptAES;
	private Cipher decryptAES;

	private Key keyAES; 

	/**
	 * Created only when a client key pair is built, and shared between signing with the client key
	 * and verifying with the server key; until then it is null.
	 */
	Signature sigRSA;

	private RSAPublicKey pubKey;
	private RSAPrivateKey privKey;

	private RSAPublicKeySpec serverPublicKeySpec;
	private RSAPublicKey serverPublicKey;

	/**
	 * Class constructor.
	 *
	 * @param sharedPref preferences
	 */
	public CryptoHandler(SharedPreferences sharedPref) {
		this.settings = sharedPref;
		
		// The server key comes first because encrypt depends on it; the client RSA setup may find
		// no stored key and build nothing.
		initServerPublicKey();
		initAES();
		initRSA();
	}

	/**
	 * Initialize server public key.
	 */
	private void initServerPublicKey() {
		try {
			BigInteger mod = new BigInteger(serverKeyModulus, 16);
			BigInteger exp = new BigInteger(keyExponent, 16);
			serverPublicKeySpec = new RSAPublicKeySpec(mod, exp);

			// Needs the "BC" provider; if it is missing, the exception is only logged and
			// encryptRSA stays null, so encrypt later throws.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			serverPublicKey = (RSAPublicKey) keyFactory.generatePublic(serverPublicKeySpec);

			encryptRSA = Cipher.getInstance("RSA/NONE/OAEPPadding", "BC");
			encryptRSA.init(Cipher.ENCRYPT_MODE, serverPublicKey);
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}
	}

	/**
	 * Initialize AES key and cipher.
	 */
	private void initAES() {
		try {
			// The IV is 16 random bytes, the AES block size required by CBC.
			SecureRandom secureRandom = new SecureRandom(); 

			final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(AES_KEY_LENGTH);
			keyAES = keyGen.generateKey();

			byte [] iv = new byte[16];
			secureRandom.nextBytes(iv);    

			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

			encryptAES = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			decryptAES = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

			// Both ciphers get the same key and IV, so decryptAES can read replies the server
			// encrypts with the values sent through getAESKey and getAESKeyIV.
			encryptAES.init(Cipher.ENCRYPT_MODE, keyAES, paramSpec);
			decryptAES.init(Cipher.DECRYPT_MODE, keyAES, paramSpec); 

		}
		catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}
	}

	/**
	 * Initialize RSA keys and cipher.
	 */
	private void initRSA() {
		try {
			// An empty "MOD" means no client key pair is stored, so nothing is built and pubKey,
			// privKey and sigRSA stay null.
			String mod = settings.getString("MOD", "");

			if (pubKey == null  && !"".equals(mod)){
				decryptRSA = Cipher.getInstance("RSA/NONE/OAEPPadding", "BC");

				// The client key reuses the shared exponent constant rather than a stored one.
				String publExp = keyExponent;
				String privExp = settings.getString("PRIV_EXP", "");
				String strP = settings.getString("P", "");
				String strQ = settings.getString("Q", "");
				String strPExp = settings.getString("P_EXP", "");
				String strQExp = settings.getString("Q_EXP", "");
				String strQInv = settings.getString("Q_INV", "");

				BigInteger iMod = new BigInteger( mod , 16);
				BigInteger iPublExp = new BigInteger(publExp, 16);
				// If any CRT entry is missing, its "" input makes the BigInteger constructor
				// throw; the error is logged, pubKey stays null, and the next call tries again.
				BigInteger iPrivExp = new BigInteger(privExp, 16);
				BigInteger iP = new BigInteger(strP, 16);
				BigInteger iQ = new BigInteger(strQ, 16);
				BigInteger iPExp = new BigInteger(strPExp, 16);
				BigInteger iQExp = new BigInteger(strQExp, 16);
				BigInteger iQinv = new BigInteger(strQInv, 16);

				RSAPrivateCrtKeySpec privateKeySpec = 
						new RSAPrivateCrtKeySpec(iMod, iPublExp, iPrivExp, iP, iQ, iPExp, iQExp, iQinv);

				RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(iMod, iPublExp);

				KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
				pubKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
				privKey = (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);

				// decryptRSA is only usable after this call; before it, decrypt fails inside its
				// catch and returns "".
				decryptRSA.init(Cipher.DECRYPT_MODE, privKey);
				
				sigRSA = Signature.getInstance("SHA1WithRSA", "BC");
			}

		}
		catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
		}
	}

	/**
	 * Encrypt string using public key.
	 *
	 * @param string2encrypt
	 * @return String encrypted string
	 * @throws Exception
	 */
	public String encrypt(String string2encrypt) throws Exception {
		// Splits the input into chunks of at most 86 UTF-8 bytes and encrypts each chunk
		// separately, with partEnd choosing each cut index; the hex blocks are then joined. 86 is
		// the OAEP/SHA-1 plaintext limit for a 1024-bit RSA key (128 − 2·20 − 2). An empty input
		// still produces one encrypted block.
		String retVal = "";
		final int SHA1_OAEP_MAX_LENGHT = 86;
		while (string2encrypt.getBytes("UTF-8").length > SHA1_OAEP_MAX_LENGHT) {
			int end = se.welrenex.sign2pass.util.CryptoHandler.partEnd(string2encrypt, SHA1_OAEP_MAX_LENGHT);
			String temp = string2encrypt.substring(0, end);
			retVal += encryptPart(temp);
			string2encrypt = string2encrypt.substring(end);
		}
		retVal += encryptPart(string2encrypt);
		return retVal;
	}

	/**
	 * Encrypt part of a string using public key.
	 *
	 * @param string2encrypt
	 * @return String encrypted string
	 * @throws Exception if the part can't be encrypted
	 */
	private String  encryptPart(String string2encrypt) throws Exception {
		String ret = "";
		try {
			byte[] bytes2encrypt = string2encrypt.getBytes("UTF-8"); 
			// doFinal also resets the cipher, so the same encryptRSA is reused for the next chunk.
			encryptRSA.update(bytes2encrypt);

			byte[] encrypted = encryptRSA.doFinal();
			ret = Hex.getHexString(encrypted);
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception" + ex.toString());
			// Rethrown so the caller aborts instead of sending a partly encrypted payload.
			throw ex;
		}
		return ret;
	}

	/**
	 * Decrypt string using AES.
	 *
	 * @param string2decrypt
	 * @return String decrypted string
	 */
	public String decryptAES(String string2decrypt) {
		String ret = "";
		try {
			// Feeds the hex-decoded ciphertext through the cipher 64 bytes at a time; result is
			// sized from getOutputSize for one such chunk.
			final int bufferlength = 64;
			byte[] buffer = new byte[bufferlength];
			int length = decryptAES.getOutputSize(buffer.length);

			byte[] result = new byte[length];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);

			InputStream is = new ByteArrayInputStream(Hex.hexStringToByteArray(string2decrypt));
			int outputLen = 0;

			while ((length = is.read(buffer)) != -1) {
				// With CBC and padding, update can return fewer bytes than it was given, because
				// the last block is held back until doFinal.
				outputLen = decryptAES.update(buffer, 0, length, result, 0);
				if (outputLen > 0) {
					daos.write(result, 0, outputLen);
				}    
			} 
			// doFinal removes the PKCS7 padding and resets the cipher, so the same key and IV
			// decrypt the next reply.
			outputLen = decryptAES.doFinal(result, 0);
			if (outputLen > 0) {
				daos.write(result, 0, outputLen);
			}
			ret = new String(baos.toByteArray(), "UTF-8"); 
		}
		catch (Exception ex) {
			// On any failure the method returns "" rather than partial plaintext, because ret is
			// only set after doFinal succeeds.
			Log.e("MyCrypto", "decryptAES Exception" + ex.toString());
		}
		return ret;
	}

	/**
	 * Decrypt string using private key.
	 *
	 * @param string2decrypt
	 * @return String decrypted string
	 */
	public String decrypt(String string2decrypt) {
		String ret = "";
		try {
			// The input must be exactly one RSA block in hex; unlike encrypt, nothing is split
			// here.
			byte[] bytes2decrypt = Hex.hexStringToByteArray(string2decrypt);			
			decryptRSA.update(bytes2decrypt);
			byte[] decrypted = decryptRSA.doFinal();
			ret = new String(decrypted, "UTF-8");
		}
		catch (Exception ex) {
			Log.e(TAG, "decrypt Exception" + ex.toString());
		}
		return ret;
	}

	/**
	 * Get AES key.
	 *
	 * @return String hex 
	 */
	public String getAESKey() {
		byte[] key = keyAES.getEncoded();
		return Hex.getHexString(key);
	}

	/**
	 * Get AES key IV.
	 *
	 * @return String hex
	 */
	public String getAESKeyIV() {
		// This is the IV that decryptAES also uses.
		byte[] iv = encryptAES.getIV();	
		return Hex.getHexString(iv);
	}

	/**
	 * Get public key modulus.
	 *
	 * @return String hex 
	 */
	public String getPublicKeyModulus() {
		String ret = "";
		// Called first so a key pair stored after construction is loaded; if none exists, pubKey
		// is null and "" is returned.
		initRSA();
		try{
			// toByteArray adds a leading zero sign byte when the top bit is set, so a 1024-bit
			// modulus gives 129 bytes.
			ret = Hex.getHexString(pubKey.getModulus().toByteArray());
		}
		catch(Exception e){
			Log.e(TAG, "Exception " + e.toString());
		}
		return ret;
	}

	/**
	 * Get public key exponent.
	 *
	 * @return String hex 
	 */
	public String getPublicKeyExponent() {
		String ret = "";
		initRSA();
		try{
			ret = Hex.getHexString(pubKey.getPublicExponent().toByteArray());
		}
		catch(Exception ex){
			Log.e(TAG, "Exception" + ex.toString());
		}
		return ret;
	}

	/**
	 * Sign message.
	 * 
	 * @param msg message
	 * @return String signature
	 */
	public String sign(String msg){
		byte[] signature = {};
		initRSA();
		try{
			// Signs with the client private key; without a stored key the exception is logged and
			// the hex of an empty array is returned.
			sigRSA.initSign(privKey);
			sigRSA.update(msg.getBytes());
			signature = sigRSA.sign();
		}
		catch(Exception ex){
			Log.e(TAG, "Exception " + ex.toString());
		}
		return Hex.getHexString(signature);
	}
	
	/**
	 * Verify signature.
	 * 
	 * @param msg message to verify
	 * @param signature 
	 * @return boolean signature verify is successfull
	 */
	public boolean verifySignature(String msg, String signature){
		boolean ret = false;
		try{
			// Verifies against the built-in server key, and any exception, including a missing
			// sigRSA, yields false.
			sigRSA.initVerify(serverPublicKey);
			sigRSA.update(msg.getBytes("UTF8"));
			ret = sigRSA.verify(Hex.hexStringToByteArray(signature));
		}
		catch(Exception ex){
			Log.e(TAG, "Exception" + ex.toString());
		}
		return ret;
	}
}
