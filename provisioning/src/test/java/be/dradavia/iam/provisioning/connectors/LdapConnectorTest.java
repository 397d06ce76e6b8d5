/*
 * Tests the LDAP connector against an in-memory UnboundID directory that is started once and
 * shared by every test in the class. The directory listens on a plain port and on a TLS port whose
 * key comes from a keytool-made PKCS12 store in the temp directory. Each test builds its target
 * system from config(subDn), so it works under its own sub-DN of dc=example,dc=org and does not
 * see entries from other tests. Provisioning goes through ProvisionTask, while direct Connector
 * calls and server.getEntry check what was actually stored.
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

import be.dradavia.iam.provisioning.ProvisionTask;
import be.dradavia.iam.provisioning.TargetSystems;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SearchOperation;
import be.dradavia.util.State;
import be.dradavia.util.io.HashUtils;
import be.dradavia.util.provisioning.TargetSystem;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapTlsHandshakeException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against an in-memory directory with the standard schema, served over LDAP and LDAPS.
 */
class LdapConnectorTest {

	/**
	 * Bind DN registered as extra credentials with password "secret"; config() passes both as the
	 * connector's username and password.
	 */
	private static final String ADMIN = "cn=admin,dc=example,dc=org";
	/**
	 * Started in startDirectory before any test and shut down in stopDirectory after the last one,
	 * so entries persist between tests.
	 */
	private static InMemoryDirectoryServer server;
	/**
	 * Store password shared by keytool, the server's KeyStoreKeyManager and pem() when it reloads
	 * a store.
	 */
	private static final char[] PIN = "changeit".toCharArray();
	/**
	 * Kept so the LDAPS test can export the server's own certificate as the one the connector
	 * should trust.
	 */
	private static File serverKeyStore;

	@TempDir
	static Path dir;

	/**
	 * JUnit creates a new test instance for each test method, so every test gets a fresh
	 * ProvisionTask.
	 */
	private final ProvisionTask task = new ProvisionTask();

