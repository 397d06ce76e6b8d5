/*
 * Exercises the DATABASE connector against live PostgreSQL and MariaDB servers, running most cases
 * once per server. Each test instance works in tables named after a random prefix and configures
 * relation tables for the multi-valued groups and roles through SQL templates. Results are checked
 * both through the connector and by querying the server directly over JDBC. The cases cover table
 * creation, the provisioning life cycle, searching, sorting and paging, read-only and custom
 * queries, password hashing, reconnecting and configuration checks.
 */
package be.dradavia.iam.provisioning.connectors;

import static be.dradavia.iam.provisioning.TargetSystems.attribute;
import static be.dradavia.iam.provisioning.TargetSystems.connector;
import static be.dradavia.iam.provisioning.TargetSystems.assertResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dradavia.iam.api.util.QueryOperator;
import be.dradavia.iam.provisioning.DriverTest;
import be.dradavia.iam.provisioning.ProvisionResult;
import be.dradavia.iam.provisioning.ProvisionStatus;
import be.dradavia.iam.provisioning.ProvisionTask;
import be.dradavia.iam.provisioning.TargetSystems;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SearchOperation;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.SortCriterium;
import be.dradavia.util.SortOrder;
import be.dradavia.util.State;
import be.dradavia.util.io.HashUtils;
import be.dradavia.util.provisioning.TargetSystem;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs against the PostgreSQL and MariaDB servers that test.sh starts.
 */
class DatabaseConnectorTest {

	/**
	 * Looks up a system property first, then an environment variable derived from its name, then
	 * the fallback; for db.postgres.url the variable is DB_POSTGRES_URL.
	 */
	private static String setting(String name, String fallback) {
		String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
		return value == null ? fallback : value;
	}

	private static final String USER = setting("db.user", "security");
	private static final String PASSWORD = setting("db.password", "security");

	/**
	 * Any server name other than postgres falls through to MariaDB.
	 */
	private static String url(String server) {
		return server.equals("postgres") ? setting("db.postgres.url", "jdbc:postgresql://localhost:5432/security")
				: setting("db.mariadb.url", "jdbc:mysql://localhost:3306/security?permitMysqlScheme");
	}

	private static String driver(String server) {
		return server.equals("postgres") ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver";
	}

	private final ProvisionTask task = new ProvisionTask();
	/**
	 * JUnit makes a new instance for each test invocation, so every test, and each server run of a
	 * parameterized one, gets its own eight-character table prefix and never sees another's rows.
	 */
	private final String table = "acct_" + UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Besides the connection settings, each multi-valued attribute gets statements keyed by its
	 * name. The _table statement creates its relation table and _index_1 adds an index. The
	 * _insert statement writes one value, _delete clears an owner's values and _select reads them
	 * back. ${id} stands for the owner's key; groups fill ${value}, and role maps fill ${role} and
	 * ${scope}.
	 */
	private Map<String, String> config(String server) {
		Map<String, String> config = new HashMap<>(Map.of("jdbcUrl", url(server), "username", USER, "password", PASSWORD,
				"driver", driver(server), "table", table));
		config.put("groups_table", "create table " + table + "_groups (login varchar(255), grp varchar(255))");
		config.put("groups_insert", "insert into " + table + "_groups (login, grp) values ('${id}', '${value}')");
		config.put("groups_delete", "delete from " + table + "_groups where login = '${id}'");
		// Ordered by grp so find returns the groups list in a fixed order, e.g. [admins, users].
		config.put("groups_select", "select grp from " + table + "_groups where login = '${id}' order by grp");
		config.put("roles_table", "create table " + table + "_roles (login varchar(255), role varchar(255), scope varchar(255))");
		config.put("roles_index_1", "create index idx_" + table + "_roles on " + table + "_roles (login)");
		config.put("roles_insert", "insert into " + table + "_roles (login, role, scope) values ('${id}', '${role}', '${scope}')");
		config.put("roles_delete", "delete from " + table + "_roles where login = '${id}'");
		config.put("roles_select", "select role, scope from " + table + "_roles where login = '${id}'");
		return config;
	}

