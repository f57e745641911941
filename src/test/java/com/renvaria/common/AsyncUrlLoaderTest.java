/*
 * Checks AsyncUrlLoader against an HttpServer from the JDK on the loopback address. The server's
 * handler records the method, User-Agent and body of each request in received. It then answers 200
 * for /ok and 418 for any other path, with the body "answer " plus the status. Each test builds a
 * POST through load, which runs the loader and pumps the main looper until the listener fires,
 * then checks the Result for success, an error status and an unknown host.
 */
package com.renvaria.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renvaria.ConnectionListener.FailureType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncUrlLoaderTest {

	private HttpServer server;
	/**
	 * Written by the server's thread during a request and read by the test after the listener has
	 * fired.
	 */
	private final Map<String, String> received = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received.put("method", exchange.getRequestMethod());
			received.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
			received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final int status = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 418;
			final byte[] body = ("answer " + status).getBytes(StandardCharsets.UTF_8);
			// The length is sent with the headers, so the client reads exactly these bytes.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private AsyncUrlLoader.Result load(final String url, final Map<String, String> body) throws Exception {
		// A one-element array lets the listener lambda hand its result out.
		final AsyncUrlLoader.Result[] finished = new AsyncUrlLoader.Result[1];
		final AsyncUrlLoader.Def def = new AsyncUrlLoader.Def();
		def.url = new URL(url);
		def.httpMethod = "POST";
		def.headers = Collections.singletonMap("User-Agent", "Whizz test");
		def.setBody(body);
		def.listener = (loader, result) -> finished[0] = result;
		new AsyncUrlLoader(def).execute();
		// Under Robolectric, onPostExecute runs only when the main looper is idled, so the loop
		// idles every 10 ms and gives up after about 10 seconds, returning null.
		for (int i = 0; i < 1000 && finished[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return finished[0];
	}

	private String url(final String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Test
	public void postsTheFormAndReadsTheAnswer() throws Exception {
		final Map<String, String> form = new LinkedHashMap<>();
		form.put("user", "ada lovelace");
		form.put("lc_device[os]", "android");
		final AsyncUrlLoader.Result result = load(url("/ok"), form);
		assertEquals("POST", received.get("method"));
		assertEquals("Whizz test", received.get("agent"));
		// The space becomes +, the brackets become %5B and %5D, and the LinkedHashMap keeps user
		// before the second field.
		assertEquals("user=ada+lovelace&lc_device%5Bos%5D=android", received.get("body"));
		assertEquals(200, result.httpStatusCode);
		assertEquals("answer 200", result.response);
		assertNull(result.failureType);
	}

	@Test
	public void errorStatusKeepsItsBody() throws Exception {
		// An empty form still goes out as a POST with an empty body.
		final AsyncUrlLoader.Result result = load(url("/teapot"), Collections.emptyMap());
		assertEquals(418, result.httpStatusCode);
		assertEquals("answer 418", result.response);
		assertEquals(FailureType.HTTP, result.failureType);
	}

	@Test
	public void unknownHostFailsWithoutAStatus() throws Exception {
		// The reserved .invalid name never resolves, so the failure comes before any status is
		// read.
		final AsyncUrlLoader.Result result = load("http://nowhere.invalid/", Collections.emptyMap());
		assertEquals(0, result.httpStatusCode);
		assertTrue(result.exception instanceof UnknownHostException);
		assertEquals(FailureType.CONNECTION, result.failureType);
	}
}
