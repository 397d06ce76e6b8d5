/*
 * Tests the Graph connector against a StubServer started fresh before each test, so users created
 * in one test never show up in another. config() points both the API url and the OAuth token
 * endpoint at the stub, using the client credentials the stub was started with. token() and send()
 * talk to the stub directly to set up state the connector itself cannot write, such as a manager
 * reference. Refused configurations are checked through RestConnectorsTest.assertRefused.
 */
package be.dradavia.iam.provisioning.connectors;

import static be.dradavia.iam.provisioning.TargetSystems.attribute;
import static be.dradavia.iam.provisioning.TargetSystems.assertResult;
import static be.dradavia.iam.provisioning.connectors.RestConnectorsTest.assertRefused;
import static be.dradavia.iam.provisioning.TargetSystems.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dradavia.iam.provisioning.ProvisionTask;
import be.dradavia.iam.provisioning.TargetSystems;
import be.dradavia.iam.provisioning.connectors.util.DeltaEntry;
import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.stubs.StubServer;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.Constants;
import be.dradavia.util.State;
import be.dradavia.util.provisioning.TargetSystem;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * MicrosoftGraphConnector against the Graph stand-in of stubs/, a new one for each test.
 */
class MicrosoftGraphConnectorTest {

	/**
	 * Replaced for each test by startStub and stopped by stopStub.
	 */
	private StubServer stub;
	private final ProvisionTask task = new ProvisionTask();

	@BeforeEach
	void startStub() throws Exception {
		// Port 0 picks a free port; "admin" and "secret" must match the clientId and clientSecret
		// given in config().
		stub = new StubServer(0, "admin", "secret", 3600);
		stub.start();
	}

	@AfterEach
	void stopStub() {
		stub.stop();
	}

	/**
	 * A HashMap, so tests can remove or replace single settings.
	 */
	private Map<String, String> config() {
		return new HashMap<>(Map.of("url", stub.url("/graph/v1.0"), "clientId", "admin", "clientSecret", "secret", "authorization_url",
				stub.url("/oauth/token")));
	}

	/**
	 * userPrincipalName is the key; find is expected to fill manager.id with the id of the user
	 * set as manager.
	 */
	private static TargetSystem targetSystem(Map<String, String> config) {
		return TargetSystems.of(ConnectorType.MICROSOFT_GRAPH, config, attribute("userPrincipalName", AttributeType.STRING, true),
				attribute("displayName", AttributeType.STRING, false), attribute("userType", AttributeType.STRING, false),
				attribute("accountEnabled", AttributeType.BOOLEAN, false), attribute("manager.id", AttributeType.STRING, false));
	}

	/**
	 * passwordProfile is not a target attribute but is sent on create; find never returns it.
	 */
	private static Map<String, Object> user(String name, String userType) {
		return new HashMap<>(Map.of("userPrincipalName", name + "@example.org", "displayName", name, "userType", userType, "accountEnabled", true,
				"passwordProfile", Map.of("password", "Secret1")));
	}

