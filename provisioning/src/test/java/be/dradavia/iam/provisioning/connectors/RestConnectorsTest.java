/*
 * Tests the generic REST connector and the identity, entitlement-assignment and
 * organisation-assignment connectors against one StubServer shared by the whole class, using basic
 * authentication. The stub is not reset between tests, so each test uses its own collection path
 * or its own ids. provisionLifeCycle takes one object through create, update, an unchanged update
 * and delete via ProvisionTask, checking each step with a fresh connector. The
 * organisation-assignment test seeds its identity and organisation with raw HTTP posts before
 * checking the links and the dated-entry rules; the error test covers 401 responses and refused
 * configurations.
 */
package be.dradavia.iam.provisioning.connectors;

import static be.dradavia.iam.provisioning.TargetSystems.attribute;
import static be.dradavia.iam.provisioning.TargetSystems.connector;
import static be.dradavia.iam.provisioning.TargetSystems.assertResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dradavia.iam.provisioning.ProvisionResult;
import be.dradavia.iam.provisioning.ProvisionStatus;
import be.dradavia.iam.provisioning.ProvisionTask;
import be.dradavia.iam.provisioning.TargetSystems;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.iam.stubs.StubServer;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.State;
import be.dradavia.util.provisioning.TargetSystem;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RestConnector and the three Dradavia connectors against the stand-in server of stubs/.
 */
class RestConnectorsTest {

	private static StubServer stub;
	private final ProvisionTask task = new ProvisionTask();