	/**
	 * login is the primary key and name is indexed. groups and roles are multi-valued, so the main
	 * table only gets columns for login, name, age and pwd.
	 */
	private TargetSystem targetSystem(String server, Map<String, String> config) {
		TargetSystemAttribute name = attribute("name", AttributeType.STRING, false);
		name.setIndexed(true);
		TargetSystemAttribute groups = attribute("groups", AttributeType.STRING, false);
		groups.setMultiValued(true);
		TargetSystemAttribute roles = attribute("roles", AttributeType.MAP, false);
		roles.setMultiValued(true);
		return TargetSystems.of(ConnectorType.DATABASE, config, attribute("login", AttributeType.STRING, true), name,
				attribute("age", AttributeType.INTEGER, false), attribute("pwd", AttributeType.PASSWORD, false), groups, roles);
	}

	/**
	 * Opens its own JDBC connection on each call, apart from the connector, and returns the first
	 * column of every row as a string.
	 */
	private List<String> query(String server, String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(url(server), USER, PASSWORD);
				Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			List<String> rows = new ArrayList<>();
			while (resultSet.next()) {
				rows.add(resultSet.getString(1));
			}
			return rows;
		}
	}

	private void execute(String server, String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(url(server), USER, PASSWORD);
				Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/**
	 * Returned in a HashMap so tests can replace or add entries, such as a new groups list or a
	 * password.
	 */
	private static Map<String, Object> person(String login, String name, int age, List<String> groups, List<Map<String, Object>> roles) {
		return new HashMap<>(Map.of("login", login, "name", name, "age", age, "groups", groups, "roles", roles));
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgres", "mariadb" })
	void createsTheTableAndAddsOnlyAMissingRelationTable(String server) throws Exception {
		// Obtaining the connector creates the main table, with columns for the single-valued
		// attributes only, listed here alphabetically.
		connector(targetSystem(server, config(server)));
		String columns = "select column_name from information_schema.columns where table_name = '" + table + "' order by column_name";
		assertEquals(List.of("age", "login", "name", "pwd"), query(server, columns));
		String type = "select data_type from information_schema.columns where table_name = '" + table + "' and column_name = 'name'";
		// information_schema reports a STRING attribute as text on PostgreSQL and as varchar on
		// MariaDB.
		assertEquals(server.equals("postgres") ? "text" : "varchar", query(server, type).get(0).toLowerCase());
		// MariaDB's statistics view lists an index once per indexed column, hence the distinct.
		String indexes = server.equals("postgres") ? "select indexname from pg_indexes where tablename like '" + table + "%' order by indexname"
				: "select distinct index_name from information_schema.statistics where table_name like '" + table + "%' order by index_name";
		// The indexed name attribute gets an index called idx_ followed by the table name and
		// _name.
		assertTrue(query(server, indexes).contains("idx_" + table + "_name"));

		// A row in the main table and a dropped roles table set up the second connector. It must
		// keep the existing table and its row, re-create only the missing relation table, and add
		// that table's configured index.
		execute(server, "insert into " + table + " (login, name, age) values ('kept', 'k', 1)");
		execute(server, "drop table " + table + "_roles");
		connector(targetSystem(server, config(server)));
		assertEquals(List.of("kept"), query(server, "select login from " + table));
		assertEquals(List.of(), query(server, "select role from " + table + "_roles"));
		assertTrue(Set.copyOf(query(server, indexes)).contains("idx_" + table + "_roles"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgres", "mariadb" })
	void provisionsARecordWithItsRelations(String server) throws Exception {
		TargetSystem targetSystem = targetSystem(server, config(server));
		// With a null mapping below, the person map reaches the connector unchanged.
		Map<String, Object> jdoe = person("jdoe", "John", 42, List.of("admins", "users"), List.of(Map.of("role", "owner", "scope", "sales")));
		assertResult(task.provision(State.PRESENT, jdoe, null, targetSystem), Action.CREATE);

		// Reads the row back with its relations: age comes back as an Integer, and groups come in
		// the order groups_select gives.
		Map<String, Object> found = connector(targetSystem).find("jdoe");
		assertEquals("John", found.get("name"));
		assertEquals(42, found.get("age"));
		assertEquals(List.of("admins", "users"), found.get("groups"));
		assertEquals(List.of(Map.of("role", "owner", "scope", "sales")), found.get("roles"));

		// Provisioning the same values again finds nothing to change.
		assertResult(task.provision(State.PRESENT, jdoe, null, targetSystem), Action.DO_NOTHING);
		jdoe.put("groups", List.of("users"));
		// Only groups differ, so this is an UPDATE, after which jdoe has just the users group.
		assertResult(task.provision(State.PRESENT, jdoe, null, targetSystem), Action.UPDATE);
		assertEquals(List.of("users"), connector(targetSystem).find("jdoe").get("groups"));

		// a mapping that leaves attributes out still updates the right row
		Map<String, String> mapping = Map.of("login", "userName", "name", "displayName");
		// The composed map holds only login and name, and the row found by login gets the new
		// name.
		assertResult(task.provision(State.PRESENT, Map.of("userName", "jdoe", "displayName", "Johnny"), mapping, targetSystem), Action.UPDATE);
		assertEquals("Johnny", connector(targetSystem).find("jdoe").get("name"));

		targetSystem.setUpdateIfIdentical(true);
		// With updateIfIdentical set, the same values are reported as UPDATE instead of
		// DO_NOTHING.
		assertResult(task.provision(State.PRESENT, Map.of("userName", "jdoe", "displayName", "Johnny"), mapping, targetSystem), Action.UPDATE);

		// Deleting the record also clears its rows in the groups relation table.
		assertResult(task.provision(State.ABSENT, jdoe, null, targetSystem), Action.DELETE);
		assertNull(connector(targetSystem).find("jdoe"));
		assertEquals(List.of(), query(server, "select grp from " + table + "_groups"));

		// the primary key comes first in the attributes' order
		Map<String, String> codes = new HashMap<>(config(server));
		// Copying the settings and changing only the table name gives a separate main table for a
		// system of two string attributes.
		codes.put("table", table + "_codes");
		TargetSystem codeSystem = TargetSystems.of(ConnectorType.DATABASE, codes, attribute("code", AttributeType.STRING, true),
				attribute("name", AttributeType.STRING, false));
		assertResult(task.provision(State.PRESENT, Map.of("code", "c1", "name", "One"), null, codeSystem), Action.CREATE);
		// The second PRESENT finds c1 by its key and rewrites name to Uno, so the table still
		// holds one row.
		assertResult(task.provision(State.PRESENT, Map.of("code", "c1", "name", "Uno"), null, codeSystem), Action.UPDATE);
		assertEquals(List.of("Uno"), query(server, "select name from " + table + "_codes"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgres", "mariadb" })
	void findsBySearchCriteria(String server) throws Exception {
		// Three persons: u1 is alice, 30; u2 is bob, 40, in group staff; u3 is alicia, 50.
		Connector connector = connector(targetSystem(server, config(server)));
		connector.create("u1", person("u1", "alice", 30, List.of(), List.of()));
		connector.create("u2", person("u2", "bob", 40, List.of("staff"), List.of()));
		connector.create("u3", person("u3", "alicia", 50, List.of(), List.of()));

		assertEquals(Set.of("u2"), ids(connector, new SearchCriteria(new SearchCriterium("name", "bob"))));
		// NOT_EQUALS bob keeps u1 and u3; PRESENT with a null value matches every row that has a
		// name.
		assertEquals(Set.of("u1", "u3"), ids(connector, new SearchCriteria(new SearchCriterium("name", SearchOperation.NOT_EQUALS, "bob"))));
		assertEquals(Set.of("u1", "u2", "u3"), ids(connector, new SearchCriteria(new SearchCriterium("name", SearchOperation.PRESENT, null))));
		// alice and alicia both contain lic; only alicia ends with cia.
		assertEquals(Set.of("u1", "u3"), ids(connector, new SearchCriteria(new SearchCriterium("name", SearchOperation.CONTAINS, "lic"))));
		assertEquals(Set.of("u3"), ids(connector, new SearchCriteria(new SearchCriterium("name", SearchOperation.ENDS_WITH, "cia"))));
		// Criteria in one SearchCriteria are ANDed by default. STARTS_WITH ali matches u1 and u3,
		// and age 50, given as a string, narrows the result to u3.
		assertEquals(Set.of("u3"), ids(connector, new SearchCriteria(new SearchCriterium("name", SearchOperation.STARTS_WITH, "ali"),
				new SearchCriterium("age", "50"))));

		SearchCriteria or = new SearchCriteria(new SearchCriterium("name", "bob"), new SearchCriterium("age", "50"));
		// Switched to OR, the two criteria match bob (u2) or age 50 (u3).
		or.setOperator(QueryOperator.OR);
		assertEquals(Set.of("u2", "u3"), ids(connector, or));

		// The outer criterium is ANDed with the grouped OR, selecting every named row that is bob
		// or aged 30, i.e. u1 and u2.
		SearchCriteria grouped = new SearchCriteria(new SearchCriterium("name", SearchOperation.PRESENT, null));
		SearchCriteria group = new SearchCriteria(new SearchCriterium("name", "bob"), new SearchCriterium("age", "30"));
		group.setOperator(QueryOperator.OR);
		grouped.getGroupedCriteria().add(group);
		assertEquals(Set.of("u1", "u2"), ids(connector, grouped));

		// By age descending the order is u3 (50), u2 (40), u1 (30). findIds takes an offset, then
		// a count. So (0, 2) gives the first two and (1, 2) skips one. (2, 0) skips two, and a
		// count of 0 returns all that is left, here u1.
		SortCriteria byAge = new SortCriteria(new SortCriterium("age", SortOrder.DESCENDING));
		assertEquals(List.of("u3", "u2"), connector.findIds(new SearchCriteria(), 0, 2, byAge));
		assertEquals(List.of("u2", "u1"), connector.findIds(new SearchCriteria(), 1, 2, byAge));
		assertEquals(List.of("u1"), connector.findIds(new SearchCriteria(), 2, 0, byAge));
		List<Map<String, Object>> found = connector.find(new SearchCriteria(new SearchCriterium("name", "bob")), 0, 0, byAge);
		// find returns whole records, multi-valued relations included.
		assertEquals(List.of("staff"), found.get(0).get("groups"));
		// a value is bound, never pasted into the statement
		assertEquals(Set.of(), ids(connector, new SearchCriteria(new SearchCriterium("name", "x' or '1'='1"))));
	}

	/**
	 * Runs both search methods and asserts that they agree before returning the ids, so each
	 * search check above covers both find and findIds.
	 */
	private static Set<String> ids(Connector connector, SearchCriteria criteria) throws Exception {
		Set<String> ids = new HashSet<>(connector.findIds(criteria, 0, 0, null));
		Set<String> fromFind = new HashSet<>();
		for (Map<String, Object> row : connector.find(criteria, 0, 0, null)) {
			fromFind.add((String) row.get("login"));
		}
		assertEquals(ids, fromFind);
		return ids;
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgres", "mariadb" })
	void readOnlyConfiguredQueriesAndPasswords(String server) throws Exception {
		Map<String, String> config = config(server);
		Connector connector = connector(targetSystem(server, config));
		Map<String, Object> jdoe = person("jdoe", "John", 10, List.of(), List.of());
		jdoe.put("pwd", "Secret1");
		connector.create("jdoe", jdoe);
		// Without a hashPasswords setting, pwd holds the hex form of HashUtils' digest of the
		// password's UTF-8 bytes, not the password itself.
		String hash = HashUtils.asHex(HashUtils.getMessageDigest().digest("Secret1".getBytes(StandardCharsets.UTF_8)));
		assertEquals(List.of(hash), query(server, "select pwd from " + table));

		Map<String, String> readOnly = new HashMap<>(config);
		// A read-only system fails provisioning with a detail mentioning read-only, and its
		// connector throws on update and on delete.
		readOnly.put("read-only", "true");
		TargetSystem readOnlySystem = targetSystem(server, readOnly);
		ProvisionResult result = task.provision(State.PRESENT, person("asmith", "Ann", 1, List.of(), List.of()), null, readOnlySystem);
		assertEquals(ProvisionStatus.FAIL, result.getStatus());
		assertTrue(result.getErrorDetail().contains("read-only"));
		assertThrows(Exception.class, () -> connector(readOnlySystem).update("jdoe", jdoe));
		assertThrows(Exception.class, () -> connector(readOnlySystem).delete("jdoe"));

		Map<String, String> configured = new HashMap<>(config);
		// The extra clause is appended to the find query, so jdoe, aged 10, no longer matches and
		// find returns null.
		configured.put("query-find-additional-where", "and age > 18");
		// A configured delete statement replaces the built-in one, with its ? bound to the key.
		// Here it renames the row instead of removing it, so the row stays with the name deleted.
		configured.put("query-delete", "update " + table + " set name = 'deleted' where login = ?");
		// With hashing off, the next create stores the password as given.
		configured.put("hashPasswords", "false");
		Connector custom = connector(targetSystem(server, configured));
		assertNull(custom.find("jdoe"));
		custom.delete("jdoe");
		assertEquals(List.of("deleted"), query(server, "select name from " + table));
		// Reusing jdoe's map under the new key asmith adds a second row.
		jdoe.put("login", "asmith");
		custom.create("asmith", jdoe);
		assertEquals(List.of("Secret1"), query(server, "select pwd from " + table + " where login = 'asmith'"));

		// Appended with or, the clause matches both rows, jdoe and asmith, so finding one key
		// yields more than one entry and find throws.
		configured.put("query-find-additional-where", "or age >= 0");
		Connector loose = connector(targetSystem(server, configured));
		assertTrue(assertThrows(Exception.class, () -> loose.find("jdoe")).getMessage().startsWith("multiple entries"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgres", "mariadb" })
	void pingReconnectsAfterTheServerClosedTheConnection(String server) throws Exception {
		Map<String, String> config = config(server);
		if (server.equals("postgres")) {
			// the table lives in a schema of its own, which the new connection must use too
			execute(server, "create schema s" + table);
			config.put("schema", "s" + table);
		}
		Connector connector = connector(targetSystem(server, config));
		assertTrue(connector.ping());
		if (server.equals("postgres")) {
			// Terminates every other backend of the test user, the connector's included, while
			// keeping the one running this query.
			query(server, "select pg_terminate_backend(pid) from pg_stat_activity where usename = '" + USER + "' and pid <> pg_backend_pid()");
		} else {
			// On MariaDB each other connection of the user is looked up and killed one by one.
			for (String id : query(server, "select id from information_schema.processlist where user = '" + USER + "' and id <> connection_id()")) {
				execute(server, "kill " + id);
			}
		}
		// The connector's connection was closed by the server, yet ping succeeds again and the
		// follow-up search still reaches the connector's empty table.
		assertTrue(connector.ping());
		assertEquals(List.of(), connector.findIds(new SearchCriteria(), 0, 0, null));
	}

	@Test
	void checkConfigurationRefusesMissingSettings() {
		// Each required setting is blanked in turn on an otherwise complete configuration.
		for (String key : List.of("jdbcUrl", "username", "password", "driver", "table")) {
			Map<String, String> config = config("postgres");
			config.put(key, "");
			assertRefused(config, "is empty");
		}
		Map<String, String> config = config("postgres");
		// A driver class that cannot be loaded is refused with its own message.
		config.put("driver", "org.example.NoSuchDriver");
		assertRefused(config, "not found on the classpath");
	}

	private void assertRefused(Map<String, String> config, String message) {
		// The connector is constructed through reflection, so its InvalidConfigurationException
		// reaches the test wrapped in an InvocationTargetException.
		Exception e = assertThrows(InvocationTargetException.class, () -> connector(targetSystem("postgres", config)));
		assertInstanceOf(InvalidConfigurationException.class, e.getCause());
		assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
	}

	@Test
	void driverTestOpensAConnectionOrPrintsTheError() throws Exception {
		// Both streams are pointed at one buffer and restored in finally, so later tests print to
		// the console again even if this one fails.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8)) {
			System.setOut(capture);
			System.setErr(capture);
			// The right password runs first, so the output starts with the success line; the wrong
			// one's error text follows.
			DriverTest.main(new String[] { url("postgres"), USER, PASSWORD });
			DriverTest.main(new String[] { url("postgres"), USER, "wrong" });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		assertTrue(text.startsWith("created connection"), text);
		assertTrue(text.contains("password authentication failed"), text);
	}
}