	/**
	 * Posts a form-encoded client_credentials grant to the stub's token endpoint and returns
	 * access_token from the JSON reply.
	 */
	private String token() throws Exception {
		return (String) Constants.objectMapper.readValue(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stub.url("/oauth/token")))
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=admin&client_secret=secret")).build(),
				HttpResponse.BodyHandlers.ofString()).body(), Map.class).get("access_token");
	}

	/**
	 * Fetches a fresh token on every call, then adds it as a bearer header.
	 */
	private String send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.header("Authorization", "Bearer " + token()).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void provisionsAndFindsUsers() throws Exception {
		TargetSystem targetSystem = targetSystem(config());
		Connector connector = connector(targetSystem);
		// ping is expected to report false while the stub holds no users, and true once the two
		// creates below have run.
		assertFalse(connector.ping());
		assertResult(task.provision(State.PRESENT, user("boss", "Member"), null, targetSystem), Action.CREATE);
		assertResult(task.provision(State.PRESENT, user("jdoe", "Member"), null, targetSystem), Action.CREATE);
		assertTrue(connector.ping());

		// The stub assigns the id, so it is read back with a raw GET.
		String bossId = (String) Constants.objectMapper.readValue(send(HttpRequest.newBuilder(URI.create(stub.url("/graph/v1.0/users/boss@example.org")))),
				Map.class).get("id");
		// Sets jdoe's manager through a $ref PUT whose @odata.id points at the boss user, since no
		// writable attribute covers it.
		send(HttpRequest.newBuilder(URI.create(stub.url("/graph/v1.0/users/jdoe@example.org/manager/$ref")))
				.PUT(HttpRequest.BodyPublishers.ofString("{\"@odata.id\":\"" + stub.url("/graph/v1.0/users/" + bossId) + "\"}")));
		// The map holds exactly the target system's attributes, with manager.id resolved to boss's
		// id and no passwordProfile.
		Map<String, Object> found = connector.find("jdoe@example.org");
		assertEquals(Map.of("userPrincipalName", "jdoe@example.org", "displayName", "jdoe", "userType", "Member", "accountEnabled", true,
				"manager.id", bossId), found);
		// a second target system selects its own attributes
		TargetSystem withJobTitle = targetSystem(config());
		// Only this second system lists jobTitle, so only its connector writes it and reads it
		// back.
		withJobTitle.getTargetSystemAttributes().add(attribute("jobTitle", AttributeType.STRING, false));
		Map<String, Object> clerk = user("clerk", "Member");
		clerk.put("jobTitle", "Clerk");
		assertResult(task.provision(State.PRESENT, clerk, null, withJobTitle), Action.CREATE);
		assertEquals("Clerk", connector(withJobTitle).find("clerk@example.org").get("jobTitle"));

		Map<String, Object> changed = user("jdoe", "Member");
		changed.put("displayName", "John Doe");
		// Counts as an UPDATE because displayName differs from the stored value.
		assertResult(task.provision(State.PRESENT, changed, null, targetSystem), Action.UPDATE);
		assertEquals("John Doe", connector.find("jdoe@example.org").get("displayName"));
		// the update took userPrincipalName and passwordProfile out of the map it was given
		assertFalse(changed.containsKey("userPrincipalName"));
		assertResult(task.provision(State.ABSENT, user("jdoe", "Member"), null, targetSystem), Action.DELETE);
		assertNull(connector.find("jdoe@example.org"));

		// a fixed token is sent without asking the token endpoint
		Map<String, String> fixed = config();
		// An authorization_url with no handler there means the lookup can only succeed if the
		// token endpoint is never called.
		fixed.put("authorization_url", stub.url("/nowhere"));
		fixed.put("fixedToken", token());
		assertEquals("boss", connector(targetSystem(fixed)).find("boss@example.org").get("displayName"));
		// a refused token fails the lookups rather than reporting nobody
		fixed.put("fixedToken", "not-issued");
		Connector refused = connector(targetSystem(fixed));
		// A token the stub never issued must raise HttpClientErrorException from both find and
		// findIds rather than returning null or an empty list.
		assertThrows(HttpClientErrorException.class, () -> refused.find("boss@example.org"));
		assertThrows(HttpClientErrorException.class, () -> refused.findIds(null, 0, 2, null));
	}

	@Test
	void aServerThatNeverAnswersTimesOut() throws Exception {
		// The socket's backlog accepts the TCP connection, but nothing ever reads or answers, so
		// the request hangs until the connector's timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			Map<String, String> config = config();
			config.put("url", "http://localhost:" + silent.getLocalPort());
			// A fixed token skips the token endpoint, so the only call that reaches the silent
			// socket is the API request.
			config.put("fixedToken", "any");
			// With requestTimout at 500 the call must end in a ResourceAccessException well inside
			// the 10-second bound.
			config.put("requestTimout", "500");
			Connector connector = connector(targetSystem(config));
			// The preemptive assertion runs the call on another thread and aborts it at 10
			// seconds, so a hang fails the test instead of blocking it.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ResourceAccessException.class, () -> connector.find("x")));
		}
	}

	@Test
	void findIdsFollowsPagesUnderTheFilter() throws Exception {
		Connector connector = connector(targetSystem(config()));
		for (String name : List.of("a", "b", "c")) {
			connector.create(name, user(name, "Member"));
		}
		connector.create("guest", user("guest", "Guest"));
		// A page size of 2 with three Member users forces a second page; the guest user, whose
		// userType is Guest, is expected not to be listed.
		assertEquals(Set.of("a@example.org", "b@example.org", "c@example.org"), new HashSet<>(connector.findIds(null, 0, 2, null)));
	}

	@Test
	void findDeltaReturnsTheChangesSinceTheLastLink() throws Exception {
		Connector connector = connector(targetSystem(config()));
		connector.create("old", user("old", "Member"));
		connector.create("gone", user("gone", "Member"));
		// A null identifier starts a delta; with no earlier link there are no entries, only a link
		// for the next call.
		DeltaResult latest = connector.findDelta(null);
		assertEquals(List.of(), latest.getEntries());

		connector.create("new", user("new", "Member"));
		// A mutable map is passed because an update can remove keys from the map it is given.
		connector.update("old@example.org", new HashMap<>(Map.of("displayName", "Old One")));
		connector.delete("gone@example.org");
		// Created and changed users are both reported as UPDATE; the deleted one carries no
		// userPrincipalName, so it is keyed "removed".
		DeltaResult delta = connector.findDelta(latest.getDeltaIdentifier());
		Map<String, Action> actions = new HashMap<>();
		for (DeltaEntry entry : delta.getEntries()) {
			actions.put((String) entry.getObjectRepresentation().getOrDefault("userPrincipalName", "removed"), entry.getAction());
		}
		assertEquals(Map.of("new@example.org", Action.UPDATE, "old@example.org", Action.UPDATE, "removed", Action.DELETE), actions);
		// Following the newest link again reports nothing, since no change has happened since.
		assertEquals(List.of(), connector.findDelta(delta.getDeltaIdentifier()).getEntries());
	}

	@Test
	void checkConfigurationRefusals() throws Exception {
		// Each required setting is removed in turn, and the message must quote its name.
		for (String key : List.of("url", "clientId", "clientSecret", "authorization_url")) {
			Map<String, String> config = config();
			config.remove(key);
			assertRefused(targetSystem(config), "\"" + key + "\" should be present");
		}
		Map<String, String> config = config();
		// "graph" is not an absolute URL, so the url check refuses it.
		config.put("url", "graph");
		assertRefused(targetSystem(config), "is not a valid url");
	}
}
