package be.dradavia.iam.stubs;

import be.dradavia.util.Constants;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in, for tests and tries, of the servers the REST connectors talk to: the product's HAL API
 * under /api, a plain REST service under /rest, a SCIM 2 service under /scim/v2, Microsoft Graph
 * under /graph/v1.0 and an OAuth client-credentials token endpoint at /oauth/token. It keeps what
 * it is sent in memory. A request with an Authorization header must carry the Basic credentials it
 * was started with, or "Bearer " and a token it issued; SCIM and Graph requests must carry one.
 */
public class StubServer {

	private static final Logger logger = LogManager.getLogger(StubServer.class);

	static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {
	};

	private final HttpServer server;
	private final String basic;
	private final String identity;
	private final String credential;
	private final int tokenSeconds;
	private final Set<String> tokens = new HashSet<>();

	public StubServer(int port, String identity, String credential, int tokenSeconds) throws IOException {
		this.identity = identity;
		this.credential = credential;
		this.tokenSeconds = tokenSeconds;
		this.basic = "Basic " + Base64.getEncoder().encodeToString((identity + ":" + credential).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api", handler(false, new ApiHandler(this)));
		server.createContext("/rest", handler(false, new RestHandler()));
		server.createContext("/oauth/token", new TokenHandler(this));
		server.createContext("/scim/v2", handler(true, new ScimHandler()));
		// Basic credentials pass here too, whereas Microsoft Graph accepts only a bearer token.
		server.createContext("/graph/v1.0", handler(true, new GraphHandler(this)));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9190;
		StubServer stub = new StubServer(port, args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "secret", 3600);
		stub.start();
		logger.info("stand-in server listening on {}", stub.url(""));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public synchronized int getTokensIssued() {
		return tokens.size();
	}

	/**
	 * Answers 401 where the Authorization header is wrong, or missing where one is required.
	 */
	private HttpHandler handler(boolean required, HttpHandler handler) {
		return exchange -> {
			try {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization == null ? required : !authorized(authorization)) {
					// Every context gets the same flat error body. Microsoft Graph instead nests
					// code and message under error, and SCIM 2 sends an Error message with schemas
					// and status.
					send(exchange, 401, Map.of("error", "unauthorized"));
				} else {
					handler.handle(exchange);
				}
			} catch (Exception e) {
				logger.error("can not answer {}", exchange.getRequestURI(), e);
				send(exchange, 500, Map.of("error", String.valueOf(e.getMessage())));
			}
		};
	}

	private synchronized boolean authorized(String authorization) {
		if (authorization.startsWith("Basic ")) {
			return authorization.equals(basic);
		}
		// A token stays valid for the life of the server: expires_in is only reported, never
		// enforced, unlike an OAuth 2 authorization server, whose tokens stop working after that
		// time.
		return authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
	}

	boolean clientAccepted(String authorization, Map<String, String> form) {
		return basic.equals(authorization) || (identity.equals(form.get("client_id")) && credential.equals(form.get("client_secret")));
	}

	synchronized Map<String, Object> issueToken() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return Map.of("access_token", token, "token_type", "Bearer", "expires_in", tokenSeconds);
	}

	static String body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Map<String, Object> json(HttpExchange exchange) throws IOException {
		String body = body(exchange);
		return body.isBlank() ? new LinkedHashMap<>() : Constants.objectMapper.readValue(body, MAP);
	}

	/**
	 * The query parameters, decoded; also used for form bodies.
	 */
	static Map<String, String> parameters(String query) {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	static void send(HttpExchange exchange, int code, Object body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : Constants.objectMapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
