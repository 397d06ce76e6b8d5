/*
 * Drives ProvisionTask end to end against a FILE target system that writes a ';'-separated file in
 * a fresh temporary directory. Each check looks at the action a call reports and at the records
 * the file holds afterwards. setUp builds a new target system for each test, with login as primary
 * key and mail as a plain column. Tests reach the same connector both through ProvisionTask and
 * directly through the pool. Besides the life cycle, they cover searching, configured decisions,
 * failures, attribute composition and pool leasing.
 */
package be.dradavia.iam.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dradavia.iam.provisioning.connectors.Connector;
import be.dradavia.iam.provisioning.connectors.ConnectorConnection;
import be.dradavia.iam.provisioning.connectors.ConnectorPool;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.State;
import be.dradavia.util.provisioning.ProvisionDecision;
import be.dradavia.util.provisioning.TargetSystem;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileProvisioningTest {

	@TempDir
	Path dir;

	private Path file;
	private TargetSystem targetSystem;
	private final ProvisionTask task = new ProvisionTask();
	/**
	 * Maps a connector attribute to the key it is read from in the source object, so {userName:
	 * jdoe, email: ...} becomes {login: jdoe, mail: ...}.
	 */
	private final Map<String, String> mapping = Map.of("login", "userName", "mail", "email");

	@BeforeEach
	void setUp() {
		// Nothing exists at this path until the first provisioning call writes it.
		file = dir.resolve("accounts.txt");
		// the key is the second column, so a delete must not go by the start of the line
		targetSystem = TargetSystems.of(ConnectorType.FILE, new HashMap<>(Map.of("fileName", file.toString(), "separator", ";")),
				TargetSystems.attribute("mail", AttributeType.STRING, false),
				TargetSystems.attribute("login", AttributeType.STRING, true));
	}

	private ProvisionResult provision(State state, String userName, String email) throws Exception {
		return task.provision(state, new HashMap<>(Map.of("userName", userName, "email", email)), mapping, targetSystem);
	}

	/**
	 * Reads the file back as a set of column-to-value maps keyed by the header line, so
	 * comparisons hold whatever order the connector writes columns or lines in. Every value
	 * written by these tests is non-empty, so each line splits into as many fields as the header.
	 */
	private Set<Map<String, String>> records() throws Exception {
		List<String> lines = Files.readAllLines(file);
		String[] headers = lines.get(0).split(";");
		Set<Map<String, String>> records = new HashSet<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split(";");
			Map<String, String> record = new HashMap<>();
			for (int i = 0; i < headers.length; i++) {
				record.put(headers[i], fields[i]);
			}
			records.add(record);
		}
		return records;
	}

	private static Map<String, String> record(String login, String mail) {
		return Map.of("login", login, "mail", mail);
	}

	private static void assertResult(ProvisionResult result, ProvisionStatus status, Action action) {
		assertEquals(status, result.getStatus(), result.getErrorDetail());
		assertEquals(action, result.getAction());
	}

	@Test
	void createUpdateDoNothingDelete() throws Exception {
		// A PRESENT call for a login not yet in the file is a CREATE; asmith is kept alongside to
		// show that later changes to jdoe leave other lines alone.
		assertResult(provision(State.PRESENT, "jdoe", "jdoe@example.org"), ProvisionStatus.SUCCESS, Action.CREATE);
		assertResult(provision(State.PRESENT, "asmith", "asmith@example.org"), ProvisionStatus.SUCCESS, Action.CREATE);
		assertEquals(Set.of(record("jdoe", "jdoe@example.org"), record("asmith", "asmith@example.org")), records());

		assertResult(provision(State.PRESENT, "jdoe", "john@example.org"), ProvisionStatus.SUCCESS, Action.UPDATE);
		assertEquals(Set.of(record("jdoe", "john@example.org"), record("asmith", "asmith@example.org")), records());

		// The line already holds these values, so there is nothing to write.
		assertResult(provision(State.PRESENT, "jdoe", "john@example.org"), ProvisionStatus.SUCCESS, Action.DO_NOTHING);

		assertResult(provision(State.ABSENT, "jdoe", "john@example.org"), ProvisionStatus.SUCCESS, Action.DELETE);
		assertEquals(Set.of(record("asmith", "asmith@example.org")), records());
		// The line is already gone, so the wanted ABSENT state already holds and nothing is done.
		assertResult(provision(State.ABSENT, "jdoe", "john@example.org"), ProvisionStatus.SUCCESS, Action.DO_NOTHING);

		assertEquals(ProvisionStatus.SUCCESS, task.ping(targetSystem).getStatus());
	}

	@Test
	void findMatchesEveryCriteriumAndKeepsTrailingEmptyFields() throws Exception {
		// This works because TargetSystems.of wraps the attributes in an ArrayList; the column is
		// added before the connector is obtained for this fresh target system.
		targetSystem.getTargetSystemAttributes().add(TargetSystems.attribute("title", AttributeType.STRING, false));
		Connector connector = TargetSystems.connector(targetSystem);
		connector.create("jdoe", new HashMap<>(Map.of("login", "jdoe", "mail", "x@example.org", "title", "")));
		connector.create("asmith", new HashMap<>(Map.of("login", "asmith", "mail", "x@example.org", "title", "Boss")));
		// The empty title comes back as an empty string, not as a missing key.
		assertEquals("", connector.find("jdoe").get("title"));
		// Both records share the mail, so only the login criterium tells them apart, which shows
		// criteria combine with AND by default.
		List<Map<String, Object>> found = connector.find(new SearchCriteria(new SearchCriterium("mail", "x@example.org"),
				new SearchCriterium("login", "asmith")), 0, 0, null);
		assertEquals(List.of("asmith"), found.stream().map(record -> record.get("login")).toList());
	}

	@Test
	void configuredDecisionOverridesTheTable() throws Exception {
		// Each decision pairs two states with an action. ABSENT/ABSENT turns a wish to be absent
		// for a missing record into CREATE, and PRESENT/PRESENT turns a wish to be present for an
		// existing record into DELETE. The first test shows the defaults doing nothing or updating
		// in those cases.
		targetSystem.setProvisionDecisions(List.of(new ProvisionDecision(State.ABSENT, State.ABSENT, Action.CREATE),
				new ProvisionDecision(State.PRESENT, State.PRESENT, Action.DELETE)));
		// a state pair that neither the decisions nor the table settle
		assertResult(provision(State.DISABLED, "jdoe", "jdoe@example.org"), ProvisionStatus.FAIL, Action.UNCERTAIN);
		assertResult(provision(State.ABSENT, "jdoe", "jdoe@example.org"), ProvisionStatus.SUCCESS, Action.CREATE);
		assertResult(provision(State.PRESENT, "jdoe", "jdoe@example.org"), ProvisionStatus.SUCCESS, Action.DELETE);
		// The configured DELETE removed the only record, leaving just the header line.
		assertEquals(Set.of(), records());
	}

	@Test
	void failures() throws Exception {
		// No attribute is marked primary key, and a connector for such a system cannot be
		// obtained, so the failure surfaces as a connection error naming the target system.
		TargetSystem noKey = TargetSystems.of(ConnectorType.FILE, Map.of("fileName", file.toString(), "separator", ";"),
				TargetSystems.attribute("login", AttributeType.STRING, false));
		ProvisionResult result = task.provision(State.PRESENT, Map.of("userName", "jdoe"), Map.of("login", "userName"), noKey);
		assertEquals(ProvisionStatus.FAIL, result.getStatus());
		assertTrue(result.getErrorDetail().startsWith("can not get connection for targetsystem " + noKey.getName()), result.getErrorDetail());

		// A pool size of 0 is refused with a message that names the setting.
		targetSystem.getConnectorConfiguration().setPoolSize(0);
		result = provision(State.PRESENT, "jdoe", "jdoe@example.org");
		assertEquals(ProvisionStatus.FAIL, result.getStatus());
		assertTrue(result.getErrorDetail().contains("poolsize"), result.getErrorDetail());

		// a mapping that leaves the primary key empty
		targetSystem.getConnectorConfiguration().setPoolSize(1);
		// The source has no userName, so the composed map has no login.
		result = task.provision(State.PRESENT, Map.of("email", "x"), mapping, targetSystem);
		assertEquals(ProvisionStatus.FAIL, result.getStatus());
	}

	@Test
	void composeEvaluatesExpressionsAndBuildsMaps() throws Exception {
		// A MAP attribute collects dotted mappings such as complex.deep1 into one nested map.
		// Marked multi-valued, each dotted mapping instead becomes its own one-entry map in a list
		// whose order the test does not rely on.
		TargetSystemAttribute complex = TargetSystems.attribute("complex", AttributeType.MAP, false);
		TargetSystemAttribute roles = TargetSystems.attribute("roles", AttributeType.MAP, false);
		roles.setMultiValued(true);
		targetSystem.getTargetSystemAttributes().addAll(List.of(complex, roles));
		// The login mapping is an expression over the source values rather than a source key: with
		// firstName john and lastName doe it yields john.doe.
		Map<String, String> map = new HashMap<>(Map.of("login", "${ firstName + '.' + lastName }", "complex.deep1", "firstName",
				"complex.deep2", "lastName", "roles.name", "firstName", "roles.type", "lastName"));

		Map<String, Object> composed = task.composeConnectorMap(Map.of("firstName", "john", "lastName", "doe"), targetSystem, map);

		assertEquals("john.doe", composed.get("login"));
		assertEquals(Map.of("deep1", "john", "deep2", "doe"), composed.get("complex"));
		assertEquals(Set.of(Map.of("name", "john"), Map.of("type", "doe")), new HashSet<>((List<?>) composed.get("roles")));
		// a null mapping hands the object on as it is
		Map<String, Object> object = Map.of("a", "b");
		assertSame(object, task.composeConnectorMap(object, targetSystem, null));
		// an expression without its closing brace fails the whole map, not just its attribute
		map.put("complex.deep2", "${ lastName");
		assertThrows(StringIndexOutOfBoundsException.class, () -> task.composeConnectorMap(Map.of("firstName", "john", "lastName", "doe"), targetSystem, map));
	}

	@Test
	void poolReusesAConnectorAndRebuildsItWhenExpired() throws Exception {
		// Pooled connectors are given a validity of 2; the sleep of 2100 ms below outlasts it.
		targetSystem.getConnectorConfiguration().setMaxPoolValidity(2);
		ConnectorConnection first = ConnectorPool.getInstance().getConnectorForTargetSystem(targetSystem);
		Connector connector = first.getConnector();
		// the only connection is leased
		assertEquals(null, ConnectorPool.getInstance().getConnectorForTargetSystem(targetSystem));
		// Closing the connection returns the connector to the pool, and the next lease gets the
		// same instance.
		first.close();
		ConnectorConnection again = ConnectorPool.getInstance().getConnectorForTargetSystem(targetSystem);
		assertSame(connector, again.getConnector());
		again.close();

		Thread.sleep(2100);
		// Once the validity has passed, the pool builds a new connector instead of handing out the
		// expired one.
		ConnectorConnection rebuilt = ConnectorPool.getInstance().getConnectorForTargetSystem(targetSystem);
		assertNotSame(connector, rebuilt.getConnector());
		rebuilt.close();
	}
}
