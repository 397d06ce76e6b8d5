/*
 * Implements the connector contract against an LDAP directory with the Apache Directory LDAP
 * client API. Construction validates the configuration through the superclass, opens and binds one
 * network connection, then makes sure the base DN exists, adding it as an organizationalUnit when
 * a subtree search under it returns nothing. Create, update and delete address entries directly by
 * DN, while the criteria searches build an AND filter from configured target system attributes and
 * run a subtree search under the base DN. Returned entries become maps keyed by attribute name,
 * keeping only configured STRING and PASSWORD attributes. Every operation shares the single
 * connection, which ping rebuilds from the stored configuration when it is lost.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.AttributeType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SearchOperation;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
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
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Current fields implemented in the LdapConnector: -
 * {@link #CONFIG_KEY_BASEDN} - {@link #CONFIG_KEY_HOST} -
 * {@link #CONFIG_KEY_PASSWORD} - {@link #CONFIG_KEY_PORT} -
 * {@link #CONFIG_KEY_SSL} - {@link #CONFIG_KEY_TIMEOUT} -
 * {@link #CONFIG_KEY_TRUSTSTORE} - {@link #CONFIG_KEY_TRUSTSTOREPASSWORD} -
 * {@link #CONFIG_KEY_USERNAME}
 *
 */
public class LdapConnector extends Connector {

	// LDAP filter strings
	private static final String FILTER_EQUALS = "=";
	/**
	 * Building blocks for the filters made in getFilterStringFromCriteria; FILTER_AND opens the
	 * conjunction and one ROUND_BRACKET_CLOSE appended at the end closes it.
	 */
	private static final String ROUND_BRACKET_CLOSE = ")";
	private static final String ROUND_BRACKET_OPEN = "(";
	private static final String NOT = "!";
	private static final String FILTER_AND = "(&";

	// the logger
	private static final Logger logger = LogManager.getLogger(LdapConnector.class);

	/** the configuration parameter key for the timeout */
	public static final String CONFIG_KEY_TIMEOUT = "timeout";
	/** the configuration parameter key for LDAP host */
	public static final String CONFIG_KEY_HOST = "host";
	/** the configuration parameter key for the LDAP port */
	public static final String CONFIG_KEY_PORT = "port";
	/** the configuration parameter key for the LDAP username */
	public static final String CONFIG_KEY_USERNAME = "username";
	/** the configuration parameter key for the LDAP password */
	public static final String CONFIG_KEY_PASSWORD = "password";
	/** the configuration parameter key for the LDAP baseDn */
	public static final String CONFIG_KEY_BASEDN = "baseDn";
	/** the configuration parameter key for the ssl flag */
	public static final String CONFIG_KEY_SSL = "ssl";
	/** the configuration parameter key for the truststore */
	public static final String CONFIG_KEY_TRUSTSTORE = "truststore";
	/** the configuration parameter key for the truststore password */
	public static final String CONFIG_KEY_TRUSTSTOREPASSWORD = "truststorePassword";

	/**
	 * Shared by every operation; set to null when a bind fails and replaced by
	 * initializeConnection when ping reconnects.
	 */
	private LdapConnection connection = null;
	/**
	 * Search base for the criteria searches; checkBasedn creates it if a search under it finds
	 * nothing.
	 */
	private String baseDn = null;

	/**
	 * constructs a new {@link LdapConnector}
	 *
	 * @param config
	 *            the configuration of the connection and the config settings
	 * @param targetSystemAttributes
	 *            the list of {@link TargetSystemAttribute} for the connections
	 */
	public LdapConnector(final Map<String, String> config, final List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		// The superclass runs checkConfiguration and the primary key lookup first, so a missing
		// host, port, username, password or baseDn fails before any network activity.
		super(config, targetSystemAttributes);
		long start = System.currentTimeMillis();
		logger.debug("constructing a new {}", LdapConnector.class);
		// The connection must be bound before checkBasedn, which searches and possibly writes
		// under baseDn.
		initializeConnection(config);
		this.baseDn = config.get(CONFIG_KEY_BASEDN);
		checkBasedn();
		logger.debug("constructing a new {} done in {} ms", LdapConnector.class, System.currentTimeMillis() - start);
	}

