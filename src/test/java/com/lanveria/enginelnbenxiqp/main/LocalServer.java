package com.lanveria.enginelnbenxiqp.main;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A web server on 127.0.0.1 at a free port for each test: a GET gets the file put under its path (404 when none),
 * a POST is kept as an upload and answered {"got":bytes} (404 at /none).
 */
class LocalServer extends ExternalResource {

	/**
	 * Bodies served to GETs, keyed by path. Tests fill this before the request is made.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Each upload's body (ISO-8859-1) by its path. */
	final Map<String, String> uploads = new ConcurrentHashMap<String, String>();
	/** Answers send half their body, then the rest once this is open. */
	volatile CountDownLatch gate = new CountDownLatch(0);
	String base;
	private HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	@Override
	protected void before() throws IOException {
		// Port 0 lets the system pick a free port, so base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// The request body is read in full even for a GET, before any answer is sent.
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("POST".equals(ex.getRequestMethod()) && !"/none".equals(path)) {
				// ISO-8859-1 maps each byte to one char, so binary PNG bytes survive and the
				// string's length equals the byte count.
				uploads.put(path, new String(body, StandardCharsets.ISO_8859_1));
				body = ("{\"got\":" + body.length + "}").getBytes(StandardCharsets.UTF_8);
			} else {
				body = files.get(path);
			}
			// A length of -1 sends no body, which goes with the 404 for a missing file or /none.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				// The half-then-gate split lets a test hold a response mid-body. The gate starts
				// at count 0, so await returns at once, and the 10 s bound means a gate left shut
				// delays rather than hangs.
				ex.getResponseBody().write(body, 0, body.length / 2);
				ex.getResponseBody().flush();
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				ex.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
			}
			ex.close();
		});
		// The cached pool gives each request its own thread, so one held at the gate does not
		// block others.
		server.setExecutor(pool);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	protected void after() {
		server.stop(0);
		// shutdownNow interrupts handlers still waiting at the gate, and that interrupt ends them
		// as an IOException.
		pool.shutdownNow();
	}
}
