package be.dradavia.iam.stubs;

import be.dradavia.iam.api.util.QueryOperator;
import be.dradavia.iam.api.util.SearchResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.PagedModel;

/**
 * Stand-in of the product's identity API, a HAL API in the style of Spring Data REST:
 * /api/&lt;collection&gt; takes POST to create and GET to list; /search and /count take a Query;
 * an entity's self href takes GET, PUT and DELETE; PUT &lt;self&gt;/&lt;association&gt; with a
 * text/uri-list body links the entity to the resource at that URI, served by GET on the same path.
 */
class ApiHandler implements HttpHandler {

	private final StubServer server;
	private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
	/**
	 * Self href to association name to the href of the linked resource.
	 */
	private final Map<String, Map<String, String>> associations = new HashMap<>();
	private long lastId = 0;

	ApiHandler(StubServer server) {
		this.server = server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
		String method = exchange.getRequestMethod();
		Map<String, Map<String, Object>> entities = collections.computeIfAbsent(path[0], name -> new LinkedHashMap<>());
		if (path.length == 1 && method.equals("POST")) {
			String id = String.valueOf(++lastId);
			Map<String, Object> entity = StubServer.json(exchange);
			entity.remove("_links");
			entities.put(id, entity);
			StubServer.send(exchange, 201, resource(path[0], id));
		} else if (path.length == 1) {
			page(exchange, path[0], new ArrayList<>(entities.keySet()));
		} else if (path[1].equals("search") || path[1].equals("count")) {
			Map<String, Object> query = StubServer.json(exchange);
			List<String> matches = new ArrayList<>();
			for (String id : entities.keySet()) {
				if (matches(path[0], id, query)) {
					matches.add(id);
				}
			}
			if (path[1].equals("count")) {
				StubServer.send(exchange, 200, matches.size());
			} else {
				page(exchange, path[0], matches);
			}
		} else if (!entities.containsKey(path[1])) {
			StubServer.send(exchange, 404, null);
		} else if (path.length == 3) {
			association(exchange, self(path[0], path[1]), path[2]);
		} else if (method.equals("PUT")) {
			Map<String, Object> entity = StubServer.json(exchange);
			entity.remove("_links");
			entities.put(path[1], entity);
			StubServer.send(exchange, 200, resource(path[0], path[1]));
		} else if (method.equals("DELETE")) {
			entities.remove(path[1]);
			associations.remove(self(path[0], path[1]));
			StubServer.send(exchange, 204, null);
		} else {
			StubServer.send(exchange, 200, resource(path[0], path[1]));
		}
	}

	private void association(HttpExchange exchange, String self, String name) throws IOException {
		Map<String, String> links = associations.computeIfAbsent(self, href -> new HashMap<>());
		if (exchange.getRequestMethod().equals("PUT")) {
			links.put(name, StubServer.body(exchange).trim().split("\\s+")[0]);
			StubServer.send(exchange, 204, null);
		} else if (links.containsKey(name) && entity(links.get(name)) != null) {
			String[] target = URI.create(links.get(name)).getPath().substring("/api/".length()).split("/");
			StubServer.send(exchange, 200, resource(target[0], target[1]));
		} else {
			StubServer.send(exchange, 404, null);
		}
	}

	private void page(HttpExchange exchange, String collection, List<String> ids) throws IOException {
		List<Object> resources = new ArrayList<>();
		for (String id : ids) {
			resources.add(resource(collection, id));
		}
		StubServer.send(exchange, 200, new SearchResult(collection, new PagedModel.PageMetadata(ids.size(), 0, ids.size()), resources,
				Link.of(server.url(exchange.getRequestURI().getPath()))));
	}

	private String self(String collection, String id) {
		return server.url("/api/" + collection + "/" + id);
	}

	private SearchResult resource(String collection, String id) {
		String self = self(collection, id);
		List<Link> links = new ArrayList<>(List.of(Link.of(self)));
		associations.getOrDefault(self, Map.of()).keySet().forEach(name -> links.add(Link.of(self + "/" + name, name)));
		return new SearchResult(collections.get(collection).get(id), links.toArray(new Link[0]));
	}

	/**
	 * The entity at an href of this API, or null.
	 */
	private Map<String, Object> entity(String href) {
		String[] path = URI.create(href).getPath().substring("/api/".length()).split("/");
		return path.length < 2 ? null : collections.getOrDefault(path[0], Map.of()).get(path[1]);
	}

	/**
	 * Each criterium compares a value with EQUALS; a dotted key such as identity.code is read
	 * through the association of that name. The query's operator joins them, AND by default.
	 */
	@SuppressWarnings("unchecked")
	private boolean matches(String collection, String id, Map<String, Object> query) {
		boolean or = QueryOperator.OR.name().equals(query.get("operator"));
		List<Map<String, Object>> criteria = (List<Map<String, Object>>) query.getOrDefault("criteria", List.of());
		for (Map<String, Object> criterium : criteria) {
			boolean match = String.valueOf(criterium.get("value")).equals(String.valueOf(value(self(collection, id), (String) criterium.get("key"))));
			if (match == or) {
				return or;
			}
		}
		return criteria.isEmpty() || !or;
	}

	private Object value(String href, String key) {
		Map<String, Object> entity = entity(href);
		int dot = key.indexOf('.');
		if (entity == null || dot < 0) {
			return entity == null ? null : entity.get(key);
		}
		String linked = associations.getOrDefault(href, Map.of()).get(key.substring(0, dot));
		return linked == null ? null : value(linked, key.substring(dot + 1));
	}
}
