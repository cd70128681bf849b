package se.welrenex.sign2pass.util;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * This class implements HttpHandler. At present the only method uses the server
 * public key constant, aes key and generated rsa key. An instance of this class
 * must be created by calling the non-default constructor in HttpHandler that can sign, encrypt and decrypt data to and from the server.
 * Important: This class is not thread safe!!!
 * 
 */
public class HttpHandler {
	/**
	 * The value for error messages
	 */
	private final static String ERROR_MSG = "#Error while encrypting";
	/**
	 * Constant representing the log tag
	 */
	private static final String TAG = "Sign2Pass";

	/**
	 * This is the root URL to the server for communication
	 */
	public final static String ROOT_URL = "http://service.example/mobile/";
	/**
	 * Every endpoint sits under ROOT_URL.
	 */
	public final static String AUTHENTICATE_URL = ROOT_URL + "authorizations.aspx";
	public final static String CHECK_VERIFIED_URL = ROOT_URL + "check_device_verified.aspx";
	public final static String KEYS_URL = ROOT_URL + "keys.aspx";
	public final static String REGISTER_URL = ROOT_URL + "register.aspx";
	
	/**
	 * The CryptoHandler to be used in data exchange
	 */
	private CryptoHandler ch;

	/**
	 * Constructor for the class. Reuses the SharedPreferences and initializes
	 * constants, AES keys and generated RSA keys.
	 * 
	 * @param settings
	 *            to store the application state.
	 */
	public HttpHandler(SharedPreferences settings) {
		// Each HttpHandler owns its own CryptoHandler, so each instance has its own AES key and
		// IV.
		ch = new CryptoHandler(settings);
	}

	/**
	 * This method posts the parameter String to the parameter URL. The String
	 * is encrypted using RSA. The answer is expected to be in the key-value
	 * format "encrypted=HexString". If no answer is found the method returns
	 * "#Error while encrypting"
	 **/
	public String postDataRSA(String data, String url) throws Exception {

		// ERROR_MSG is returned when the answer has no "encrypted=" or the signature does not
		// verify.
		String result = ERROR_MSG;
		// Encrypt and sign data
		String encryptedData = ch.encrypt(data);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("encrypted", encryptedData));
		// The signature covers the hex ciphertext, not the plaintext.
		String signature = ch.sign(encryptedData);
		nameValuePairs.add(new BasicNameValuePair("sign", signature));
		// The phone modulus goes with each call. It is empty when no phone keys are stored.
		String publicKeyMod = ch.getPublicKeyModulus();
		nameValuePairs.add(new BasicNameValuePair("keymod", publicKeyMod));

		String answerData = postData(nameValuePairs, url);

		// The answer is expected as "encrypted=<hex>&sign=<hex>". 10 and 6 are the lengths of
		// "encrypted=" and "&sign=". indexOf only checks presence, and a missing "&sign=" makes
		// substring throw out of this method.
		if (answerData.indexOf("encrypted=") != -1) {
			int signedIndex = answerData.indexOf("&sign=");
			// Decryption runs first, but its result is used only if the signature over the same
			// hex verifies.
			String decrypted = ch.decrypt(answerData.substring(10, signedIndex));
			if (ch.verifySignature(answerData.substring(10, signedIndex),
					answerData.substring(signedIndex + 6))) {
				result = decrypted;
			}
		}

		return result;
	}

	/**
	 * This method posts the parameter String to the parameter URL. The String
	 * is encrypted using RSA and carries the AES key and IV with which the
	 * server answer is encrypted.
	 * 
	 * @param data
	 *            The data to post to the server.
	 * @param url
	 *            The URL where the message is posted.
	 * @return The data from the server or ERROR_MSG if not successful
	 * @throws Exception
	 */
	public String postDataAES(String data, String url) throws Exception {
		String result = ERROR_MSG;
		// Add the keys to the string
		StringBuffer sb = new StringBuffer(data);
		// The plaintext becomes "data;<64 hex key>;<32 hex IV>" for a 32-byte key and a 16-byte
		// IV. encrypt splits it into blocks.
		sb.append(";").append(ch.getAESKey());
		sb.append(";").append(ch.getAESKeyIV());
		String plainData = sb.toString();
		
		// Encrypt; signing is not done for the key calls
		String encryptedData = ch.encrypt(plainData);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("encrypted", encryptedData));
		// No signature is sent, so this path works before any phone keys exist.
		String answerData = postData(nameValuePairs, url);

		// Signing is not done and hence not verified here
		if (answerData.indexOf("encrypted=") != -1) {
			// Decrypt
			result = ch.decryptAES(answerData.substring(10));
		}

		return result;
	}

	/**
	 * This method checks the verification status of the device with the given
	 * id.
	 * 
	 * @param deviceId
	 *            The deviceId to check
	 * @return The server answer, or an empty string if the request failed
	 */
	public String checkVerificationStatus(String deviceId) {

		String result = "";
		// A new client is made for each call and shut down in finally, whether the request
		// succeeded or not.
		HttpClient httpClient = new DefaultHttpClient();
		// deviceId is appended without URL encoding. A UUID string holds only hex digits and
		// hyphens.
		HttpGet httpGet = new HttpGet(CHECK_VERIFIED_URL + "?deviceId="
				+ deviceId);
		try {
			// Send the request
			HttpResponse response = httpClient.execute(httpGet);
			// Get the entity to read the answer from
			HttpEntity rEntity = response.getEntity();
			// If the entity is not null the server answered some stuff
			if (rEntity != null) {
				// Read to the end, also when the length is unknown (-1)
				byte[] bytes = EntityUtils.toByteArray(rEntity);
				result = new String(bytes, "UTF-8");
			}

		} catch (Throwable e) {
			// Any Throwable, network failures included, gives "". A body is returned as-is
			// whatever the HTTP status.
			Log.e(TAG, "Server request error: " + e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * This method posts the data in the parameter to the server using POST
	 * 
	 * @param nameValuePairs
	 *            the data to be posted
	 * @param url
	 *            the URL to post the data to
	 * @return the server answer, or an empty string if unsuccessful
	 */
	private String postData(List<NameValuePair> nameValuePairs, String url) {

		String result = "";
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(url);
		try {
			// Attach the form data
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();

			if (r_entity != null) {
				// Read to the end, also when the length is unknown (-1)
				byte[] bytes = EntityUtils.toByteArray(r_entity);
				result = new String(bytes, "UTF-8");
			}

		} catch (Throwable e) {
			// As in checkVerificationStatus, any Throwable yields "".
			Log.e(TAG, "Server request error: " + e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}
}
