/*
 * Runs a JDK HTTP server for tests. put registers a JSON text per exact path. Every request to
 * that path, whatever its method, gets the text back as application/hal+json, with $base replaced
 * by the server's own address. Unknown paths get 404 with no body.
 */
package be.dradavia.iam.frontend.wicket;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the HAL documents put in it, with "$base" in them replaced by its own address.
 */
public class HalServer {

	private final HttpServer server;
	private final Map<String, String> documents = new HashMap<>();

	public HalServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back. The server starts here,
		// so no start call is needed.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String document = documents.get(exchange.getRequestURI().getPath());
			byte[] body = document == null ? new byte[0] : document.replace("$base", url("")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/hal+json");
			exchange.sendResponseHeaders(document == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public HalServer put(String path, String document) {
		documents.put(path, document);
		return this;
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A collection of entities with a name each, under _embedded.
	 */
	public static String collection(String type, String... names) {
		StringBuilder entities = new StringBuilder();
		// collection("identity", "John", "Ann") gives two entities under _embedded.identity, with
		// self hrefs $base/identity/0 and $base/identity/1. Names go in unescaped, so they must
		// not hold quotes.
		for (int i = 0; i < names.length; i++) {
			entities.append(i > 0 ? "," : "").append("{\"name\":\"").append(names[i]).append("\",\"_links\":{\"self\":{\"href\":\"$base/")
					.append(type).append("/").append(i).append("\"}}}");
		}
		return "{\"_embedded\":{\"" + type + "\":[" + entities + "]},\"_links\":{\"self\":{\"href\":\"$base/" + type + "\"}}}";
	}
}
