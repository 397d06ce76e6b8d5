/*
 * Tests the SSH connector end to end against an Apache MINA SSHD server on this machine. The
 * server listens on a port the OS picks, accepts only the admin/secret password login and runs
 * each received command through /bin/sh -c. The server and two groups are set up once before all
 * tests, and the accounts, home directories and groups are removed after them. Each test builds a
 * target system with login, password and multi-valued groups attributes and drives it through
 * ProvisionTask. It then checks the outcome with the connector's find, or by reading password
 * hashes straight from /etc/shadow.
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

import be.dradavia.iam.provisioning.ProvisionTask;
import be.dradavia.iam.provisioning.TargetSystems;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.State;
import be.dradavia.util.provisioning.ProvisionDecision;
import be.dradavia.util.provisioning.TargetSystem;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against an SSH server that executes each command with /bin/sh on this machine; the tests run
 * as root and remove the accounts and groups they make.
 */
class SSHConnectorTest {

	/**
	 * Both test groups are this prefix plus 1 or 2, so setup and cleanup must build the names the
	 * same way.
	 */
	private static final String GROUP = "sshtestgrp";
	/**
	 * sshtest10 starts with sshtest1, so the connector has to tell the two apart when it looks one
	 * up. Cleanup tries to delete every login listed here, whether or not a test created it.
	 */
	private static final List<String> LOGINS = List.of("sshtest1", "sshtest2", "sshtest10");
	/**
	 * Shared by all tests; config() reads its port, so it must be started before any target system
	 * is built.
	 */
	private static SshServer server;

	@TempDir
	static Path dir;

	private final ProvisionTask task = new ProvisionTask();

