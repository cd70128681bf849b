/*
 * Stand-in for the Sign2Pass sign-in service (http://service.example/mobile/), which can't be had
 * here; it serves on 127.0.0.1:80 through stubs/hosts. Its answers to keys.aspx, register.aspx and
 * authorizations.aspx would have to be encrypted and signed with the service's own private key,
 * which no stand-in has, so it answers those without "encrypted=" and the app takes its own error
 * path. check_device_verified.aspx answers YES for the devices in stubs/sign2pass-verified.txt or
 * verified by a test's own call, NO for others.
 */
package se.welrenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class Sign2Pass {

	private static HttpServer server;
	private static final Set<String> verified = new HashSet<String>();

	/** Starts the service once per JVM and loads its verified devices anew. */
	public static synchronized void start() throws IOException {
		verified.clear();
		verified.addAll(Files.readAllLines(Paths.get("stubs/sign2pass-verified.txt")));
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/mobile/", Sign2Pass::handle);
			server.start();
		}
	}

	public static synchronized void verify(String deviceId) {
		verified.add(deviceId);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String answer;
		if (exchange.getRequestURI().getPath().endsWith("/check_device_verified.aspx")) {
			String deviceId = Portal.params(exchange.getRequestURI().getRawQuery()).get("deviceId");
			synchronized (Sign2Pass.class) {
				answer = verified.contains(deviceId) ? "YES" : "NO";
			}
		} else {
			answer = "This stand-in holds no Sign2Pass service key";
		}
		Portal.reply(exchange, 200, answer);
	}
}
