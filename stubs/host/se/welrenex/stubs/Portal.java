/*
 * Stand-in for the EV portal (https://ev-portal.example), the app's backend, which can't be had
 * here. It serves the routes that Util calls from the users and cars in stubs/portal.json, over
 * https on 127.0.0.1:443: stubs/hosts resolves the name to this machine, and the keystore that the
 * test JVM trusts (javax.net.ssl.trustStore, stubs/portal.jks) holds its certificate.
 * A session is the api_user_id cookie that connecting an account or logging in sets. Its answers
 * come in chunks, with no Content-Length, as many servers send them.
 */
package se.welrenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal {

	private static final Pattern CAR_PATH = Pattern.compile("/cars/(-?\\d+)(/settings)?\\.android");
	private static final Pattern SESSION = Pattern.compile("api_user_id=(\\d+)");

	private static HttpsServer server;
	private static JSONArray users;
	private static JSONArray cars;

	/** Starts the portal once per JVM and loads its data anew from stubs/portal.json. */
	public static synchronized void start() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal.json")),
				StandardCharsets.UTF_8));
		users = data.getJSONArray("users");
		cars = data.getJSONArray("cars");
		if (server == null) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", Portal::handle);
			server.start();
		}
	}

	/** Stops serving, as a dead server; the next start serves again. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	public static synchronized JSONObject car(int id) throws JSONException {
		for (int i = 0; i < cars.length(); i++) {
			if (cars.getJSONObject(i).getInt("id") == id) {
				return cars.getJSONObject(i);
			}
		}
		return null;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			synchronized (Portal.class) {
				Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
				params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				body = route(exchange, exchange.getRequestURI().getPath(), params);
			}
		} catch (PortalError e) {
			status = e.status;
			body = e.getMessage();
		} catch (JSONException | NumberFormatException e) {
			status = 400;
			body = e.getMessage();
		}
		reply(exchange, status, body);
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String route(HttpExchange exchange, String path, Map<String, String> params)
			throws JSONException, PortalError {
		if (path.equals("/exists_user_with_device_id")) {
			return String.valueOf(userWith("device_ids", params.get("s2p_device_id")) != null);
		}
		if (path.equals("/fetch_zone_id")) {
			JSONObject user = params.containsKey("connect_code")
					? userWith("activation_codes", params.get("connect_code"))
					: userWith("device_ids", params.get("s2p_device_id"));
			if (user == null) {
				throw new PortalError(404, "Unknown device or activation code");
			}
			return user.getString("zone_id") + ";" + user.getString("user_code");
		}
		if (path.equals("/connect_account.android")) {
			JSONObject user = userWith("activation_codes", params.get("connect_code"));
			if (user == null) {
				throw new PortalError(404, "Unknown activation code");
			}
			user.getJSONArray("device_ids").put(params.get("s2p_device_id"));
			return startSession(exchange, user);
		}
		if (path.equals("/login.android")) {
			String sign2PassId = String.valueOf(params.get("sign2pass_id"));
			for (int i = 0; i < users.length(); i++) {
				// Only the Sign2Pass service could check the rest of the id.
				if (sign2PassId.startsWith(users.getJSONObject(i).getString("user_code"))) {
					return startSession(exchange, users.getJSONObject(i));
				}
			}
			throw new PortalError(401, "Unknown user code");
		}
		JSONObject user = sessionUser(exchange);
		if (path.equals("/me.android")) {
			JSONArray carIds = new JSONArray();
			JSONArray owned = user.getJSONArray("cars");
			for (int i = 0; i < owned.length(); i++) {
				carIds.put(new JSONArray().put(owned.getInt(i)).put(car(owned.getInt(i)).getString("identifier")));
			}
			return new JSONObject().put("car_ids", carIds).toString();
		}
		Matcher m = CAR_PATH.matcher(path);
		if (!m.matches()) {
			throw new PortalError(404, "No such page");
		}
		int carId = Integer.parseInt(m.group(1));
		if (!contains(user.getJSONArray("cars"), String.valueOf(carId))) {
			throw new PortalError(403, "Not your car");
		}
		JSONObject car = car(carId);
		if (m.group(2) == null) {
			return car.toString();
		}
		car.put("energy_price", Double.parseDouble(params.get("car[energy_price]")));
		car.put("currency", params.get("car[currency]"));
		return "OK";
	}

	private static String startSession(HttpExchange exchange, JSONObject user) throws JSONException {
		exchange.getResponseHeaders().add("Set-Cookie", "api_user_id=" + user.getInt("id") + "; path=/");
		return "OK";
	}

	private static JSONObject sessionUser(HttpExchange exchange) throws JSONException, PortalError {
		String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		Matcher m = SESSION.matcher(cookies);
		if (m.find()) {
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).getInt("id") == Integer.parseInt(m.group(1))) {
					return users.getJSONObject(i);
				}
			}
		}
		throw new PortalError(401, "Not signed in");
	}

	private static JSONObject userWith(String key, String value) throws JSONException {
		for (int i = 0; i < users.length(); i++) {
			if (contains(users.getJSONObject(i).getJSONArray(key), value)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	static Map<String, String> params(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static class PortalError extends Exception {
		final int status;

		PortalError(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