	private void initializeConnection(final Map<String, String> config) throws Exception {
		final LdapConnectionConfig ldapConfig = new LdapConnectionConfig();
		ldapConfig.setLdapHost(config.get(CONFIG_KEY_HOST));
		// The port is not checked as a number by checkConfiguration, so a non-numeric value throws
		// NumberFormatException here.
		ldapConfig.setLdapPort(Integer.parseInt(config.get(CONFIG_KEY_PORT)));
		// Defaults to 1000 ms when no timeout key is given; the same value is used for both the
		// config and the connection timeout.
		int timeout = 1000;
		if (config.get(CONFIG_KEY_TIMEOUT) != null) {
			timeout = Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT));
		}
		ldapConfig.setTimeout(timeout);
		// Boolean.valueOf is true only for the text "true" in any case; a missing or other value
		// leaves SSL off.
		final boolean useSsl = Boolean.valueOf(config.get(CONFIG_KEY_SSL));
		if (useSsl) {
			ldapConfig.setUseSsl(true);
			// With SSL on, only TLSv1.2 is offered.
			ldapConfig.setEnabledProtocols(new String[] { "TLSv1.2" });
			ldapConfig.setSslProtocol("TLSv1.2");
			if (config.get(CONFIG_KEY_TRUSTSTORE) != null) {
				// These are JVM-wide system properties, so they apply to the whole process, not
				// only this connection; a truststore entry needs a truststorePassword entry too,
				// because System.setProperty rejects a null value.
				System.setProperty("javax.net.ssl.trustStore", config.get(CONFIG_KEY_TRUSTSTORE));
				System.setProperty("javax.net.ssl.trustStorePassword", config.get(CONFIG_KEY_TRUSTSTOREPASSWORD));
			}
		}
		try {
			this.connection = new LdapNetworkConnection(ldapConfig);
			this.connection.setTimeOut(timeout);
			// Binds with the configured username (a DN) and password; an authentication failure
			// leads into the catch block below.
			this.connection.bind(config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_PASSWORD));
		} catch (final Exception e) {
			// No unbound connection is kept: it is closed. The original exception reaches the
			// caller, and a failed reconnect from ping leaves connection null.
			if (this.connection != null) {
				this.connection.close();
			}
			this.connection = null;
			logger.debug("can not connect to ldap on host [{}] port [{}] ssl [{}] username [{}] ", config.get(CONFIG_KEY_HOST), config.get(CONFIG_KEY_PORT), config.get(CONFIG_KEY_SSL), config.get(CONFIG_KEY_USERNAME));
			throw e;
		}
	}

	/**
	 * Counts baseDn as present if a subtree search there finds any entry. Otherwise baseDn is added
	 * as an organizationalUnit, so construction can write to the directory.
	 */
	private void checkBasedn() throws Exception {
		boolean found = false;
		Entry entry = null;
		try {
			try {
				Dn systemDn = new Dn(this.baseDn);
				long start = System.currentTimeMillis();
				// Only the dn attribute is requested, and only the first entry is read, since the
				// search just tests whether anything exists under the base.
				final EntryCursor cursor = this.connection.search(systemDn, "(objectClass=*)", SearchScope.SUBTREE, new String[] { "dn" });
				logger.info("search for {} performed in {} ms", systemDn, System.currentTimeMillis() - start);
				final Iterator<Entry> iterator = cursor.iterator();
				if (iterator.hasNext()) {
					entry = iterator.next();
					found = true;
				}
				cursor.close();
			} catch (Exception e) {
				// Exceptions, here and in the outer catch, propagate unchanged, so a failed search
				// or add makes the constructor fail.
				throw e;
			}
			if (!found) {
				logger.error("the basedn [" + this.baseDn + "] is not existing, trying to create....");
				entry = new DefaultEntry(this.baseDn);
				// The entry gets only the objectClass values; its RDN comes from baseDn itself.
				entry.add("objectClass", new String[] { "top","organizationalUnit" });
				this.connection.add(entry);
				logger.info("the basedn [" + this.baseDn + "] created ");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public Map<String, Object> create(final String id, final Map<String, Object> objectRepresentation) throws Exception {
		logger.debug("create {} objectRepesentation {}", id, objectRepresentation.keySet());
		try {
			Object o = null;
			final Entry entry = new DefaultEntry(id);
			TargetSystemAttribute attribute = null;
			for (final String key : objectRepresentation.keySet()) {
				logger.debug("create key {}", key);
				o = objectRepresentation.get(key);
				if (o != null) {
					// List values are added as a multi-valued attribute without checking the
					// attribute mapping; each element must be a String for toArray into String[].
					if (o instanceof List<?>) {
						final List<String> list = (List<String>) o;
						String[] values = list.toArray(new String[list.size()]);
						entry.add(key, values);
					} else {
						logger.debug("not a list key {}", key);
						// Scalar values are only written when the key names a configured target
						// system attribute; unmapped keys are logged and left out of the entry.
						attribute = this.targetSystemAttributesMap.get(key);
						logger.debug("got the attribute {}", attribute);
						if (attribute != null && objectRepresentation.get(key) != null) {
							// STRING attributes take the value's toString, so numbers or booleans
							// are stored as text.
							if (attribute.getAttributeType().equals(AttributeType.STRING)) {
								entry.add(key, new String[] { objectRepresentation.get(key).toString() });
							} else if (attribute.getAttributeType().equals(AttributeType.PASSWORD)) {
								// PASSWORD values must already be a String, since they are cast
								// rather than converted; attribute types other than STRING and
								// PASSWORD are skipped without a log.
								entry.add(key, new String[] { (String) objectRepresentation.get(key) });
							}
						} else {
							logger.error("found unmapped attribute {}", key);
						}
					}
				}
			}
			// One add request carries every collected attribute; if the DN already exists or the
			// schema rejects the entry, the library exception propagates.
			this.connection.add(entry);
			return objectRepresentation;
		} catch (final Exception e) {
			throw e;
		}
	}

	@Override
	public Map<String, Object> update(final String id, final Map<String, Object> objectRepresentation) throws Exception {
		logger.info("update {}", id);
		final List<Modification> modifications = new ArrayList<Modification>();
		try {
			Object o = null;
			for (final String key : objectRepresentation.keySet()) {
				logger.debug("update key {}", key);
				o = objectRepresentation.get(key);
				// A list replaces all values of the attribute; an empty list yields a replace with
				// no values, which in LDAP removes the attribute.
				if (o instanceof List<?>) {
					final List<String> list = (List<String>) o;
					String[] values = list.toArray(new String[list.size()]);
					modifications.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, new DefaultAttribute(key, values)));
				} else {
					logger.debug("not a list key {}", key);
					// Null values are left untouched, and a scalar whose text equals the DN itself
					// is not written back, so a key carrying the entry's own DN produces no
					// modification.
					if (o != null && !o.toString().equals(id)) {
						modifications.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, new DefaultAttribute(key, o.toString())));
					}
				}
			}
			this.connection.modify(id, modifications.toArray(new Modification[modifications.size()]));
			return objectRepresentation;
		} catch (final Exception e) {
			throw e;
		}
	}

	@Override
	public boolean delete(final String id) throws Exception {
		logger.debug("delete {}", id);
		// Returns true once the delete request succeeds; any failure, including a missing entry
		// reported by the server, is thrown rather than turned into false.
		try {
			this.connection.delete(id);
			return true;
		} catch (final LdapException e) {
			throw e;
		}
	}

	@Override
	public Map<String, Object> disable(final String id) throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> find(final String id) throws Exception {
		logger.debug("find entry {}", id);
		try {
			Dn systemDn = new Dn(id);
			long start = System.currentTimeMillis();
			// OBJECT scope reads only the entry named by id, and an empty attribute list asks the
			// server for all user attributes.
			final EntryCursor cursor = this.connection.search(systemDn, "(objectclass=*)", SearchScope.OBJECT, new String[] {});
			logger.debug("search for {} performed in [{}ms]", id, System.currentTimeMillis() - start);
			final Iterator<Entry> iterator = cursor.iterator();
			if (iterator.hasNext()) {
				final Entry entry = iterator.next();
				cursor.close();
				// The cursor is closed before returning the mapped entry, because the return skips
				// the close further down.
				return resultToMap(entry);
			} else {
				logger.debug("no results found");
			}
			cursor.close();
		} catch (final Exception e) {
			throw e;
		}
		return null;
	}

	@Override
	public List<Map<String, Object>> find(final SearchCriteria searchCriteria, final int start, final int number, final SortCriteria sortCriteria) throws Exception {
		logger.debug("find entries by criteria {}", searchCriteria);
		String filterString = null;
		try {
			long startTime = System.currentTimeMillis();
			filterString = getFilterStringFromCriteria(searchCriteria);
			// The filter string is passed as text, so the escaping in getFilterStringFromCriteria
			// is what keeps criterion values from changing the filter structure.
			EntryCursor cursor = connection.search(baseDn, filterString, SearchScope.SUBTREE, new String[] {});
			List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
			int count = 0;
			for (Entry entry : cursor) {
				objects.add(resultToMap(entry));
				count++;
			}
			logger.info("{} results found in {} ms", count, System.currentTimeMillis() - startTime);
			cursor.close();
			return objects;
		} catch (final Exception e) {
			logger.error("can not search on criteria {} ", searchCriteria, e);
			throw e;
		}
	}

	/**
	 * Joins the criteria with AND, for example EQUALS on cn with John plus NOT_EQUALS on sn with
	 * Doe gives "(&(cn=John)(!(sn=Doe)))". Criteria whose key is not a configured attribute, or
	 * whose operation is none of EQUALS, NOT_EQUALS and PRESENT, are dropped, and with no usable
	 * criteria the result is "(&)".
	 */
	private String getFilterStringFromCriteria(SearchCriteria searchCriteria) {
		StringBuffer buffer = new StringBuffer(FILTER_AND);
		TargetSystemAttribute attribute = null;
		for (SearchCriterium criterium : searchCriteria.getCriteria()) {
			attribute = targetSystemAttributesMap.get(criterium.getKey());
			if (attribute != null) {
				if (criterium.getSearchOperation() == SearchOperation.EQUALS) {
					buffer.append(ROUND_BRACKET_OPEN).append(attribute.getName()).append(FILTER_EQUALS).append(escapeFilterValue(criterium.getValue())).append(ROUND_BRACKET_CLOSE);
				} else if (criterium.getSearchOperation() == SearchOperation.NOT_EQUALS) {
					buffer.append(ROUND_BRACKET_OPEN).append(NOT).append(ROUND_BRACKET_OPEN).append(attribute.getName()).append(FILTER_EQUALS).append(escapeFilterValue(criterium.getValue())).append(ROUND_BRACKET_CLOSE).append(ROUND_BRACKET_CLOSE);
				} else if (criterium.getSearchOperation() == SearchOperation.PRESENT) {
					// PRESENT ignores the criterion value and matches entries holding the
					// attribute at all, such as "(mail=*)".
					buffer.append(ROUND_BRACKET_OPEN).append(attribute.getName()).append(FILTER_EQUALS).append("*").append(ROUND_BRACKET_CLOSE);
				}
			}
		}
		buffer.append(ROUND_BRACKET_CLOSE);
		logger.info("the filter to be used is {}", buffer.toString());
		return buffer.toString();
	}

	// escapes the special characters of an LDAP filter value (RFC 4515)
	private static String escapeFilterValue(Object value) {
		// String.valueOf turns a null value into the text "null", which is then matched literally.
		String s = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(s.length());
		// Each special character becomes a backslash and its two hex digits, so "a*b" turns into
		// "a\2ab" and the star matches only itself instead of acting as a wildcard.
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	public Map<String, Object> archive(final String id) throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> unarchive(final String id) throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> resultToMap(final Object rawResult) {
		// Anything other than an Entry gives null; for an Entry the result is always a map,
		// possibly empty.
		if (rawResult instanceof Entry) {
			Entry entry = (Entry) rawResult;
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				for (Attribute attr : entry.getAttributes()) {
					// Attributes are matched by the name as the server returned it, so the
					// configured name must have the same spelling and case.
					if (this.targetSystemAttributesMap.containsKey(attr.getUpId())) {
						putAttributeInMap(map, this.targetSystemAttributesMap.get(attr.getUpId()), attr);
					} else {
						logger.error("not mapped {}", attr.getUpId());
					}
				}
			} catch (Exception e) {
				// A mapping failure is logged and the attributes mapped so far are still returned,
				// so callers may get a partial map instead of an exception.
				logger.error("can not map result {}", rawResult, e);
			}
			return map;
		}
		return null;
	}

	private void putAttributeInMap(Map<String, Object> map, final TargetSystemAttribute targetSystemAttribute, final Attribute attr) throws LdapInvalidAttributeValueException, NoSuchAlgorithmException {
		if (targetSystemAttribute.getAttributeType().equals(AttributeType.STRING)) {
			logger.debug("attribute {} is of type STRING values are of size {}", targetSystemAttribute.getName(), attr.size());
			// A single value is stored as a String and anything else as a List, so one attribute
			// can come back as either type depending on how many values the entry holds; zero
			// values give an empty list.
			if (attr.size() == 1) {
				map.put(targetSystemAttribute.getName(), attr.getString());
			} else {
				List<String> valueList = new ArrayList<String>();
				for (Iterator<Value> values = attr.iterator(); values.hasNext();) {
					valueList.add(values.next().getString());
				}
				map.put(targetSystemAttribute.getName(), valueList);
			}
		} else if (targetSystemAttribute.getAttributeType().equals(AttributeType.PASSWORD)) {
			// Only the first value's bytes are read and decoded with the platform default charset;
			// configured attributes of other types are left out of the map.
			map.put(targetSystemAttribute.getName(), new String(attr.getBytes()));
			logger.debug("attribute {} is of type PASSWORD", targetSystemAttribute.getName());
		}
	}

	/**
	 * When the connection is lost, it reconnects and rebinds with the stored configuration. A
	 * failed reconnect throws instead of returning false, and the next ping tries again.
	 */
	@Override
	public boolean ping() throws Exception {
		// A connection that was never bound or was nulled after a failed bind counts as lost, just
		// like a dropped one.
		boolean connected = this.connection != null && this.connection.isConnected();
		if (!connected) {
			logger.info("suffered from connection loss, trying to recover");
			initializeConnection(this.config);
			// Reached only when initializeConnection did not throw, so connection is non-null
			// here.
			connected = this.connection.isConnected();
			logger.info("dammit recovered from connection loss {}", connected);
		}
		return connected;
	}

	@Override
	public void checkConfiguration(final Map<String, String> config) throws Exception {
		// The else-if chain stops at the first empty key in the order host, port, username,
		// password, baseDn, so the exception names at most one field.
		final List<String> emptyFields = new ArrayList<String>();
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

		// The timeout is optional, but when present it must parse as an int so
		// initializeConnection can use it.
		if (config.get(CONFIG_KEY_TIMEOUT) != null) {
			try {
				Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT));
			} catch (Exception e) {
				throw new InvalidConfigurationException("the value for the timeout [" + config.get(CONFIG_KEY_TIMEOUT) + "] is not a valid integer ");
			}
		}

	}

	@Override
	public List<String> findIds(final SearchCriteria searchCriteria, final int start, final int number, final SortCriteria sortCriteria) throws Exception {
		logger.debug("findIds by criteria {}", searchCriteria);
		String filterString = null;
		try {
			long startTime = System.currentTimeMillis();
			filterString = getFilterStringFromCriteria(searchCriteria);
			// Only cn is requested, and the list holds the first cn value of each match rather
			// than the DN; every matching entry must carry cn, since a missing one makes entry.get
			// return null.
			EntryCursor cursor = connection.search(baseDn, filterString, SearchScope.SUBTREE, new String[] { "cn" });
			List<String> dns = new ArrayList<>();
			int count = 0;
			for (Entry entry : cursor) {
				dns.add(entry.get("cn").get().getString());
				count++;
			}
			logger.info("findIds {} results found in {} ms", count, System.currentTimeMillis() - startTime);
			cursor.close();
			return dns;
		} catch (final Exception e) {
			logger.error("findIds can not search on criteria {} ", searchCriteria, e);
			throw e;
		}
	}

	@Override
	public DeltaResult findDelta(String deltaIdentifier) throws Exception {
		throw new Exception("delta not implemented");
	}

}