	@BeforeAll
	static void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		// Port 0 lets the OS choose a free port; config() reads the real one back through getPort
		// after start.
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
		server.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "secret".equals(password));
		// Each exec request becomes a /bin/sh -c process running the exact command string, so the
		// connector's commands run locally as the user running the tests.
		server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
		server.start();
		// The groups are made once here because both account tests put accounts in them; run
		// ignores exit codes, so a group left over from an earlier run does not break setup.
		run("groupadd", GROUP + "1");
		run("groupadd", GROUP + "2");
	}

	@AfterAll
	static void stopServer() throws Exception {
		for (String login : LOGINS) {
			run("userdel", "-f", login);
			run("rm", "-rf", "/home/" + login);
		}
		run("groupdel", GROUP + "1");
		run("groupdel", GROUP + "2");
		server.stop();
	}

	private static void run(String... command) throws Exception {
		// The command's output goes to the test console, and the exit code from waitFor is
		// dropped, so a failing command never fails its caller.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	private static String passwordHash(String login) throws Exception {
		// Takes the first line that starts with the login and a colon, and returns its second
		// colon-separated field, which is the hash. For example, "sshtest1:$6$ab$cd:..." gives
		// "$6$ab$cd". A login that is absent fails the test with NoSuchElementException.
		return Files.readAllLines(Path.of("/etc/shadow")).stream().filter(line -> line.startsWith(login + ":")).findFirst().orElseThrow().split(":")[1];
	}

	private static Map<String, String> config() {
		// The map is copied into a HashMap so tests can remove or replace keys; the Map.of result
		// cannot be changed.
		return new HashMap<>(Map.of("host", "localhost", "port", String.valueOf(server.getPort()), "username", "admin", "password", "secret"));
	}

	private static TargetSystem targetSystem(Map<String, String> config) {
		TargetSystemAttribute groups = attribute("groups", AttributeType.STRING, false);
		groups.setMultiValued(true);
		return TargetSystems.of(ConnectorType.SSH, config, attribute("login", AttributeType.STRING, true),
				attribute("password", AttributeType.PASSWORD, false), groups);
	}

	private static Map<String, Object> account(String login, String... groups) {
		// Every account gets the same plain password and an immutable list of the given groups;
		// the HashMap copy lets a test put a null password, which Map.of refuses.
		return new HashMap<>(Map.of("login", login, "password", "Secret1", "groups", List.of(groups)));
	}

	@Test
	void managesAnAccount() throws Exception {
		TargetSystem targetSystem = targetSystem(config());
		Connector connector = connector(targetSystem);
		String login = LOGINS.get(0);
		assertTrue(connector.ping());
		// a login whose passwd line holds this one's
		connector.create(LOGINS.get(2), account(LOGINS.get(2), GROUP + "1"));

		// PRESENT for a login that does not exist yet must lead to CREATE.
		assertResult(task.provision(State.PRESENT, account(login, GROUP + "1"), null, targetSystem), Action.CREATE);
		Map<String, Object> found = connector.find(login);
		assertEquals(login, found.get("login"));
		assertEquals("/home/" + login, found.get("home"));
		// find also reports the user's own group, named after the login. Comparing as sets makes
		// the order of the list irrelevant.
		assertEquals(Set.of(login, GROUP + "1"), new HashSet<>((List<?>) found.get("groups")));
		assertEquals(false, found.get("locked"));
		assertEquals("/bin/sh", found.get("shell"));

		String password = passwordHash(login);
		// $6$ is the crypt prefix of SHA-512, so the password was stored hashed; on failure the
		// hash itself is shown.
		assertTrue(password.startsWith("$6$"), password);
		Map<String, Object> regrouped = account(login, GROUP + "2");
		// A null password on update must leave the stored hash untouched, as the shadow comparison
		// below checks.
		regrouped.put("password", null);
		// Moving the account from group 1 to group 2 must replace the supplementary group, not add
		// to it.
		assertResult(task.provision(State.PRESENT, regrouped, null, targetSystem), Action.UPDATE);
		assertEquals(Set.of(login, GROUP + "2"), new HashSet<>((List<?>) connector.find(login).get("groups")));
		assertEquals(password, passwordHash(login));

		assertResult(task.provision(State.DISABLED, account(login), null, targetSystem), Action.DISABLE);
		assertEquals(true, connector.find(login).get("locked"));

		assertResult(task.provision(State.ABSENT, account(login), null, targetSystem), Action.DELETE);
		assertNull(connector.find(login));
	}

	@Test
	void aProvisionDecisionDisablesAnAccount() throws Exception {
		TargetSystem targetSystem = targetSystem(config());
		// With this decision, asking for ABSENT while the account is present gives DISABLE, so the
		// account is kept and locked instead of deleted.
		targetSystem.setProvisionDecisions(List.of(new ProvisionDecision(State.ABSENT, State.PRESENT, Action.DISABLE)));
		String login = LOGINS.get(1);
		assertResult(task.provision(State.PRESENT, account(login, GROUP + "1"), null, targetSystem), Action.CREATE);
		assertResult(task.provision(State.ABSENT, account(login), null, targetSystem), Action.DISABLE);
		assertEquals(true, connector(targetSystem).find(login).get("locked"));
	}

	@Test
	void refusals() throws Exception {
		Connector connector = connector(targetSystem(config()));
		// Every operation on root is refused, including the read-only find.
		assertThrows(Exception.class, () -> connector.create("root", account("root")));
		assertThrows(Exception.class, () -> connector.find("root"));
		assertThrows(Exception.class, () -> connector.delete("root"));
		assertThrows(Exception.class, () -> connector.disable("root"));
		Map<String, String> reserved = config();
		reserved.put("reservedLogins", "admin,operator");
		// reservedLogins takes a comma-separated list, and changing a listed login must throw.
		assertThrows(Exception.class, () -> connector(targetSystem(reserved)).update("operator", account("operator")));
		// A login containing a shell metacharacter is refused, and the message names that
		// character.
		Exception e = assertThrows(Exception.class, () -> connector.create("x;y", account("x;y")));
		assertTrue(e.getMessage().contains(";"));
		Map<String, String> wrong = config();
		wrong.put("password", "wrong");
		// A wrong password must make the connection, and so the create, fail.
		assertThrows(Exception.class, () -> connector(targetSystem(wrong)).create(LOGINS.get(1), account(LOGINS.get(1))));

		// Dropping any one of the four required keys refuses the configuration with that key in
		// brackets in the message.
		for (String key : List.of("host", "port", "username", "password")) {
			Map<String, String> config = config();
			config.remove(key);
			assertRefused(config, "[" + key + "]");
		}
		Map<String, String> config = config();
		config.put("timeoutInSeconds", "soon");
		// A timeout that is not a number is refused with the bad value in brackets.
		assertRefused(config, "[soon]");
	}

	private static void assertRefused(Map<String, String> config, String message) {
		// Reflective calls wrap what a constructor throws in InvocationTargetException, so the
		// configuration error has to be read from getCause.
		Exception e = assertThrows(InvocationTargetException.class, () -> connector(targetSystem(config)));
		assertInstanceOf(InvalidConfigurationException.class, e.getCause());
		assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
	}
}
