/*
 * Runs HTTPConnectionImpl against a local com.sun HttpServer and checks, through NativeCore, the
 * status, body, headers and errors that reach native code. serve registers four routes and starts
 * the server on a free port; request gives each connection a new control number, and status looks
 * up its outcome. The cases cover GET, POST and PUT bodies, a redirect, a 404, a timeout, a
 * stopped server, a bad URL, and HTTPS that requires a client certificate.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	HttpServer server;
	/**
	 * Incremented for each request, so each request's calls can be told apart in the shared
	 * NativeCore log.
	 */
	long control;

	@Before
	public void setUp() {
		NativeCore.reset();
		Device.setUp();
	}

	@After
	public void tearDown() {
		// Stops without delay so the port is freed; a test that stops the server itself sets the
		// field to null first.
		if (server != null) server.stop(0);
	}

	static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes();
		// For the empty redirect body the length is 0, which HttpServer treats as chunked, so the
		// response still ends with an empty body.
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** /echo answers with the method, the X-Test header and the request body; /moved redirects there. */
	String serve(HttpServer s) {
		server = s;
		s.createContext("/echo", ex -> {
			ex.getResponseHeaders().add("X-Echo", "yes");
			// A missing X-Test header prints as null, and the expected strings depend on it, for
			// example "POST null " followed by the body.
			answer(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
					+ new String(ex.getRequestBody().readAllBytes()));
		});
		s.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", "/echo");
			answer(ex, 302, "");
		});
		s.createContext("/missing", ex -> answer(ex, 404, "no such page"));
		// Sleeps 1.5 s, longer than the 200 ms timeout set in failuresReachNativeAsErrors, so that
		// request has to fail.
		s.createContext("/slow", ex -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			answer(ex, 200, "late");
		});
		s.start();
		// Port 0 at creation lets the system pick a free port, which is read back here.
		return (s instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:") + s.getAddress().getPort();
	}

	String http() throws IOException {
		return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	HTTPConnectionImpl request(String url, String method) {
		// Pre-increment leaves control equal to the id of the newest request, which the asserts
		// then pass to status and body.
		return HTTPConnectionImpl.create(++control, url, method);
	}

	static String status(long control) {
		// A recorded status wins over an error, and the first call found for the id is used; null
		// means native heard nothing.
		for (NativeCore.Call c : NativeCore.calls("NativeResultStatus")) if (c.args[0].equals(control)) return "" + c.args[1];
		for (NativeCore.Call c : NativeCore.calls("NativeError")) if (c.args[0].equals(control)) return "error " + c.args[1];
		return null;
	}

	@Test
	public void requestsReachServerAndResultsReachNative() throws Exception {
		String base = http();
		HTTPConnectionImpl get = request(base + "/echo", "GET");
		get.addRequestHeader("X-Test", "v1");
		get.sendRequest(null, null, false);
		assertEquals("200", status(control));
		assertEquals("GET v1 ", NativeCore.body(control));
		List<NativeCore.Call> headers = NativeCore.calls("NativeAddResponseHeader");
		// HttpServer normalizes header names, so the header is checked with the spelling "X-echo".
		assertTrue(headers.toString(), headers.toString().contains("X-echo: yes"));

		// A body of 5000 bytes checks that a larger POST arrives whole.
		byte[] big = new byte[5000];
		java.util.Arrays.fill(big, (byte) 'b');
		HTTPConnectionImpl post = request(base + "/echo", "POST");
		post.setBody(big);
		post.sendRequest(null, null, false);
		assertEquals("POST null " + new String(big), NativeCore.body(control));

		File file = File.createTempFile("body", ".txt");
		Files.write(file.toPath(), "from file".getBytes());
		HTTPConnectionImpl put = request(base + "/echo", "PUT");
		put.setBodyFromFile(file.getPath());
		put.setTimeout(5000);
		put.sendRequest(null, null, false);
		assertEquals("PUT null from file", NativeCore.body(control));

		// The redirect is followed to /echo, so the status is 200 and the body comes from a plain
		// GET without the X-Test header.
		request(base + "/moved", "GET").sendRequest(null, null, false);
		assertEquals("200", status(control));
		assertEquals("GET null ", NativeCore.body(control));

		request(base + "/missing", "GET").sendRequest(null, null, false);
		assertEquals("404", status(control));
		assertEquals("no such page", NativeCore.body(control));
	}

	@Test
	public void failuresReachNativeAsErrors() throws Exception {
		String base = http();
		HTTPConnectionImpl slow = request(base + "/slow", "GET");
		slow.setTimeout(200);
		slow.sendRequest(null, null, false);
		assertTrue(status(control), status(control).startsWith("error "));

		// With the server stopped, the connection fails; the field is cleared so tearDown does not
		// stop the server again.
		server.stop(0);
		server = null;
		request(base + "/echo", "GET").sendRequest(null, null, false);
		assertTrue(status(control), status(control).startsWith("error "));

		// A malformed URL also reaches native as an error, and no body is recorded.
		request("no url", "GET").sendRequest(null, null, false);
		assertTrue(status(control), status(control).startsWith("error "));
		assertNull(NativeCore.body(control));
	}

	/**
	 * Loads a PKCS12 store from the test resources.
	 */
	static KeyStore store(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = HttpTest.class.getResourceAsStream("/" + name)) {
			ks.load(in, "secret".toCharArray());
		}
		return ks;
	}

	@Test
	public void httpsWithClientCertificate() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store("server.p12"), "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The server trusts the client store, and setNeedClientAuth makes it reject any handshake
		// without a client certificate.
		tmf.init(store("client.p12"));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters p = ssl.getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		String base = serve(https);
		// The JVM-wide trust store is pointed at the server's store so that the client accepts the
		// server's certificate.
		System.setProperty("javax.net.ssl.trustStore", new File(HttpTest.class.getResource("/server.p12").toURI()).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");

		request(base + "/echo", "GET").sendRequest(null, null, false);
		// Without a client certificate the handshake fails, and native receives an error.
		assertTrue(status(control), status(control).startsWith("error "));

		byte[] cert;
		try (InputStream in = new FileInputStream(new File(HttpTest.class.getResource("/client.p12").toURI()))) {
			cert = in.readAllBytes();
		}
		HTTPConnectionImpl get = request(base + "/echo", "GET");
		get.addRequestHeader("X-Test", "tls");
		// Passing the PKCS12 bytes and their password supplies the client certificate, so the same
		// request now succeeds.
		get.sendRequest(cert, "secret", true);
		assertEquals("200", status(control));
		assertEquals("GET tls ", NativeCore.body(control));
	}
}