	@BeforeAll
	static void startStub() throws Exception {
		stub = new StubServer(0, "admin", "secret", 3600);
		stub.start();
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	/**
	 * Package-private and mutable; path is appended to the stub's base URL, and the credentials
	 * match the ones the stub was started with.
	 */
	static Map<String, String> config(String path) {
		return new HashMap<>(Map.of("url", stub.url(path), "authentication-type", "BASIC", "identity", "admin", "credential", "secret"));
	}

	/**
	 * The first attribute is the primary key; every extra name is added as a plain string
	 * attribute.
	 */
	private static TargetSystem targetSystem(ConnectorType type, Map<String, String> config, String primaryKey, String... attributes) {
		TargetSystem targetSystem = TargetSystems.of(type, config, attribute(primaryKey, AttributeType.STRING, true));
		for (String name : attributes) {
			targetSystem.getTargetSystemAttributes().add(attribute(name, AttributeType.STRING, false));
		}
		return targetSystem;
	}

	/**
	 * Provisions one object through its life: create, update, an identical update, delete.
	 */
	private void provisionLifeCycle(TargetSystem targetSystem, String key, String id) throws Exception {
		// Mutable so that name can be changed between the provisioning rounds.
		Map<String, Object> object = new HashMap<>(Map.of(key, id, "name", "John"));
		assertResult(task.provision(State.PRESENT, object, null, targetSystem), Action.CREATE);
		assertEquals("John", connector(targetSystem).find(id).get("name"));
		object.put("name", "Johnny");
		assertResult(task.provision(State.PRESENT, object, null, targetSystem), Action.UPDATE);
		assertEquals("Johnny", connector(targetSystem).find(id).get("name"));
		// Sending the same data again yields DO_NOTHING, because it already matches what the
		// target holds.
		assertResult(task.provision(State.PRESENT, object, null, targetSystem), Action.DO_NOTHING);
		assertResult(task.provision(State.ABSENT, object, null, targetSystem), Action.DELETE);
		assertNull(connector(targetSystem).find(id));
		// ping must still succeed once the collection is empty again.
		assertTrue(connector(targetSystem).ping());
	}

	@Test
	void restConnectorProvisionsUnderItsUrl() throws Exception {
		provisionLifeCycle(targetSystem(ConnectorType.REST, config("/rest/users"), "id", "name"), "id", "jdoe");
	}

	@Test
	void identityConnectorProvisionsAndSearches() throws Exception {
		TargetSystem targetSystem = targetSystem(ConnectorType.DRADAVIA_IDENTITY, config("/api/identity"), "code", "name");
		provisionLifeCycle(targetSystem, "code", "jdoe");
		connector(targetSystem).create("asmith", Map.of("code", "asmith", "name", "Ann"));
		// jdoe was deleted by the life cycle, so the name search finds asmith alone.
		List<Map<String, Object>> found = connector(targetSystem).find(new SearchCriteria(new SearchCriterium("name", "Ann")), 0, 0, null);
		assertEquals("asmith", found.get(0).get("code"));
		assertEquals(1, found.size());
		// the API answers a delete with 204
		assertTrue(connector(targetSystem).delete("asmith"));
	}

	@Test
	void entitlementAssignmentConnectorUsesItsOwnCollection() throws Exception {
		// Uses its own collection and codes, so it cannot collide with identity entries already in
		// the shared stub.
		TargetSystem targetSystem = targetSystem(ConnectorType.DRADAVIA_ENTITLEMENT_ASSIGNMENT, config("/api/entitlementassignment"), "code", "name");
		provisionLifeCycle(targetSystem, "code", "jdoe-admin");
		connector(targetSystem).create("jdoe-user", Map.of("code", "jdoe-user", "name", "User"));
		List<Map<String, Object>> found = connector(targetSystem).find(new SearchCriteria(new SearchCriterium("code", "jdoe-user")), 0, 0, null);
		assertEquals("User", found.get(0).get("name"));
		assertTrue(connector(targetSystem).delete("jdoe-user"));
	}

	@Test
	void organisationAssignmentConnectorLinksAndFollowsItsRules() throws Exception {
		// Seeded directly without credentials; the assignment refers to these resources by their
		// codes.
		post("/api/identity", "{\"code\":\"oa-jdoe\"}");
		post("/api/organisation", "{\"code\":\"sales\"}");
		Map<String, String> config = config("/api/organisationassignment");
		// defaultBase is set to the /api/ root where the identity and organisation posted above
		// were created.
		config.put("defaultBase", stub.url("/api/"));
		TargetSystem targetSystem = targetSystem(ConnectorType.DRADAVIA_ORGANISATION_ASSIGNMENT, config, "id", "type", "startDate", "endDate");
		Connector connector = connector(targetSystem);
		// The id joins the identity code and the organisation code with "::", matching the pair of
		// criteria used in the searches below.
		String id = "oa-jdoe::sales";
		Map<String, Object> member = new HashMap<>(Map.of("id", id, "type", "member", "startDate", "2020-01-01", "endDate", "2099-12-31"));

		assertResult(task.provision(State.PRESENT, member, null, targetSystem), Action.CREATE);
		Map<String, Object> found = connector.find(id);
		assertEquals("member", found.get("type"));
		// The self link from _links gives the assignment's URL; its /identity and /organisation
		// sub-resources must lead back to the seeded codes.
		String self = (String) ((Map<?, ?>) ((Map<?, ?>) found.get("_links")).get("self")).get("href");
		assertTrue(get(self + "/identity").contains("\"code\":\"oa-jdoe\""));
		assertTrue(get(self + "/organisation").contains("\"code\":\"sales\""));

		SearchCriteria pair = new SearchCriteria(new SearchCriterium("identity.code", "oa-jdoe"), new SearchCriterium("organisation.code", "sales"));
		// An update with unchanged data returns null and adds no entry.
		assertNull(connector.update(id, member));
		assertEquals(1, connector.find(pair, 0, 0, null).size());
		// Moving the start date of the active member keeps a single entry for the pair.
		assertNull(connector.update(id, new HashMap<>(Map.of("type", "member", "startDate", "2021-01-01", "endDate", "2099-12-31"))));
		assertEquals(1, connector.find(pair, 0, 0, null).size());
		connector.update(id, new HashMap<>(Map.of("type", "member", "startDate", "2090-01-01", "endDate", "2099-12-31")));
		connector.update(id, new HashMap<>(Map.of("type", "owner", "startDate", "2020-01-01", "endDate", "2099-12-31")));
		// A future start date, and then a different type, each add an entry, bringing the pair to
		// three.
		assertEquals(3, connector.find(pair, 0, 0, null).size());

		// Deleting through the task removes one of the three entries, leaving two.
		assertResult(task.provision(State.ABSENT, member, null, targetSystem), Action.DELETE);
		assertEquals(2, connector.find(pair, 0, 0, null).size());
		assertTrue(connector.delete(id));
		// an open-ended entry, then one with the same start that ends; an active entry where only
		// an expired one of its type exists
		connector.update(id, new HashMap<>(Map.of("type", "viewer", "startDate", "2090-01-01")));
		connector.update(id, new HashMap<>(Map.of("type", "viewer", "startDate", "2090-01-01", "endDate", "2095-12-31")));
		connector.update(id, new HashMap<>(Map.of("type", "guest", "startDate", "2010-01-01", "endDate", "2011-12-31")));
		connector.update(id, new HashMap<>(Map.of("type", "guest", "startDate", "2020-01-01", "endDate", "2099-12-31")));
		// Five entries exist for the pair after these four updates.
		assertEquals(5, connector.find(pair, 0, 0, null).size());
		assertTrue(connector.ping());
		// An id that is only an identity code finds nothing, and create with it returns null.
		assertNull(connector.find("oa-jdoe"));
		assertNull(connector.create("oa-jdoe", member));
	}

	@Test
	void errorPaths() throws Exception {
		Map<String, String> wrong = config("/rest/users");
		// A wrong credential makes the stub answer 401 to every call.
		wrong.put("credential", "wrong");
		TargetSystem refusedRest = targetSystem(ConnectorType.REST, wrong, "id");
		assertFalse(connector(refusedRest).ping());
		// The connector's own create and update return null on refusal instead of throwing, but
		// provisioning reports it as a FAIL.
		assertNull(connector(refusedRest).create("jdoe", Map.of("id", "jdoe")));
		assertNull(connector(refusedRest).update("jdoe", Map.of("id", "jdoe")));
		assertFailsUnauthorized(refusedRest, "id");
		Map<String, String> wrongIdentity = config("/api/identity");
		wrongIdentity.put("credential", "wrong");
		TargetSystem refusedIdentity = targetSystem(ConnectorType.DRADAVIA_IDENTITY, wrongIdentity, "code");
		assertFalse(connector(refusedIdentity).ping());
		assertFailsUnauthorized(refusedIdentity, "code");

		Map<String, String> config = config("/rest/users");
		config.remove("url");
		// Each refusal must carry its specific message: a missing url, an unparseable url, then an
		// authentication type other than BASIC or OAUTH.
		assertRefused(targetSystem(ConnectorType.REST, config, "id"), "\"url\" should be present");
		config.put("url", "not a url");
		assertRefused(targetSystem(ConnectorType.REST, config, "id"), "is not a valid url");
		config = config("/rest/users");
		config.put("authentication-type", "KERBEROS");
		assertRefused(targetSystem(ConnectorType.REST, config, "id"), "one of |BASIC|OAUTH|");
	}

	private void assertFailsUnauthorized(TargetSystem targetSystem, String key) throws Exception {
		// An immutable map is enough here, since the call is expected to fail before anything is
		// stored.
		ProvisionResult result = task.provision(State.PRESENT, Map.of(key, "jdoe"), null, targetSystem);
		assertEquals(ProvisionStatus.FAIL, result.getStatus());
		// The error detail must include the HTTP status code in brackets.
		assertTrue(result.getErrorDetail().contains("with code [401]"), result.getErrorDetail());
	}

	static void assertRefused(TargetSystem targetSystem, String message) {
		// Package-private so MicrosoftGraphConnectorTest can reuse it; the connector's exception
		// arrives as the cause of the InvocationTargetException.
		Exception e = assertThrows(InvocationTargetException.class, () -> connector(targetSystem));
		assertInstanceOf(InvalidConfigurationException.class, e.getCause());
		assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
	}

	private static void post(String path, String json) throws Exception {
		// Sends the JSON without an Authorization header and ignores the response.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stub.url(path))).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A plain unauthenticated GET that returns the response body as a string.
	 */
	private static String get(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
