/*
 * Static helpers for logging and for talking to the backend over HTTP, with cookies shared with
 * the WebView cookie store. Every request goes through requestUrl, which sends the stored cookies,
 * saves any Set-Cookie headers back and returns the body as a string; authenticateUser does the
 * same for the login post. syncCookies must have run once first, since the request paths call
 * CookieSyncManager.getInstance.
 */
package se.welrenex.myev.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Util {

	private static final String DOMAIN = "https://ev-portal.example";
	private static final String DOMAIN_NO_HTTP = "ev-portal.example";
	
	private static final String CONNECT_ACCOUNT_URL = DOMAIN + "/connect_account.android";
	private static final String URL_ME = DOMAIN + "/me.android";
	private static final String URL_CARS = DOMAIN + "/cars/";
	private static final String URL_EXIST_USER = DOMAIN + "/exists_user_with_device_id";
	private static final String FETCH_ZONE_ID_URL = DOMAIN + "/fetch_zone_id";
	public static final String MANUAL_BASEURL = Util.DOMAIN+"/android/";
	public static final String LOG_TAG = "MyEV";
	public static final String SHARED_PREF_TAG = "SPMyEV";
	/**
	 * Ten minutes in milliseconds: 1000 * 60 * 10 = 600,000.
	 */
	public static final int UPDATE_INTERVAL = 1000*60*10;
	private static final String URL_LOGIN = DOMAIN  + "/login.android";
	
	
	public static void log(String message) {
		Log.d(LOG_TAG,message);
	}
	
	public static void logE(String message, Exception e) {
		log(message);
		Log.e(Util.LOG_TAG,"StackTrace:",e);
	}
	
	public static void syncCookies(Context ctx){
		// createInstance has to precede every CookieSyncManager.getInstance call, which otherwise
		// throws IllegalStateException.
		CookieSyncManager.createInstance(ctx);
		CookieManager.getInstance().removeExpiredCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	public static boolean hasUserIDCookie(){
		String cookies = CookieManager.getInstance().getCookie(Util.DOMAIN_NO_HTTP);
		if(cookies != null) {
			// A plain substring test, so any cookie text containing the name counts.
			return cookies.contains("api_user_id");
		} else {
			return false;
		}
	}
	
	public static void authenticateUser(String s2pID) {

		DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(Util.URL_LOGIN);
		try {
			
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("sign2pass_id", s2pID));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        CookieManager cookieMgr = CookieManager.getInstance();
			// Each Set-Cookie header is stored under the host name so that later requests send it
			// back.
			for(Header header:response.getHeaders("Set-Cookie")){
	    	   	cookieMgr.setCookie(Util.DOMAIN_NO_HTTP,header.getValue());
			}

			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
			// Failures are only logged; the caller gets no result and cannot tell whether the
			// login worked.
			Log.d("AUTH",String.valueOf(e.getMessage()));
		} finally {
			// Make sure the connection is closed
			httpclient.getConnectionManager().shutdown();
		}
	}

	
	public static boolean existsUserWithDeviceID(String deviceId) {
		String ans = Util.requestUrl(Util.URL_EXIST_USER + "?s2p_device_id=" + deviceId, null);
		// Only a body of "true", in any case, counts; an error string from requestUrl gives false.
		return "true".equalsIgnoreCase(ans);
	}
	
	public static String fetchZoneIDwithDeviceID(String deviceID) {
		String data = "?s2p_device_id=" + deviceID;
		return Util.requestUrl(Util.FETCH_ZONE_ID_URL + data, null);
	}

	public static String fetchZoneIDwithActivationCode(String activationCode) {
		// Uri.encode percent-escapes characters such as spaces and ampersands, so the code stays
		// one query value.
		String data = "?connect_code=" + Uri.encode(activationCode);
		return Util.requestUrl(Util.FETCH_ZONE_ID_URL + data, null);

	}
	
	public static String connectAccount(String activationCode, String deviceId){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("connect_code", activationCode));
        nameValuePairs.add(new BasicNameValuePair("s2p_device_id", deviceId));
		return Util.requestUrl(Util.CONNECT_ACCOUNT_URL, nameValuePairs);
	}

	public static String getCars() {
		return Util.requestUrl(Util.URL_ME, null);
	}
	
	public static String getCarData(int carId) {
		// Builds, for example, the cars path followed by "42.android" for car 42.
		return Util.requestUrl(Util.URL_CARS + String.valueOf(carId) + ".android", null);
	}

	
	public static String saveCarSettings(int carId, String energyPrice, String currency) {
		String settingsUrl = Util.URL_CARS + String.valueOf(carId) + "/settings.android";
		Util.log("settings url: " + settingsUrl);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // UrlEncodedFormEntity percent-escapes the brackets in these keys.
        nameValuePairs.add(new BasicNameValuePair("car[energy_price]", energyPrice));
        nameValuePairs.add(new BasicNameValuePair("car[currency]", currency));
		return Util.requestUrl(settingsUrl, nameValuePairs);
	}

	private static String requestUrl(String url, List<NameValuePair> nameValuePairs) {
		String endResult= "";
		HttpParams params = new BasicHttpParams();

		DefaultHttpClient client = new DefaultHttpClient(params);
		
		HttpUriRequest req;
		// A non-null pair list makes the request a form POST, and null makes it a GET. If encoding
		// fails, the POST goes out with no body.
		if(nameValuePairs != null) {
			req = new HttpPost(url);
			try {
				((HttpPost) req).setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				Log.d("HTTP",String.valueOf(e.getMessage()));
			}
		} else {
			req =  new HttpGet(url);
		}

		// Sends whatever cookies the store holds for the host, including those saved from earlier
		// responses.
		req.setHeader("cookie", CookieManager.getInstance().getCookie(Util.DOMAIN_NO_HTTP));
		
		try {
			HttpResponse response = client.execute(req);
		    CookieManager cookieMgr = CookieManager.getInstance();
			for(Header header:response.getHeaders("Set-Cookie")){
	    	   	cookieMgr.setCookie(Util.DOMAIN_NO_HTTP,header.getValue());
			}

			CookieSyncManager.getInstance().sync();
		    BasicResponseHandler myHandler = new BasicResponseHandler();
	        // BasicResponseHandler throws for status codes of 300 and above, so those also end in
	        // the catch.
	        endResult = myHandler.handleResponse(response);
	      }catch(Exception e) {
	    	  Log.d("HTTP",String.valueOf(e.getMessage()));
	    	  // Errors never escape: the caller receives text starting with "#Server side error: "
	    	  // instead, so callers must check the body rather than catch an exception.
	    	  endResult = "#Server side error: " + e.getMessage();
		}  finally {
			// Make sure the connection is closed
			client.getConnectionManager().shutdown();
		}
		return endResult;
	}
}
