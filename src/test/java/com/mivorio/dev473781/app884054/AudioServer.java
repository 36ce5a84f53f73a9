package com.mivorio.dev473781.app884054;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server for the download tests: /song.mp3 is ten bytes of audio/mpeg, /page.html
 * is text/html, /slow.mp3 sends ten of its twenty bytes and the rest once released, /7.html is
 * statusPage as text/html; any other path answers 404.
 */
final class AudioServer {
	final CountDownLatch release = new CountDownLatch(1);
	volatile String statusPage = "";
	private final HttpServer server;

	AudioServer() throws IOException {
		// Port 0 lets the system pick a free port, so repeated servers do not collide; url() later
		// reports the real one.
		this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/** Serves on the given server, e.g. the one onMediaPort binds. */
	AudioServer(HttpServer server) {
		this.server = server;
		server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", "0123456789"));
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<p/>"));
		server.createContext("/7.html", exchange -> answer(exchange, "text/html; charset=utf-8", statusPage));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length of 20 covers both 10-byte writes, so the client has a complete
			// body only after the second write.
			exchange.sendResponseHeaders(200, 20);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[10]);
			// Flushing sends the first ten bytes now, so the client can start reading while the
			// handler waits.
			body.flush();
			try {
				// The wait gives up after ten seconds and the rest is written anyway, so a test
				// that never releases still ends.
				release.await(10, TimeUnit.SECONDS);
				body.write(new byte[10]);
			} catch (Exception ignored) {
			}
			exchange.close();
		});
		server.start();
	}

	/** Answers a /files/ path with the media stand-in's file of that name, as audio/ogg. */
	static void mediaFile(HttpExchange exchange) throws IOException {
		// Only the last segment of the request path is used, so /files/x/b.ogg and /files/b.ogg
		// both read stubs/media/b.ogg; a missing file throws before any header is sent.
		byte[] body = Files.readAllBytes(new File("stubs/media", new File(exchange.getRequestURI().getPath()).getName()).toPath());
		exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void answer(HttpExchange exchange, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		// The length is the UTF-8 byte count, not the string length; for an empty text it is 0,
		// which this API treats as a chunked body of unknown length that close() then ends empty.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * A server on 127.0.0.1:8765, where the track arrays look for the media stand-in. An earlier
	 * test's server may still hold the port, so binding is retried for ten seconds.
	 */
	static HttpServer onMediaPort() throws Exception {
		// tries counts from 0, so there are 51 attempts with 50 sleeps of 200 ms between them
		// before the BindException is rethrown.
		for (int tries = 0; ; tries++) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		// Releasing first lets a waiting /slow.mp3 handler finish; stop(0) then closes without
		// waiting for open exchanges.
		release.countDown();
		server.stop(0);
	}
}
