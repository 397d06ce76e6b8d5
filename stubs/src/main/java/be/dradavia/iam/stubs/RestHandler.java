package be.dradavia.iam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of a plain REST service: /rest/&lt;collection&gt;/&lt;id&gt; takes POST (201), PUT (200),
 * GET (200, or 404 when unknown) and DELETE (200); GET /rest/&lt;collection&gt;/ipingyou answers 200.
 */
class RestHandler implements HttpHandler {

	private final Map<String, Map<String, Object>> objects = new HashMap<>();

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = path.substring(path.lastIndexOf('/') + 1);
		switch (exchange.getRequestMethod()) {
		case "POST":
			objects.put(path, StubServer.json(exchange));
			StubServer.send(exchange, 201, objects.get(path));
			break;
		case "PUT":
			objects.put(path, StubServer.json(exchange));
			StubServer.send(exchange, 200, objects.get(path));
			break;
		case "DELETE":
			objects.remove(path);
			StubServer.send(exchange, 200, null);
			break;
		default:
			if (id.equals("ipingyou")) {
				StubServer.send(exchange, 200, Map.of("pong", true));
			} else {
				StubServer.send(exchange, objects.containsKey(path) ? 200 : 404, objects.get(path));
			}
		}
	}
}