	@BeforeAll
	static void startDirectory() throws Exception {
		// The server only accepts entries under this suffix, and the suffix entry itself still has
		// to be added (see below).
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		config.addAdditionalBindCredentials(ADMIN, "secret");
		serverKeyStore = keyStore("server");
		// The server presents the key from serverKeyStore; which certificate the client accepts is
		// governed by the connector's ldapCerts setting.
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(serverKeyStore, PIN, "PKCS12", null), new TrustAllTrustManager());
		// Port 0 lets the OS pick free ports; tests read them back by listener name through
		// getListenPort("ldap") and getListenPort("ldaps").
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", 0, ssl.createSSLServerSocketFactory()));
		server = new InMemoryDirectoryServer(config);
		// The root entry must exist before the connector can add its sub-DN entries beneath it.
		server.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
		server.startListening();
	}

	@AfterAll
	static void stopDirectory() {
		// Passing true also closes any client connections that are still open.
		server.shutDown(true);
	}

	/**
	 * Wrapped in a HashMap because Map.of is immutable and tests override or blank single keys;
	 * the port is always the plain LDAP listener.
	 */
	private static Map<String, String> config(String subDn) {
		Map<String, String> config = new HashMap<>(Map.of("host", "localhost", "port", String.valueOf(server.getListenPort("ldap")),
				"username", ADMIN, "password", "secret", "baseDn", "dc=example,dc=org", "subDn", subDn,
				"objectClasses", "top,person,organizationalPerson,inetOrgPerson"));
		return config;
	}

	/**
	 * uid is the primary key; description is read but never written, and title is written but
	 * never read back, and the first test checks both.
	 */
	private static TargetSystem targetSystem(Map<String, String> config) {
		TargetSystemAttribute description = attribute("description", AttributeType.STRING, false);
		description.setWritable(false);
		TargetSystemAttribute title = attribute("title", AttributeType.STRING, false);
		title.setReadable(false);
		return TargetSystems.of(ConnectorType.LDAP, config, attribute("uid", AttributeType.STRING, true), attribute("cn", AttributeType.STRING, false),
				attribute("sn", AttributeType.STRING, false), attribute("mail", AttributeType.STRING, false),
				attribute("userPassword", AttributeType.PASSWORD, false), description, title);
	}

	/**
	 * mail is an Object so that callers can pass either a single string or a list for a
	 * multi-valued attribute; the result is mutable so a key can be removed.
	 */
	private static Map<String, Object> person(String uid, String cn, Object mail) {
		return new HashMap<>(Map.of("uid", uid, "cn", cn, "sn", "Doe", "mail", mail, "userPassword", "Secret1",
				"description", "not written", "title", "Boss"));
	}

	@Test
	void createsTheBaseDnAndProvisionsAnEntry() throws Exception {
		TargetSystem targetSystem = targetSystem(config("ou=people"));
		Connector connector = connector(targetSystem);
		// Only building the connector has happened so far, yet the ou=people entry must already
		// exist as an organizationalUnit.
		assertEquals("organizationalUnit", server.getEntry("ou=people,dc=example,dc=org").getObjectClassValues()[1]);

		// The two-address list must become a multi-valued mail attribute; find returns it as a
		// List, which is compared as a set because the order is not fixed.
		assertResult(task.provision(State.PRESENT, person("jdoe", "John Doe", List.of("jdoe@example.org", "john@example.org")), null, targetSystem), Action.CREATE);
		Map<String, Object> found = connector.find("jdoe");
		assertEquals("John Doe", found.get("cn"));
		assertEquals(Set.of("jdoe@example.org", "john@example.org"), new HashSet<>((List<?>) found.get("mail")));
		// With hashing on by default, the stored userPassword is the hex form of HashUtils' digest
		// of the UTF-8 bytes, not the plain text.
		assertEquals(HashUtils.asHex(HashUtils.getMessageDigest().digest("Secret1".getBytes(StandardCharsets.UTF_8))), found.get("userPassword"));
		// description is not writable, so it is left out of the entry even though the map carries
		// it; title is not readable, so find omits it.
		assertFalse(server.getEntry("uid=jdoe,ou=people,dc=example,dc=org").hasAttribute("description"));
		assertFalse(found.containsKey("title"));

		// A single address replaces both values, and find then returns mail as a plain String
		// rather than a one-item list.
		assertResult(task.provision(State.PRESENT, person("jdoe", "Johnny Doe", "jdoe@example.org"), null, targetSystem), Action.UPDATE);
		assertEquals("Johnny Doe", connector.find("jdoe").get("cn"));
		assertEquals("jdoe@example.org", connector.find("jdoe").get("mail"));

		assertResult(task.provision(State.ABSENT, person("jdoe", "Johnny Doe", "jdoe@example.org"), null, targetSystem), Action.DELETE);
		assertNull(connector.find("jdoe"));
		assertNull(server.getEntry("uid=jdoe,ou=people,dc=example,dc=org"));

		// hashPasswords=false stores the password as given; a separate sub-DN keeps this entry
		// apart from ou=people.
		Map<String, String> plain = config("ou=plain");
		plain.put("hashPasswords", "false");
		Connector unhashed = connector(targetSystem(plain));
		unhashed.create("asmith", person("asmith", "Ann Smith", "ann@example.org"));
		assertEquals("Secret1", unhashed.find("asmith").get("userPassword"));
	}

	@Test
	void findsByCriteriaWithEscapedValues() throws Exception {
		Connector connector = connector(targetSystem(config("ou=search")));
		// These cn values contain the filter specials *, ( and ), so the connector has to escape
		// them; unescaped, "a*b(c)" would also match a2's "axb(c)".
		connector.create("a1", person("a1", "a*b(c)", "a1@example.org"));
		connector.create("a2", person("a2", "axb(c)", "a2@example.org"));
		// a3 has no mail at all, so the PRESENT search below can tell it apart from a1 and a2.
		Map<String, Object> noMail = person("a3", "carol", "x");
		noMail.remove("mail");
		connector.create("a3", noMail);

		// An exact match on the escaped value yields only a1.
		assertEquals(List.of("a1"), connector.findIds(new SearchCriteria(new SearchCriterium("cn", "a*b(c)")), 0, 0, null));
		// NOT_EQUALS can also return entries without a uid, which uids() filters out, leaving a2
		// and a3.
		assertEquals(Set.of("a2", "a3"), uids(connector.find(new SearchCriteria(new SearchCriterium("cn", SearchOperation.NOT_EQUALS, "a*b(c)")), 0, 0, null)));
		// PRESENT takes a null value and matches only entries that carry mail.
		assertEquals(Set.of("a1", "a2"), new HashSet<>(connector.findIds(new SearchCriteria(new SearchCriterium("mail", SearchOperation.PRESENT, null)), 0, 0, null)));
		// the base entry has no uid and so no id
		assertEquals(Set.of("a1", "a2", "a3"), new HashSet<>(connector.findIds(new SearchCriteria(), 0, 0, null)));
		List<Map<String, Object>> found = connector.find(new SearchCriteria(new SearchCriterium("cn", "carol")), 0, 0, null);
		assertEquals("a3", found.get(0).get("uid"));
		assertEquals(Set.of("a1", "a2", "a3"), uids(connector.find(new SearchCriteria(), 0, 0, null)));
	}

	/**
	 * The uids of the entries found; the base entry itself has none.
	 */
	private static Set<Object> uids(List<Map<String, Object>> entries) {
		// Entries without a uid key are skipped rather than adding null to the set.
		Set<Object> uids = new HashSet<>();
		entries.stream().filter(entry -> entry.containsKey("uid")).forEach(entry -> uids.add(entry.get("uid")));
		return uids;
	}

	@Test
	void pingRebindsAfterTheConnectionWasClosed() throws Exception {
		// The test changes port on this same map after the connector is built, and the connector
		// is expected to read that change when it reconnects.
		Map<String, String> config = config("ou=ping");
		Connector connector = connector(targetSystem(config));
		assertTrue(connector.ping());
		// Drops every client connection without sending a disconnection notice; the short sleep
		// gives the client time to notice the closed socket.
		server.closeAllConnections(false);
		Thread.sleep(200);
		// a reconnect that fails leaves the next ping to try again
		String port = config.put("port", "1");
		assertThrows(Exception.class, connector::ping);
		config.put("port", port);
		// With the port restored, the next ping must reconnect and bind again, and find must work
		// on that new connection, returning null for an unknown uid.
		assertTrue(connector.ping());
		assertNull(connector.find("nobody"));
	}

	@Test
	void ldapsTrustsOnlyTheGivenCertificate() throws Exception {
		Map<String, String> config = config("ou=secure");
		// Switches to the TLS listener; ldapCerts is the path of a PEM file holding the
		// certificates the connector should trust.
		config.put("port", String.valueOf(server.getListenPort("ldaps")));
		config.put("ssl", "true");
		config.put("ldapCerts", pem(serverKeyStore).toString());
		assertTrue(connector(targetSystem(config)).ping());

		// A certificate from a freshly made, different keystore does not match what the server
		// presents, so building the connector fails with a TLS handshake error.
		config.put("ldapCerts", pem(keyStore("other")).toString());
		Exception e = assertThrows(InvocationTargetException.class, () -> connector(targetSystem(config)));
		assertInstanceOf(LdapTlsHandshakeException.class, e.getCause());
	}

	/**
	 * A new self-signed certificate for localhost, made by the JDK's keytool.
	 */
	private static File keyStore(String name) throws Exception {
		File file = dir.resolve(name + ".p12").toFile();
		// Runs keytool from the running JDK's java.home, so nothing depends on PATH; the SAN is
		// localhost, matching the host in config(), and the certificate is valid for 2 days.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", name, "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(PIN)).inheritIO().start();
		// A non-zero exit fails here instead of later, when the missing or broken store is loaded.
		assertEquals(0, keytool.waitFor());
		return file;
	}

	private static Path pem(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PIN);
		}
		// Each store made by keyStore holds one alias, so the first alias is the generated key
		// pair.
		Certificate certificate = keyStore.getCertificate(keyStore.aliases().nextElement());
		Path file = Files.createTempFile(dir, "cert", ".pem");
		// Wraps the DER bytes in PEM armour; the MIME encoder breaks the base64 into 76-character
		// lines.
		Files.writeString(file, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n");
		return file;
	}

	@Test
	void checkConfigurationNamesTheFirstMissingSetting() {
		// Each required key is blanked in turn, and the refusal message must name it in brackets,
		// so an empty value counts as missing.
		for (String key : List.of("host", "port", "username", "password", "baseDn")) {
			Map<String, String> config = config("ou=x");
			config.put(key, "");
			assertRefused(config, "[" + key + "]");
		}
		Map<String, String> config = config("ou=x");
		// A non-numeric timeout is refused, with the bad value quoted in the message.
		config.put("timeout", "soon");
		assertRefused(config, "[soon]");
	}

	private static void assertRefused(Map<String, String> config, String message) {
		// The connector's own exception arrives as the cause of an InvocationTargetException
		// thrown by TargetSystems.connector.
		Exception e = assertThrows(InvocationTargetException.class, () -> connector(targetSystem(config)));
		assertInstanceOf(InvalidConfigurationException.class, e.getCause());
		// The actual message is passed as the assertion message, so a failure shows what was
		// really reported.
		assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
	}
}
