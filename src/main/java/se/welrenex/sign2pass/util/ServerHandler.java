package se.welrenex.sign2pass.util;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.SecureRandom;
import java.util.UUID;

import se.welrenex.myev.R;

/**
 * Builds the ";"-separated messages for each server call and turns encryption failures into the
 * errorEncrypting string. It holds one HttpHandler, so it is not thread safe either.
 */
public class ServerHandler {
	
	/**
	 * Constant representing the log tag
	 */
	private static final String TAG = "Sign2Pass";
	
	/**
	 * The Resources object to fetch some translated strings to be returned as error
	 * handles
	 */
	private Resources res;
	
	/**
	 * This variable holds the device id of the phone
	 */
	private String deviceId;
	
	/**
	 * This variable holds the the tag for getting and setting the device id 
	 */
	private final static String DEVICE_ID_TAG = "uniqueDeviceId";
	
	/**
	 * This is the HttpHandler used to post http messages including CryptoHandler
	 * that encrypts and decrypts the messages
	 */
	private HttpHandler httpHandler;
	
	public ServerHandler(SharedPreferences settings, TelephonyManager telephonyMgr, Resources res) {
		this.res = res;
		
		// The id is made once and persisted. The same key and logic appear in getDeviceId, so both
		// always return the same id.
		deviceId = settings.getString(DEVICE_ID_TAG, null);
		
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(DEVICE_ID_TAG, deviceId);
			edit.commit();
		}
		// HttpHandler is created only after the id is stored.
		httpHandler = new HttpHandler(settings);
		Log.v(TAG, "Device ID= " + deviceId);
	}
	
	/**
	 * This method sends a device registration message to the registration server.
	 * @param pinText The pin code to associate this phone to
	 * @param phoneText The phone number to associate this phone to
	 * @param email The email to associate this phone to
	 * @return the server answer
	 */
	public String registerDevice(String pinText, String phoneText, String email) {
		
		String result;
		
		// Hash the pin and use the upper case hex form
		String pinHash = DigestWithMD5.digestMD5(pinText).toUpperCase();
		// Compile the data to post
		StringBuffer sb = new StringBuffer(128);
		// Fields are joined by ";" without escaping, so no field may contain ";".
		sb.append(deviceId).append(";");
		sb.append(pinHash).append(";");
		sb.append(phoneText).append(";");
		sb.append(email);
		String registerData = sb.toString();

		// Post it and listen for answer 
		try {
			result = httpHandler.postDataRSA(registerData, HttpHandler.REGISTER_URL);
		} catch (Exception e) {
			Log.e(TAG, " registerDevice Exception " + e.toString());
			result = res.getString(R.string.errorEncrypting);
		}
		return result;
	}
	
	/**
	 * This method retrieves a dynamic Sign2Pass ID for a QR code that has the location signed by the
	 * supplied Zone Id. Since the device registration does not necessarily need to be completed
	 * the "registered" flag is used to specify if the Sign2Pass device script will ask the server
	 * if this device is registered.
	 * @param pinText the pin code to sign this message with
	 * @param zoneIdText the zone id of the square with which this dynamic content should be signed.
	 * @param registered flag stating if a check should be made that this device is registered.
	 * @return the dynamic Sign2Pass id to be built into a QR code
	 */
	public String fetchSign2PassId(String pinText, String zoneIdText, boolean registered) {
		
		// Generate the 32 random bytes in a hexstring
		SecureRandom secRam = new SecureRandom();
		// 32 random bytes become 64 upper-case hex chars.
		byte[] randomBytes = new byte[32];
		secRam.nextBytes(randomBytes);
		String randomString = Hex.getHexString(randomBytes).toUpperCase();
		// This uses the same upper-case pin hash as registerDevice, hashed again with the random
		// string sent next to it, so each call sends a different value.
		String randomPinHash = DigestWithMD5.digestMD5(DigestWithMD5.digestMD5(pinText).toUpperCase() + randomString).toUpperCase();
		
		
		// Compile the data to post
		StringBuffer sb = new StringBuffer(128);
		sb.append(deviceId).append(";");
		sb.append(randomPinHash).append(";");
		sb.append(randomString).append(";");
		sb.append(zoneIdText).append(";");
		// The flag is sent as "true" or "false".
		sb.append(String.valueOf(registered));
		String data = sb.toString();
		String result;
		
		// Post it and listen for answer
		try {
			result = httpHandler.postDataRSA(data, HttpHandler.AUTHENTICATE_URL);
		} catch (Exception e) {
			Log.e(TAG, " fetchS2Pid Exception " + e.toString());
			result = res.getString(R.string.errorEncrypting);
		}
		return result;
	}
	
	/**
	 * This method retrieves the RSA Keys to use for communication between this phone
	 * and the server
	 * @return the keys to be built by the CryptoHandler
	 */
	public String fetchKeys() {
		// Compile the data to post
		StringBuffer sb = new StringBuffer();
		sb.append(Build.MODEL).append(";");
		sb.append(deviceId);
		String keyData = sb.toString();
		String result;
		
		// Post it and listen for answer
		try {
			// The AES path is used because it needs no phone RSA keys.
			result = httpHandler.postDataAES(keyData, HttpHandler.KEYS_URL);
		} catch (Exception e) {
			Log.e(TAG, " fetchKey Exception " + e.toString());
			result = res.getString(R.string.errorEncrypting);
		}
		return result;
	}
	
	/**
	 * The method checks if the device is registered and verified at the server
	 * @return the server answer
	 */
	public String checkVerificationStatus() {
		return httpHandler.checkVerificationStatus(deviceId);
	}
	

	/**
	 * This utility static method retrieves the device uuid
	 * @param settings The SharedPreferences
	 * @return the String representation of this UUID
	 */
	public static String getDeviceId(SharedPreferences settings) {
		// This repeats the constructor's logic so the id is available without building a
		// ServerHandler.
		String devId = settings.getString(DEVICE_ID_TAG, null);
		if (devId == null) {
			devId = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(DEVICE_ID_TAG, devId);
			edit.commit();
		}
		return devId;
	}
}
