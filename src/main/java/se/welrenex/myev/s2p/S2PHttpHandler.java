/*
 * Sends form posts and plain GET requests to an authentication service, with payloads wrapped by
 * one CryptoHandler per instance. postDataRSA encrypts the data to the server key, signs the
 * ciphertext, and attaches the client modulus; it expects a reply of the form
 * "encrypted=<hex>&sign=<hex>", which it decrypts with the client key and accepts only if the
 * signature verifies against the server key. postDataAES appends the instance's AES key and IV to
 * the RSA-encrypted payload, and the reply after "encrypted=" is decrypted with AES. Failures are
 * returned as strings beginning with "#".
 */
package se.welrenex.myev.s2p;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class S2PHttpHandler {

	public final static String ROOT_URL = "http://authservice.example/mobile/";

	public final static String REGISTER_URL = ROOT_URL + "register.aspx";
	public final static String KEYS_URL = ROOT_URL + "keys.aspx";
	public final static String AUTHENTICATE_URL = ROOT_URL + "authorizations.aspx";

	private static final String TAG = "Sign2Pass";

	private CryptoHandler ch;

	/**
	 * Each handler makes its own CryptoHandler, so each handler has its own AES key and IV.
	 */
	public S2PHttpHandler(SharedPreferences settings) {
		this.ch = new CryptoHandler(settings);
	}

	public String postDataRSA(String data, String url) throws Exception {
		
		
		String encryptedData = ch.encrypt(data);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("encrypted", encryptedData));
		// The signature covers the hex ciphertext string, not the plaintext.
		nameValuePairs.add(new BasicNameValuePair("sign", ch.sign(encryptedData)));
		nameValuePairs.add(new BasicNameValuePair("keymod", ch.getPublicKeyModulus()));
		
		String answerData = postData(nameValuePairs, url);
		String result = "";
		// 10 is the length of "encrypted=" and 6 is the length of "&sign=";
		// "encrypted=AB12&sign=CD34" gives ciphertext "AB12" and signature "CD34". Without
		// "&sign=", signedIndex is -1 and substring throws, and the exception reaches the caller.
		if (answerData.indexOf("encrypted=") != -1) {
			int signedIndex = answerData.indexOf("&sign=");
			String decrypted = ch.decrypt(answerData.substring(10, signedIndex));
			if (ch.verifySignature(answerData.substring(10, signedIndex),answerData.substring(signedIndex+6)) ){
				
				// The decrypted text is only returned after the server's signature on the
				// ciphertext verifies.
				result = decrypted;
			}else{
				result = "#Error while verifying signature.";
			}
			
		} else {
			result = "#Error while parsing server answer.";
		}

		return result;
	}

	public String postDataAES(String data, String url) throws Exception {

		// Builds the plaintext "data;aesKeyHex;ivHex" so the server receives the key and IV it
		// should encrypt the reply with.
		StringBuffer sb = new StringBuffer(data);
		sb.append(";").append(ch.getAESKey());
		sb.append(";").append(ch.getAESKeyIV());
		String plainData = sb.toString();

		String encryptedData = ch.encrypt(plainData);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("encrypted", encryptedData));

		String answerData = postData(nameValuePairs, url);
		String result = "";
		if (answerData.indexOf("encrypted=") != -1) {
			result = ch.decryptAES(answerData.substring(10));
		} else {
			result = "#Error while parsing server answer.";
		}

		return result;
	}

	public String requestUrl(String url, String data){
		String res = "";

		try{
			// data is appended as the query string unchanged, so the caller must URL-encode it;
			// errors are logged and "" is returned.
			URL requestUrl = new URL(data!=null ? url + "?" + data : url);
			URLConnection conn = requestUrl.openConnection();
			InputStream is = conn.getInputStream(); 

			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current=0;

			while((current = bis.read()) != -1){
				baf.append((byte)current);
			}  
			bis.close();

			// Decodes with the platform default charset, while postData decodes its replies as
			// UTF-8.
			res = new String(baf.toByteArray());  

		}
		catch (MalformedURLException e) {  
			Log.e(TAG, "url request MalformedURLException: " + e.toString());  
		}  
		catch (IOException e) {  
			Log.e(TAG, "url request IOException: " + e.toString());  
		} 

		return res;

	}

	private String postData(List<NameValuePair> nameValuePairs, String url) {

		String result = "";
		// A new client is created for each call and shut down in finally, so no connections
		// outlive the request.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);		
			HttpEntity r_entity = response.getEntity();

			if (r_entity != null) {
				// Read to the end, also when the length is unknown (-1)
				byte[] bytes = EntityUtils.toByteArray(r_entity);
				result = new String(bytes, "UTF-8");	
			}
		}
		catch (Throwable ex) {
			// Any failure, including a null entity, leaves "", which both post methods report as a
			// parse error.
			Log.e(TAG, "Server request error: " + ex.toString());

		}
		finally{
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

}
