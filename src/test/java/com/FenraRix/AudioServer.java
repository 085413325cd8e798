/*
 * Answers download requests from a local HTTP server. The handler counts each request and records
 * its Accept header before it routes, so a 404 is counted too. The midway hook runs on the handler
 * thread after the first half has been flushed, which lets a test act while a download is half
 * done.
 */
package com.FenraRix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for download tests: /song.mp3 answers SONG as audio/mpeg in two
 * halves (running midway between them), /page.mp3 an HTML page, anything else 404.
 */
final class AudioServer {
	static final byte[] SONG = new byte[100000];

	static {
		for (int i = 0; i < SONG.length; i++) {
			// The cast keeps the low eight bits, so the bytes repeat every 256: index 257 holds 1.
			SONG[i] = (byte) i;
		}
	}

	final AtomicInteger requests = new AtomicInteger();
	volatile String accept;
	volatile Runnable midway;
	private final HttpServer server;

	AudioServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : SONG;
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (!path.equals("/song.mp3") && !path.equals("/page.mp3")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// For SONG this writes bytes 0 to 49999 and the second write sends the other
				// 50000; the 13-byte page splits into 6 and 7.
				out.write(body, 0, body.length / 2);
				out.flush();
				if (midway != null) {
					midway.run();
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (IOException e) {
				// The client went away.
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}
}
