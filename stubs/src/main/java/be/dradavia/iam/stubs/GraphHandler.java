package be.dradavia.iam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in of the users of Microsoft Graph under /graph/v1.0: POST /users (201), GET, PATCH (200
 * with the updated user) and DELETE (204) on /users/&lt;id or userPrincipalName&gt;, PUT
 * /users/&lt;id&gt;/manager/$ref; GET /users with $top, $select, $count and a $filter of "eq"
 * conditions joined by OR or AND, paged by an absolute @odata.nextLink; GET /users/delta gives the
 * changes since a delta link, starting from the latest state with $deltaToken=latest.
 */
class GraphHandler implements HttpHandler {

	private static final String USERS = "/graph/v1.0/users";

	private final StubServer server;
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	private final Map<String, String> managers = new HashMap<>();
	/**
	 * The id of the user changed at each step, oldest first; a step's number is its index plus one.
	 */
	private final List<String> changes = new ArrayList<>();

	GraphHandler(StubServer server) {
		this.server = server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> parameters = StubServer.parameters(exchange.getRequestURI().getRawQuery());
		String[] parts = path.substring(USERS.length()).split("/");
		Map<String, Object> user = parts.length > 1 ? find(parts[1]) : null;
		if (path.equals(USERS) && method.equals("POST")) {
			// Any body is stored and given an id here; Graph answers 400 when required user
			// properties such as passwordProfile are missing.
			user = StubServer.json(exchange);
			user.put("id", UUID.randomUUID().toString());
			users.put(user.get("id").toString(), user);
			changes.add(user.get("id").toString());
			StubServer.send(exchange, 201, user);
		} else if (path.equals(USERS)) {
			list(exchange, parameters);
		} else if (path.equals(USERS + "/delta")) {
			delta(exchange, parameters);
		} else if (user == null) {
			StubServer.send(exchange, 404, Map.of("error", Map.of("code", "Request_ResourceNotFound")));
		} else {
			String id = user.get("id").toString();
			if (parts.length > 2 && method.equals("PUT")) {
				String manager = (String) StubServer.json(exchange).get("@odata.id");
				managers.put(id, find(manager.substring(manager.lastIndexOf('/') + 1)).get("id").toString());
				StubServer.send(exchange, 204, null);
			} else if (method.equals("PATCH")) {
				// Graph answers a user PATCH with 204 and no body, not with 200 and the merged
				// user.
				user.putAll(StubServer.json(exchange));
				changes.add(id);
				StubServer.send(exchange, 200, user);
			} else if (method.equals("DELETE")) {
				users.remove(id);
				changes.add(id);
				StubServer.send(exchange, 204, null);
			} else {
				Map<String, Object> shown = select(user, parameters.get("$select"));
				if ("manager".equals(parameters.get("$expand")) && users.containsKey(managers.get(id))) {
					shown.put("manager", users.get(managers.get(id)));
				}
				StubServer.send(exchange, 200, shown);
			}
		}
	}

	private Map<String, Object> find(String key) {
		for (Map<String, Object> user : users.values()) {
			if (key.equals(user.get("id")) || key.equals(user.get("userPrincipalName"))) {
				return user;
			}
		}
		return null;
	}

	private static Map<String, Object> select(Map<String, Object> user, String select) {
		// Without $select every stored property comes back, while Graph returns only a default set
		// of user properties.
		Map<String, Object> shown = new LinkedHashMap<>(user);
		if (select != null) {
			shown.keySet().retainAll(Arrays.asList(select.split(",")));
		}
		return shown;
	}

	private void list(HttpExchange exchange, Map<String, String> parameters) throws IOException {
		List<Map<String, Object>> matches = new ArrayList<>();
		for (Map<String, Object> user : users.values()) {
			if (matches(user, parameters.get("$filter"))) {
				matches.add(select(user, parameters.get("$select")));
			}
		}
		// The skip token is a plain item offset here; Graph's skip tokens are opaque.
		int skip = Integer.parseInt(parameters.getOrDefault("$skiptoken", "0"));
		int top = Integer.parseInt(parameters.getOrDefault("$top", "100"));
		Map<String, Object> body = new LinkedHashMap<>();
		// Graph counts users only when the request carries the ConsistencyLevel: eventual header,
		// which this stub ignores.
		if ("true".equals(parameters.get("$count"))) {
			body.put("@odata.count", matches.size());
		}
		body.put("value", matches.subList(Math.min(skip, matches.size()), Math.min(skip + top, matches.size())));
		if (skip + top < matches.size()) {
			String query = exchange.getRequestURI().getRawQuery().replaceAll("&?\\$skiptoken=\\d+", "");
			body.put("@odata.nextLink", server.url(USERS + "?" + query + "&$skiptoken=" + (skip + top)));
		}
		StubServer.send(exchange, 200, body);
	}

	/**
	 * A filter such as (a eq true OR b eq 'Member'): "eq" conditions joined by OR or by AND.
	 */
	private static boolean matches(Map<String, Object> user, String filter) {
		if (filter == null) {
			return true;
		}
		String conditions = filter.trim().replaceAll("^\\((.*)\\)$", "$1");
		// A single OR makes the whole filter an OR here, whereas Graph gives AND precedence over
		// OR.
		boolean or = conditions.matches("(?i).*\\sor\\s.*");
		for (String condition : conditions.split("(?i)\\s+(or|and)\\s+")) {
			String[] words = condition.trim().split("\\s+eq\\s+", 2);
			boolean match = words[1].replaceAll("^'(.*)'$", "$1").equals(String.valueOf(user.get(words[0])));
			if (match == or) {
				return or;
			}
		}
		return !or;
	}

	private void delta(HttpExchange exchange, Map<String, String> parameters) throws IOException {
		int since = "latest".equals(parameters.get("$deltaToken")) ? changes.size() : Integer.parseInt(parameters.getOrDefault("$deltatoken", "0"));
		Set<String> changed = new LinkedHashSet<>(changes.subList(Math.min(since, changes.size()), changes.size()));
		List<Map<String, Object>> value = new ArrayList<>();
		for (String id : changed) {
			value.add(users.containsKey(id) ? new LinkedHashMap<>(users.get(id)) : Map.of("id", id, "@removed", Map.of("reason", "deleted")));
		}
		StubServer.send(exchange, 200, Map.of("value", value, "@odata.deltaLink", server.url(USERS + "/delta?$deltatoken=" + changes.size())));
	}
}
