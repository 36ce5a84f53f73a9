package com.mivorio.dev473781.app884054;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", "0123456789"));
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<p/>"));
		server.createContext("/7.html", exchange -> answer(exchange, "text/html; charset=utf-8", statusPage));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 20);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[10]);
			body.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
				body.write(new byte[10]);
			} catch (Exception ignored) {
			}
			exchange.close();
		});
		server.start();
	}

	/** A server on a fixed port, such as the one the app's track arrays name, once an earlier test has let it go. */
	static HttpServer onPort(int port) throws IOException, InterruptedException {
		for (int tries = 0; ; tries++) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private static void answer(HttpExchange exchange, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		release.countDown();
		server.stop(0);
	}
}
