package be.dradavia.iam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in of a SCIM 2 service under /scim/v2: POST /&lt;Resources&gt; stores a resource (201),
 * keeping an id it is given; GET, PUT and DELETE /&lt;Resources&gt;/&lt;id&gt; answer 200, 200 and 204
 * (404 when unknown); GET /&lt;Resources&gt;?startIndex=&amp;count= (and &amp;attributes=id) lists
 * them as a JSON array; GET /ServiceProviderConfig describes the service.
 */
class ScimHandler implements HttpHandler {

	private final Map<String, Map<String, Map<String, Object>>> resources = new HashMap<>();

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/scim/v2/".length()).split("/");
		String method = exchange.getRequestMethod();
		if (path[0].equals("ServiceProviderConfig")) {
			StubServer.send(exchange, 200, Map.of("schemas", List.of("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig"),
					"patch", Map.of("supported", false), "filter", Map.of("supported", false)));
			return;
		}
		Map<String, Map<String, Object>> stored = resources.computeIfAbsent(path[0], type -> new LinkedHashMap<>());
		if (path.length == 1 && method.equals("POST")) {
			Map<String, Object> resource = StubServer.json(exchange);
			resource.putIfAbsent("id", UUID.randomUUID().toString());
			stored.put(resource.get("id").toString(), resource);
			StubServer.send(exchange, 201, resource);
		} else if (path.length == 1) {
			Map<String, String> parameters = StubServer.parameters(exchange.getRequestURI().getRawQuery());
			List<Map<String, Object>> all = new ArrayList<>(stored.values());
			int from = Math.min(all.size(), Math.max(1, Integer.parseInt(parameters.getOrDefault("startIndex", "1"))) - 1);
			int to = Math.min(all.size(), from + Integer.parseInt(parameters.getOrDefault("count", String.valueOf(all.size()))));
			List<Map<String, Object>> page = new ArrayList<>();
			for (Map<String, Object> resource : all.subList(from, to)) {
				// Any attributes value other than exactly id is ignored and the whole resource is
				// sent, whereas SCIM 2 returns only the named attributes.
				page.add("id".equals(parameters.get("attributes")) ? Map.of("id", resource.get("id")) : resource);
			}
			// SCIM 2 wraps a list in a ListResponse object with schemas, totalResults, startIndex,
			// itemsPerPage and Resources; this stub sends only the bare array of the page.
			StubServer.send(exchange, 200, page);
		} else if (!stored.containsKey(path[1])) {
			StubServer.send(exchange, 404, Map.of("status", "404"));
		} else if (method.equals("PUT")) {
			Map<String, Object> resource = StubServer.json(exchange);
			resource.put("id", path[1]);
			stored.put(path[1], resource);
			StubServer.send(exchange, 200, resource);
		} else if (method.equals("DELETE")) {
			stored.remove(path[1]);
			StubServer.send(exchange, 204, null);
		} else {
			StubServer.send(exchange, 200, stored.get(path[1]));
		}
	}
}
