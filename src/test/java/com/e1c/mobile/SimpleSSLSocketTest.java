/*
 * Tests SimpleSSLSocket against a TLS echo server on a free port, using the key pair in
 * server.p12, which setUp also makes the JVM's trust store. A daemon thread accepts connections
 * one after another. It echoes each one until the client closes, sets clientClosed, and stops when
 * tearDown closes the server socket. The tests cover a send and read round trip and reconnecting
 * the same object. They also cover a peer that answers the handshake with plain HTTP, and refusal
 * of a name outside the certificate or of a port with no listener.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleSSLSocketTest {
	SSLServerSocket server;
	/**
	 * Volatile because the echo thread writes it and the test thread polls it.
	 */
	volatile boolean clientClosed;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		System.setProperty("javax.net.ssl.trustStore", new File(getClass().getResource("/server.p12").toURI()).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(HttpTest.store("server.p12"), "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// every address of this machine, so that a name that the certificate doesn't hold reaches it too
		server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0);
		Thread echo = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] buf = new byte[256];
					for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
					clientClosed = true;
				} catch (Exception e) {
					// Accept on a closed server socket throws and ends the thread; a failure on a
					// single connection only moves on to the next accept.
					if (server.isClosed()) return;
				}
			}
		});
		echo.setDaemon(true);
		echo.start();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void connectsSendsReadsAndDisconnects() throws Exception {
		SimpleSSLSocket socket = new SimpleSSLSocket();
		assertTrue(socket.Connect("localhost", server.getLocalPort()));
		assertTrue(socket.isReadable());
		assertTrue(socket.isWritable());

		assertEquals(5, socket.SendBytes("hello".getBytes(), 5));
		byte[] read = new byte[16];
		assertEquals(5, socket.ReadBytes(read, 16));
		assertEquals("hello", new String(read, 0, 5));

		socket.Disconnect();
		assertFalse(socket.isReadable());
		assertFalse(socket.isWritable());
		// Waits up to about two seconds (100 × 20 ms) for the echo thread to see the client's end
		// of stream.
		for (int i = 0; i < 100 && !clientClosed; i++) Thread.sleep(20);
		assertTrue(clientClosed);

		// the same socket connects again at once
		assertTrue(socket.Connect("localhost", server.getLocalPort()));
		assertEquals(2, socket.SendBytes("hi".getBytes(), 2));
		assertEquals(2, socket.ReadBytes(read, 16));
		socket.Disconnect();
	}

	@Test
	public void aFailedHandshakeClosesItsConnection() throws Exception {
		try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread uncaught[] = new Thread[1];
			// Notes any thread that dies with an uncaught exception, so a failure on the
			// connecting thread fails the assertion below.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught[0] = t);
			SimpleSSLSocket socket = new SimpleSSLSocket();
			// Connect runs on its own thread because it blocks in the handshake while this thread
			// plays the server.
			new Thread(() -> socket.Connect("localhost", plain.getLocalPort())).start();
			try (Socket s = plain.accept()) {
				// a server that doesn't speak TLS
				s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				// Reads until the client shuts the connection, or fails after 5 s, so the test
				// goes on only once the failed handshake has closed it.
				while (in.read() != -1) {
				}
			}
			socket.Disconnect();
			assertNull(uncaught[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void refusesAnotherHostNameAndAClosedPort() throws Exception {
		assertFalse(new SimpleSSLSocket().Connect("127.0.0.2", server.getLocalPort()));

		int closedPort;
		// Binding and then closing gives a port that was just free and now has no listener.
		try (ServerSocket s = new ServerSocket()) {
			s.bind(new InetSocketAddress("127.0.0.1", 0));
			closedPort = s.getLocalPort();
		}
		SimpleSSLSocket socket = new SimpleSSLSocket();
		assertFalse(socket.Connect("localhost", closedPort));
		assertFalse(socket.isReadable());
	}
}
