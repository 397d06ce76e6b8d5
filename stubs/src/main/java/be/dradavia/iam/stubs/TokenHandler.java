package be.dradavia.iam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in of an OAuth 2 token endpoint: POST with grant_type=client_credentials and the client's
 * credentials, as HTTP Basic or as client_id and client_secret form fields, gives a new access
 * token that the other stand-ins accept.
 */
class TokenHandler implements HttpHandler {

	private final StubServer server;

	TokenHandler(StubServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = StubServer.parameters(StubServer.body(exchange));
		if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))) {
			StubServer.send(exchange, 400, Map.of("error", "unsupported_grant_type"));
		} else if (!server.clientAccepted(exchange.getRequestHeaders().getFirst("Authorization"), form)) {
			StubServer.send(exchange, 401, Map.of("error", "invalid_client"));
		} else {
			StubServer.send(exchange, 200, server.issueToken());
		}
	}
}
