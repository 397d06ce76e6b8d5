/*
 * Maps user records onto entries in an LDAP directory using the Apache Directory LDAP client. The
 * constructor binds a single shared connection and makes sure the base DN exists, creating it as
 * an organizational unit if needed. Create, update, delete and find then work on entries named
 * "uid=<id>,<baseDn>", while criteria searches run under the base DN. Attribute values are
 * converted in both directions through the type and read/write flags of the mapped target system
 * attributes. ping rebuilds the connection with the same configuration once it is found down.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.AttributeType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SearchOperation;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.StringUtils;
import be.dradavia.util.provisioning.TargetSystemAttribute;
import be.dradavia.util.ssl.CustomTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultAttribute;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LdapConnector extends Connector {

	private static final String FILTER_EQUALS = "=";
	private static final String ROUND_BRACKET_CLOSE = ")";
	private static final String ROUND_BRACKET_OPEN = "(";
	private static final String NOT = "!";
	private static final String FILTER_AND = "(&";
	private static final Logger logger = LogManager.getLogger(LdapConnector.class);

	public static final String CONFIG_KEY_TIMEOUT = "timeout";
	public static final String CONFIG_KEY_HOST = "host";
	public static final String CONFIG_KEY_PORT = "port";
	public static final String CONFIG_KEY_USERNAME = "username";
	public static final String CONFIG_KEY_PASSWORD = "password";
	public static final String CONFIG_KEY_BASEDN = "baseDn";
	public static final String CONFIG_KEY_SUBDN = "subDn";
	public static final String CONFIG_KEY_SSL = "ssl";
	public static final String CONFIG_KEY_LDAPCERTS = "ldapCerts";
	public static final String CONFIG_KEY_OBJECTCLASSES = "objectClasses";

	/**
	 * Shared by every operation. It is null only after a failed bind, until ping succeeds in
	 * reconnecting.
	 */
	private LdapConnection connection = null;
	/**
	 * The full search and naming base that every entry DN is appended to, fixed at construction.
	 */
	private String baseDn = null;

	/**
	 * Binds first, because checkBasedn needs a live connection. If binding fails, the exception
	 * propagates and no base DN check is run.
	 */
	public LdapConnector(Map<String, String> config, List<TargetSystemAttribute> attributes) throws Exception {
		super(config, attributes);

		// mask the password before logging the configuration
		Map<String, String> loggedConfig = new HashMap<>(config);
		if (loggedConfig.containsKey(CONFIG_KEY_PASSWORD)) {
			loggedConfig.put(CONFIG_KEY_PASSWORD, "****");
		}
		logger.info("config {}", loggedConfig);

		long start = System.currentTimeMillis();
		logger.debug("constructing a new {}", LdapConnector.class);
		initializeConnection(config);

		baseDn = config.get(CONFIG_KEY_BASEDN);
		// A non-empty subDn is prefixed, so subDn "ou=people" with baseDn "dc=example,dc=org"
		// gives "ou=people,dc=example,dc=org".
		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_SUBDN))) {
			baseDn = config.get(CONFIG_KEY_SUBDN) + "," + baseDn;
		}
		// If the base DN cannot be found or created, the already bound connection is closed before
		// the error is rethrown, so a failed construction leaves no open socket.
		try {
			checkBasedn();
		} catch (Exception e) {
			connection.close();
			throw e;
		}
		logger.debug("constructing a new {} done in {} ms", LdapConnector.class, (System.currentTimeMillis() - start));
	}

	/**
	 * Called from the constructor and from ping. Host and port are required here: a missing port
	 * makes Integer.parseInt throw NumberFormatException before any connection is attempted.
	 */
	private void initializeConnection(Map<String, String> config) throws Exception {
		LdapConnectionConfig ldapConfig = new LdapConnectionConfig();
		ldapConfig.setLdapHost(config.get(CONFIG_KEY_HOST));
		ldapConfig.setLdapPort(Integer.parseInt(config.get(CONFIG_KEY_PORT)));

		// set the timeout
		int timeout = 1000;
		// A missing timeout key falls back to 1000. The same value is passed both to the
		// connection configuration and to the connection itself.
		if (config.get(CONFIG_KEY_TIMEOUT) != null) {
			timeout = Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT));
		}

		ldapConfig.setTimeout(timeout);
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing or
		// misspelled ssl value means a plain connection.
		boolean useSsl = Boolean.valueOf(config.get(CONFIG_KEY_SSL));
		if (useSsl) {
			ldapConfig.setUseSsl(true);
			// With SSL on, both the enabled protocol list and the SSL context are pinned to
			// TLSv1.2.
			ldapConfig.setEnabledProtocols(new String[] { "TLSv1.2" });
			ldapConfig.setSslProtocol("TLSv1.2");

			// Custom trust is installed only when a certificate file path is configured.
			if (config.get(CONFIG_KEY_LDAPCERTS) != null) {
				logger.info("setting ldapcerts {}", config.get(CONFIG_KEY_LDAPCERTS));
				ldapConfig.setTrustManagers(new TrustManager[] { collectTrustManagers(config.get(CONFIG_KEY_LDAPCERTS)) });
			}
		}

		// On any failure the connection is closed and the field cleared before rethrowing, so a
		// connection that failed to bind is not kept.
		try {
			this.connection = new LdapNetworkConnection(ldapConfig);

			connection.setTimeOut(timeout);
			connection.bind(config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_PASSWORD));
		} catch (Exception e) {
			if (connection != null) {
				connection.close();
			}
			connection = null;
			logger.debug("can not connect to ldap on host [{}] port [{}] ssl [{}] username [{}] ", config.get(CONFIG_KEY_HOST), config.get(CONFIG_KEY_PORT), config.get(CONFIG_KEY_SSL), config.get(CONFIG_KEY_USERNAME));
			throw e;
		}
	}

	/**
	 * Reads every certificate in the given file, since generateCertificates returns all
	 * certificates in the stream and not just the first. It wraps them in a single
	 * CustomTrustManager. A missing file or unparsable content throws, and that aborts connection
	 * setup.
	 */
	private TrustManager collectTrustManagers(final String certificateFile) throws Exception {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Collection<Certificate> certificates = new ArrayList<>();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(certificateFile));
			certificates.addAll(certificateFactory.generateCertificates(inputStream));
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					logger.warn("Could not close resource InputStream for {}", certificateFile, ex);
				}
			}
		}

		return new CustomTrustManager(certificates);
	}

	/**
	 * Uses a subtree search with the base DN itself as the base. That search also returns the base
	 * entry, so any first result proves the base exists, and only the entry's presence is checked.
	 */
	private void checkBasedn() throws Exception {
		boolean found = false;
		try {

			try {
				Dn systemDn = new Dn(baseDn);
				long start = System.currentTimeMillis();
				EntryCursor cursor = connection.search(systemDn, "(objectClass=*)", SearchScope.SUBTREE, new String[] { "dn" });
				logger.info("search for {} performed in {} ms", systemDn, (System.currentTimeMillis() - start));
				Iterator iterator = cursor.iterator();
				if (iterator.hasNext()) {
					iterator.next();
					found = true;
				}
				cursor.close();
			} catch (Exception e) {
				throw e;
			}

			// When the search returned nothing, the base is added as an entry with object classes
			// top and organizationalUnit. That add fails if its parent DN does not exist.
			if (!found) {
				logger.error("the basedn [" + baseDn + "] is not existing, trying to create....");
				Entry entry = new DefaultEntry(baseDn);
				entry.add("objectClass", new String[] { "top", "organizationalUnit" });
				connection.add(entry);
				logger.info("the basedn [" + baseDn + "] created ");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the input map unchanged once the add succeeds, not the entry as it is stored in the
	 * directory.
	 */
	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception {
		logger.debug("create {} objectRepesentation {}", id, objectRepresentation.keySet());

		try {
			Entry entry = new DefaultEntry("uid=" + id + "," + baseDn);

			TargetSystemAttribute attribute = null;
			String pw = null;

			for (String key : objectRepresentation.keySet()) {
				logger.debug("create key {}", key);
				Object o = objectRepresentation.get(key);

				if (o == null) {
					continue;
				}

				// List values are written as a multi-valued attribute under the raw key, without
				// any lookup in the attribute mapping or writability check. For example, mail=[a,
				// b] becomes two mail values.
				if (o instanceof List) {
					List<String> list = (List) o;
					String[] values = list.toArray(new String[list.size()]);
					entry.add(key, values);
					continue;
				}

				logger.debug("not a list key {}", key);
				// Scalar values need a writable mapped attribute. Keys that are unmapped, not
				// writable or null are logged and skipped rather than failing the create.
				attribute = targetSystemAttributesMap.get(key);
				logger.debug("got the attribute {}", attribute);
				if (attribute == null || objectRepresentation.get(key) == null || !attribute.isWritable()) {
					logger.error("found unmapped attribute {}", key);
					continue;
				}

				// Only STRING and PASSWORD types are written. A scalar of any other mapped type is
				// silently left out of the entry.
				if (attribute.getAttributeType().equals(AttributeType.STRING)) {
					entry.add(key, new String[] { objectRepresentation.get(key).toString() });
				} else if (attribute.getAttributeType().equals(AttributeType.PASSWORD)) {
					pw = hashPasswordIfNecessary((String) objectRepresentation.get(key));
					entry.add(key, new String[] { pw });
				}
			}
			// Object classes are added after the mapped attributes, and the entry is sent in a
			// single add call.
			addObjectClasses(entry);
			connection.add(entry);
			return objectRepresentation;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The objectClasses setting is split on commas with no trimming. "inetOrgPerson,posixAccount"
	 * gives two values, but "a, b" yields " b" with a leading space. If the key is missing, split
	 * throws NullPointerException and create fails.
	 */
	private void addObjectClasses(Entry entry) throws Exception {
		String objectClasses = config.get(CONFIG_KEY_OBJECTCLASSES);
		String[] splitted = objectClasses.split(",");
		entry.add("objectClass", splitted);
	}

	/**
	 * Builds one REPLACE modification per usable key and sends them all in a single modify call,
	 * so attributes absent from the map are left untouched in the directory.
	 */
	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
		logger.info("update {}", id);
		// From here on id holds the full DN. Both the modify target and the skip check below
		// compare against that DN, not the bare uid.
		id = "uid=" + id + "," + baseDn;
		List<Modification> modifications = new ArrayList<>();
		try {
			Object o = null;
			TargetSystemAttribute attribute = null;
			for (String key : objectRepresentation.keySet()) {
				logger.debug("update key {}", key);

				o = objectRepresentation.get(key);
				// As in create, list values replace the attribute's whole value set without any
				// mapping check.
				if (o instanceof List) {
					List<String> list = (List) o;
					String[] values = list.toArray(new String[list.size()]);
					modifications.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, new DefaultAttribute(key, values)));
					continue;
				}

				attribute = targetSystemAttributesMap.get(key);

				logger.debug("not a list key {}", key);
				if (attribute == null || o == null || !attribute.isWritable()) {
					logger.error("found unmapped attribute {}", key);
					continue;
				}
				// skip values equal to the dn of the entry
				if (o != null && o.toString().equals(id)) {
					continue;
				}

				if (attribute.getAttributeType().equals(AttributeType.STRING)) {
					modifications.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, new DefaultAttribute(key, new String[] { o.toString() })));
				} else if (attribute.getAttributeType().equals(AttributeType.PASSWORD)) {
					String pw = hashPasswordIfNecessary((String) objectRepresentation.get(key));
					modifications.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, new DefaultAttribute(key, new String[] { pw })));
				}
			}

			connection.modify(id, modifications.toArray(new Modification[modifications.size()]));
			return objectRepresentation;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns true whenever the delete call returns. A missing entry or a refused delete surfaces
	 * as the thrown LdapException.
	 */
	@Override
	public boolean delete(String id) throws Exception {
		logger.debug("delete {}", id);
		id = "uid=" + id + "," + baseDn;
		try {
			connection.delete(id);
			return true;
		} catch (LdapException e) {
			throw e;
		}
	}

	@Override
	public Map<String, Object> disable(String id) throws Exception {
		return null;
	}

	/**
	 * Looks up exactly one entry by its DN with OBJECT scope. An empty attribute list asks the
	 * server for all user attributes. Returns null when no entry comes back, otherwise the mapped
	 * attributes of that entry.
	 */
	@Override
	public Map<String, Object> find(String id) throws Exception {
		logger.debug("find entry {}", id);
		try {
			Dn systemDn = new Dn("uid=" + id + "," + baseDn);
			long start = System.currentTimeMillis();
			EntryCursor cursor = connection.search(systemDn, "(objectclass=*)", SearchScope.OBJECT, new String[0]);
			logger.debug("search for {} performed in [{}ms]", id, (System.currentTimeMillis() - start));
			Iterator iterator = cursor.iterator();
			if (iterator.hasNext()) {
				Entry entry = (Entry) iterator.next();
				cursor.close();
				return resultToMap(entry);
			}
			logger.debug("no results found");
			cursor.close();
			return null;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Collects every match under the base DN into memory. The start, number and sort arguments do
	 * not limit or order the result.
	 */
	@Override
	public List<Map<String, Object>> find(SearchCriteria criteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		logger.debug("find entries by criteria {}", criteria);
		try {
			long startTime = System.currentTimeMillis();
			String filterString = getFilterStringFromCriteria(criteria);
			EntryCursor cursor = connection.search(baseDn, filterString, SearchScope.SUBTREE, new String[0]);
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			int count = 0;
			for (Entry entry : cursor) {
				result.add(resultToMap(entry));
				count++;
			}

			logger.info("{} results found in {} ms", count, (System.currentTimeMillis() - startTime));
			cursor.close();
			return result;
		} catch (Exception e) {
			logger.error("can not search on criteria {} ", criteria, e);
			throw e;
		}
	}

	/**
	 * Builds an AND filter from the criteria whose keys are mapped, writing the mapped attribute
	 * name into each term. For example, mail EQUALS "a*b" with cn PRESENT gives
	 * "(&(mail=a\2ab)(cn=*))". If every key is unmapped, the result is "(&)".
	 */
	private String getFilterStringFromCriteria(SearchCriteria criteria) {
		// With no criteria at all, every entry under the base matches.
		if (criteria.size() == 0) {
			return "(objectClass=*)";
		}
		StringBuffer buffer = new StringBuffer(FILTER_AND);
		TargetSystemAttribute attribute;
		for (SearchCriterium criterium : criteria.getCriteria()) {
			attribute = targetSystemAttributesMap.get(criterium.getKey());
			if (attribute == null) {
				continue;
			}

			if (criterium.getSearchOperation() == SearchOperation.EQUALS) {
				// Values are escaped by FilterEncoder, so characters such as *, ( and ) in user
				// input match literally instead of changing the filter.
				buffer.append(ROUND_BRACKET_OPEN).append(attribute.getName()).append(FILTER_EQUALS).append(FilterEncoder.encodeFilterValue(String.valueOf(criterium.getValue()))).append(ROUND_BRACKET_CLOSE);
			} else if (criterium.getSearchOperation() == SearchOperation.NOT_EQUALS) {
				buffer.append(ROUND_BRACKET_OPEN).append(NOT).append(ROUND_BRACKET_OPEN).append(attribute.getName()).append(FILTER_EQUALS).append(FilterEncoder.encodeFilterValue(String.valueOf(criterium.getValue()))).append(ROUND_BRACKET_CLOSE).append(ROUND_BRACKET_CLOSE);
			} else if (criterium.getSearchOperation() == SearchOperation.PRESENT) {
				buffer.append(ROUND_BRACKET_OPEN).append(attribute.getName()).append(FILTER_EQUALS).append("*").append(ROUND_BRACKET_CLOSE);
			}
		}
		buffer.append(ROUND_BRACKET_CLOSE);
		logger.info("the filter to be used is {}", buffer.toString());
		return buffer.toString();
	}

	@Override
	public Map<String, Object> archive(String id) throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) throws Exception {
		return null;
	}

	/**
	 * Returns null for anything that is not an Entry. Attributes are matched by their name as the
	 * server returned it. If a conversion fails, the error is logged and the map built so far is
	 * returned.
	 */
	@Override
	public Map<String, Object> resultToMap(Object o) {
		if (o instanceof Entry) {
			Entry entry = (Entry) o;
			Map<String, Object> map = new HashMap<>();
			try {
				for (Attribute attr : entry.getAttributes()) {

					if (targetSystemAttributesMap.containsKey(attr.getUpId())) {
						TargetSystemAttribute tsa = targetSystemAttributesMap.get(attr.getUpId());
						// Only readable mapped attributes reach the result, so write-only ones
						// such as a password flag stay out of it.
						if (tsa != null && tsa.isReadable()) {
							putAttributeInMap(map, tsa, attr);
						}
					} else {
						logger.error("not mapped {}", attr.getUpId());
					}
				}
			} catch (Exception e) {
				logger.error("can not map result {}", o, e);
			}
			return map;
		}
		return null;
	}

	/**
	 * STRING attributes become a plain String when they hold exactly one value and a List of
	 * Strings otherwise. A two-valued mail, for example, comes back as a list. Attributes of any
	 * other type are not put in the map.
	 */
	private void putAttributeInMap(Map<String, Object> map, TargetSystemAttribute targetSystemAttribute, Attribute attr) throws LdapInvalidAttributeValueException, NoSuchAlgorithmException {
		if (targetSystemAttribute.getAttributeType().equals(AttributeType.STRING)) {
			logger.debug("attribute {} is of type STRING values are of size {}", targetSystemAttribute.getName(), attr.size());
			if (attr.size() == 1) {
				map.put(targetSystemAttribute.getName(), attr.getString());
			} else {
				List<String> valueList = new ArrayList<>();
				for (Iterator<Value> values = attr.iterator(); values.hasNext();) {
					valueList.add(values.next().getString());
				}
				map.put(targetSystemAttribute.getName(), valueList);
			}
		} else if (targetSystemAttribute.getAttributeType().equals(AttributeType.PASSWORD)) {
			// The password value is read as raw bytes and decoded with the platform default
			// charset.
			map.put(targetSystemAttribute.getName(), new String(attr.getBytes()));
			logger.debug("attribute {} is of type PASSWORD", targetSystemAttribute.getName());
		} 
	}

	/**
	 * Reconnects with the stored configuration whenever the connection is missing or reports not
	 * connected. If binding fails again, the exception propagates out of ping and the field stays
	 * null.
	 */
	@Override
	public boolean ping() throws Exception {
		// After a failed reconnect the field is null, and the next ping tries again.
		boolean connected = connection != null && connection.isConnected();
		if (!connected) {
			logger.info("suffered from connection loss, trying to recover");
			if (connection != null) {
				connection.close();
			}
			initializeConnection(config);
			connected = connection.isConnected();
			logger.info("dammit recovered from connection loss {}", connected);
		}
		return connected;
	}

	/**
	 * Checks the required keys in a fixed order: host, port, username, password, baseDn. Because
	 * the checks form an else-if chain, only the first empty key is reported.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws Exception {
		List<String> emptyFields = new ArrayList<>();
		if (StringUtils.isEmpty(config.get(CONFIG_KEY_HOST))) {
			logger.error("can not find key {} in config", CONFIG_KEY_HOST);
			emptyFields.add(CONFIG_KEY_HOST);
		} else if (StringUtils.isEmpty(config.get(CONFIG_KEY_PORT))) {
			logger.error("can not find key {} in config", CONFIG_KEY_PORT);
			emptyFields.add(CONFIG_KEY_PORT);
		} else if (StringUtils.isEmpty(config.get(CONFIG_KEY_USERNAME))) {
			logger.error("can not find key {} in config", CONFIG_KEY_USERNAME);
			emptyFields.add(CONFIG_KEY_USERNAME);
		} else if (StringUtils.isEmpty(config.get(CONFIG_KEY_PASSWORD))) {
			logger.error("can not find key {} in config", CONFIG_KEY_PASSWORD);
			emptyFields.add(CONFIG_KEY_PASSWORD);
		} else if (StringUtils.isEmpty(config.get(CONFIG_KEY_BASEDN))) {
			logger.error("can not find key {} in config", CONFIG_KEY_BASEDN);
			emptyFields.add(CONFIG_KEY_BASEDN);
		}

		if (!emptyFields.isEmpty()) {
			throw new InvalidConfigurationException("invalid configuration -> empty fields " + emptyFields.toString());
		}

		// Validates only that an optional timeout parses as an integer. Its range and the port's
		// format are not checked here.
		if (config.get(CONFIG_KEY_TIMEOUT) != null) {
			try {
				Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT));
			} catch (Exception e) {
				throw new InvalidConfigurationException("the value for the timeout [" + config.get(CONFIG_KEY_TIMEOUT) + "] is not a valid integer ");

			}
		}
	}

	/**
	 * Like the criteria find, this returns every match and ignores the paging and sort arguments.
	 */
	@Override
	public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		logger.debug("findIds by criteria {}", searchCriteria);
		try {
			long startTime = System.currentTimeMillis();
			String filterString = getFilterStringFromCriteria(searchCriteria);
			// The returned ids are the uid of each matching entry, as find, update and delete take
			// them; an entry without uid has no such id and is left out.
			EntryCursor cursor = connection.search(baseDn, filterString, SearchScope.SUBTREE, new String[] { "uid" });
			List<String> result = new ArrayList<>();
			int count = 0;
			// The cursor is closed in a finally block, so it is released even when reading an
			// entry throws partway through.
			try {
				for (Entry entry : cursor) {
					if (entry.get("uid") != null) {
						result.add(entry.get("uid").get().getString());
						count++;
					}
				}
			} finally {
				cursor.close();
			}

			logger.info("findIds {} results found in {} ms", count, (System.currentTimeMillis() - startTime));
			return result;
		} catch (Exception e) {
			logger.error("findIds can not search on criteria {} ", searchCriteria, e);
			throw e;
		}
	}

	@Override
	public DeltaResult findDelta(String deltaIdentifier) throws Exception {
		throw new Exception("delta not implemented");		
	}
}
