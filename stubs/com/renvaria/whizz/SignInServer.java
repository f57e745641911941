/*
 * Stand-in for the sign-in service at https://api.learning.example/login/renvaria/, which can't
 * be had: an HTTPS server on 127.0.0.1:443 that checks POSTed users against stubs/accounts.txt.
 * The JVM gets a hosts file that points the service's host here, and a trust store that holds
 * this server's self-signed certificate (see pom.xml).
 */
package com.renvaria.whizz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInServer {

	static final String PATH = "/login/renvaria/";

	private SignInServer() {
	}

	/**
	 * Starts the server beside this JVM, once: in a JVM of its own, since the JDK's TLS server
	 * can't start where Robolectric has put Conscrypt first. It ends when this JVM does.
	 */
	public static synchronized void start() throws IOException {
		if (System.getProperty("signin.started") != null) {
			return;
		}
		final Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Dsignin.keystore=" + System.getProperty("signin.keystore"),
				"-Dsignin.password=" + System.getProperty("signin.password"),
				"-Dsignin.accounts=" + System.getProperty("signin.accounts"),
				SignInServer.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		if (!"ready".equals(line)) {
			throw new IOException("The sign-in stand-in did not start");
		}
		System.setProperty("signin.started", "true");
	}

	/**
	 * Serves until standard input closes, i.e. until the JVM that started it ends.
	 */
	public static void main(final String[] args) throws IOException, GeneralSecurityException {
		final char[] password = System.getProperty("signin.password").toCharArray();
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("signin.keystore"))) {
			keyStore.load(in, password);
		}
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", SignInServer::handle);
		server.start();
		System.out.println("ready");
		while (System.in.read() != -1) {
			// Nothing comes; the end of input is the signal to stop.
		}
		System.exit(0);
	}

	private static void handle(final HttpExchange exchange) throws IOException {
		int status = 404;
		String body = "not found";
		if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals(PATH)) {
			final Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final String user = form.getOrDefault("user", "");
			final String password = form.getOrDefault("password", "");
			final String[] account = findAccount(user);
			if (user.isEmpty() || password.isEmpty() || account == null || !account[1].equals(password)) {
				status = 403;
				body = "incorrect login";
			} else if (account.length > 2) {
				status = Integer.parseInt(account[2]);
				body = "account answered " + status;
			} else {
				status = 200;
				body = "{\"user\":\"" + user + "\",\"token\":\"" + UUID.randomUUID() + "\"}";
			}
		}
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The account's fields (user, password and maybe a status), or null when there is none. */
	private static String[] findAccount(final String user) throws IOException {
		for (final String line : Files.readAllLines(Paths.get(System.getProperty("signin.accounts")))) {
			final String[] fields = line.trim().split("\\s+");
			if (!line.startsWith("#") && fields.length >= 2 && fields[0].equals(user)) {
				return fields;
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(final String text) {
		final Map<String, String> form = new HashMap<>();
		for (final String pair : text.split("&")) {
			final int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
