package be.dradavia.iam.provisioning.connectors;

import static be.dradavia.iam.provisioning.TargetSystems.attribute;
import static be.dradavia.iam.provisioning.TargetSystems.assertResult;
import static be.dradavia.iam.provisioning.TargetSystems.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dradavia.iam.provisioning.ProvisionTask;
import be.dradavia.iam.provisioning.TargetSystems;
import be.dradavia.iam.provisioning.connectors.util.HttpClient;
import be.dradavia.iam.stubs.StubServer;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.State;
import be.dradavia.util.http.HttpAuthenticationType;
import be.dradavia.util.http.HttpMethod;
import be.dradavia.util.provisioning.TargetSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ScimConnector and HttpClient's OAUTH against the stand-in server of stubs/, whose tokens last
 * one second.
 */
class ScimConnectorTest {

	/**
	 * The core User schema URN; find must return it in the schemas list of a created user.
	 */
	private static final String USER_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";
	private static StubServer stub;
	private final ProvisionTask task = new ProvisionTask();

	@BeforeAll
	static void startStub() throws Exception {
		// admin and secret here must match the identity and credential that config() passes to the
		// connector.
		stub = new StubServer(0, "admin", "secret", 1);
		stub.start();
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	private static Map<String, String> config(String authenticationType) {
		Map<String, String> config = new HashMap<>(Map.of("endpoint", stub.url("").substring("http://".length()), "authentication-type",
				authenticationType, "identity", "admin", "credential", "secret"));
		// Only OAUTH needs tokenUrl, and it keeps its scheme, unlike the endpoint.
		if (authenticationType.equals("OAUTH")) {
			config.put("tokenUrl", stub.url("/oauth/token"));
		}
		return config;
	}

	private static TargetSystem targetSystem(Map<String, String> config) {
		return TargetSystems.of(ConnectorType.SCIM, config, attribute("id", AttributeType.STRING, true), attribute("userName", AttributeType.STRING, false),
				attribute("displayName", AttributeType.STRING, false));
	}

	@Test
	void provisionsUsersWithBasicAndWithOauth() throws Exception {
		// The same cycle runs once per authentication type, and each round uses its own id.
		for (String authenticationType : List.of("BASIC", "OAUTH")) {
			Map<String, String> config = config(authenticationType);
			config.put("scim-schema", USER_SCHEMA);
			TargetSystem targetSystem = targetSystem(config);
			Connector connector = connector(targetSystem);
			String id = "jdoe-" + authenticationType;
			Map<String, Object> user = new HashMap<>(Map.of("id", id, "userName", "jdoe", "displayName", "John"));
			assertResult(task.provision(State.PRESENT, user, null, targetSystem), Action.CREATE);
			// The connector must add the configured schema to the resources it sends.
			assertEquals(List.of(USER_SCHEMA), connector.find(id).get("schemas"));
			user.put("displayName", "Johnny");
			assertResult(task.provision(State.PRESENT, user, null, targetSystem), Action.UPDATE);
			assertEquals("Johnny", connector.find(id).get("displayName"));
			assertResult(task.provision(State.ABSENT, user, null, targetSystem), Action.DELETE);
			// After DELETE the user is gone, and find reports that as null rather than throwing.
			assertNull(connector.find(id));
			assertTrue(connector.ping());
		}
	}

	@Test
	void thePathFollowsTheSchemaAndListsArePaged() throws Exception {
		Map<String, String> groups = config("BASIC");
		groups.put("scim-schema", "urn:ietf:params:scim:schemas:core:2.0:Group");
		Connector groupConnector = connector(targetSystem(groups));
		for (String id : List.of("g1", "g2", "g3")) {
			groupConnector.create(id, Map.of("id", id, "displayName", id));
		}
		// A connector without scim-schema does not find the group g1, which shows that the schema
		// decides the collection path.
		assertNull(connector(targetSystem(config("BASIC"))).find("g1"));
		assertEquals("g1", groupConnector.find("g1").get("displayName"));
		// As the results show, the second and third arguments act as a 1-based start and a page
		// size: start 2 with size 2 over g1, g2 and g3 gives g2 and g3.
		assertEquals(List.of("g2", "g3"), groupConnector.findIds(null, 2, 2, null));
		// Start 3 with size 2 leaves only g3.
		assertEquals(1, groupConnector.find(null, 3, 2, null).size());
		// Start 1 with size 1 gives g1 alone.
		assertEquals("g1", groupConnector.find(null, 1, 1, null).get(0).get("displayName"));
	}

	@Test
	void oauthTokenIsReusedWhileValidAndFetchedAgainAfterwards() throws Exception {
		HttpClient client = new HttpClient(stub.url("").substring("http://".length()), false, HttpAuthenticationType.OAUTH, "admin", "secret",
				stub.url("/oauth/token"));
		// Takes a baseline, because earlier tests in this class may already have fetched tokens.
		int issued = stub.getTokensIssued();
		assertTrue(client.request(stub.url("/scim/v2/ServiceProviderConfig"), HttpMethod.GET).isSucces());
		assertTrue(client.request(stub.url("/scim/v2/ServiceProviderConfig"), HttpMethod.GET).isSucces());
		// Two requests within one token's lifetime cost only one token.
		assertEquals(issued + 1, stub.getTokensIssued());
		// Sleeping 1.1 seconds outlasts the one-second token, so the next request must fetch a new
		// one.
		Thread.sleep(1100);
		assertTrue(client.request(stub.url("/scim/v2/ServiceProviderConfig"), HttpMethod.GET).isSucces());
		assertEquals(issued + 2, stub.getTokensIssued());

		HttpClient refused = new HttpClient(stub.url("").substring("http://".length()), false, HttpAuthenticationType.OAUTH, "admin", "wrong",
				stub.url("/oauth/token"));
		// With a wrong credential the token request fails, and the call reports no success instead
		// of throwing.
		assertFalse(refused.request(stub.url("/scim/v2/ServiceProviderConfig"), HttpMethod.GET).isSucces());
	}

	@Test
	void checkConfigurationRefusals() throws Exception {
		Map<String, String> config = config("BASIC");
		config.put("endpoint", "");
		RestConnectorsTest.assertRefused(targetSystem(config), "endpoint is empty");
		for (String key : List.of("identity", "credential")) {
			config = config("BASIC");
			config.remove(key);
			// A missing identity and a missing credential both give the same message.
			RestConnectorsTest.assertRefused(targetSystem(config), "credential or identity is empty");
		}
		config = config("OAUTH");
		// OAUTH without tokenUrl is refused; BASIC never needs it.
		config.remove("tokenUrl");
		RestConnectorsTest.assertRefused(targetSystem(config), "tokenUrl is empty");
	}
}
