/*
 * Connects provisioning operations to a REST service rooted at the configured url, exchanging JSON
 * maps with it. Create POSTs to the base URL, and lookups POST a Query to base URL plus "/search".
 * Update and delete first call find(id), then act on the record's _links.self.href, so both depend
 * on the search returning exactly one match. The constructor sets baseURL once and every request
 * builds on it. The HTTP client, timeouts, primary key attribute and parse type come from the base
 * class.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.api.util.Criterium;
import be.dradavia.iam.api.util.Query;
import be.dradavia.iam.provisioning.connectors.rest.RestConnectorBase;
import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.HttpClient;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.AuthenticationType;
import be.dradavia.util.Constants;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.http.HttpMethod;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DradaviaEntitlementAssignmentConnector extends RestConnectorBase {

	private static final Logger logger = LogManager.getLogger(DradaviaEntitlementAssignmentConnector.class);

	public static final String CONFIG_KEY_URL = "url";

	public static final String CONFIG_KEY_VERSION = "version";

	/**
	 * Set only from the "url" config value and null if that key is absent; create posts to it
	 * directly, lookups append "/search" and ping appends "/".
	 */
	private String baseURL = null;

	public DradaviaEntitlementAssignmentConnector(Map<String, String> config, List<TargetSystemAttribute> attributes)
			throws Exception {
		super(config, attributes);
		long start = System.currentTimeMillis();
		logger.info("constructing a new {}", DradaviaEntitlementAssignmentConnector.class);
		this.baseURL = config.get(CONFIG_KEY_URL);

		logger.info("constructing a new {} done in {} ms", DradaviaEntitlementAssignmentConnector.class,
				(System.currentTimeMillis() - start));
	}

	/**
	 * Serializes the map as JSON and POSTs it to baseURL; id is used only for logging. A 200 or
	 * 201 body is parsed by resultToMap. Any other status or exception is logged and returned as
	 * null, not thrown, so null means failure to the caller.
	 */
	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) {
		long start = System.currentTimeMillis();
		logger.debug("create {} objectRepresentation {}", id, objectRepresentation);
		try {
			String url = this.baseURL ;
			logger.debug("posting {} to url {}", objectRepresentation, url);

			HttpClient.Response response = httpClient.request(url, HttpMethod.POST,
					Constants.objectMapper.writeValueAsString(objectRepresentation), connectTimeout, requestTimeout);
			logger.info("posting to url {} done in {}ms", url, (System.currentTimeMillis() - start));

			if (response.getCode() == 201 || response.getCode() == 200) {
				return this.resultToMap(response.getBody());
			} else {
				logger.info("error posting {}", response.getCode());
				// Throwing here sends a non-success status into the catch below, which turns it
				// into a null result; the response body becomes the message.
				throw new Exception(response.getBody());
			}

		} catch (Exception e) {
			logger.error("can not create object with id {} {}", id, objectRepresentation, e);
			return null;
		}
	}

	/**
	 * Locates the record through find(id) and PUTs the full representation to its self link; only
	 * status 200 counts as success. A missing record, another status, or any exception, including
	 * one thrown by find, gives null.
	 */
	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) {
		long start = System.currentTimeMillis();
		logger.debug("update {} objectRepresentation {}", id, objectRepresentation);
		try {
			Map<String, Object> found = find(id);
			if (found == null) {
				return null;
			}
			String url = this.getSelfHref(found);

			logger.debug("putting {} to url {}", objectRepresentation, url);

			HttpClient.Response response = httpClient.request(url, HttpMethod.PUT,
					Constants.objectMapper.writeValueAsString(objectRepresentation), connectTimeout, requestTimeout);
			logger.info("putting to url {} done in {}ms", url, (System.currentTimeMillis() - start));

			if (response.getCode() == 200) {
				return this.resultToMap(response.getBody());
			} else {
				throw new Exception(response.getBody());
			}

		} catch (Exception e) {
			logger.error("can not update object with id {} {}", id, objectRepresentation, e);
			return null;
		}
	}

	/**
	 * Reads found._links.self.href, so {"_links":{"self":{"href":"h"}}} yields "h". A missing
	 * level fails with an exception that the callers' catch blocks turn into a null or false
	 * result.
	 */
	private String getSelfHref(Map<String, Object> found) {
		Map m = (Map) found.get("_links");
		m = (Map) m.get("self");
		return (String) m.get("href");
	}

	/**
	 * Uses the same find-then-self-link path as update, then sends DELETE. Status 200 or 204 gives
	 * true. A missing record, any other status or an exception gives false.
	 */
	@Override
	public boolean delete(String id) {
		long start = System.currentTimeMillis();
		logger.debug("delete {}", id);
		try {
			Map<String, Object> found = find(id);
			if (found == null) {
				return false;
			}
			String url = getSelfHref(found);

			logger.debug("deleting url {}", url);
			HttpClient.Response response = httpClient.request(url, HttpMethod.DELETE, connectTimeout, requestTimeout);

			if (response.getCode() == 200 || response.getCode() == 204) {
				logger.info("delete {} done in {}ms", url, (System.currentTimeMillis() - start));
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			logger.error("can not delete object with id {} {}", id, e);
			return false;
		}

	}

	/**
	 * Searches on the primary key attribute's name equal to id, with fixed 5000 ms connect and
	 * request timeouts rather than the configured ones. A successful search gives the single match
	 * or null. A 404 falls through to the final null. Any other failure is logged and rethrown.
	 */
	@Override
	public Map<String, Object> find(String id) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("find entry {}", id);
		try {
			Query query = new Query(new Criterium(primaryKeyAttribute.getName(), id));

			String url = this.baseURL + "/search";
			logger.debug("finding url {} id {} ", url, id);
			HttpClient.Response response = httpClient.request(url, HttpMethod.POST,
					Constants.objectMapper.writeValueAsString(query), 5000, 5000);
			if (response != null && response.isSucces()) {
				logger.info("finding {} done in {}ms", url, (System.currentTimeMillis() - start));
				logger.info("body {}", response.getBody());
				Map m = this.resultToMap(response.getBody());
				logger.info("m {}", m);
				m = (Map) m.get("page");
				logger.info("mm {}", m);
				// Exactly one match is required. equals(1) compares with an Integer, so the parsed
				// count must be that type. A missing totalElements throws.
				if (m != null && m.get("totalElements").equals(1)) {
					logger.info("exactly one entry found");
					// Parses the body again and returns the first element of
					// _embedded.entitlementassignment.
					List entries = (List) ((Map) this.resultToMap(response.getBody()).get("_embedded")).get("entitlementassignment");
					return (Map) entries.get(0);
				} else {
					return null;
				}

			} else if (!response.isSucces() && response.getCode() != 404) {
				String message = "error finding user " + id + " with code [" + response.getCode() + "] "
						+ response.getBody();
				logger.error(message);
				throw new Exception(message);
			}

		} catch (Exception e) {
			logger.error("can not find object with id {} {}", id, e);
			throw e;
		}
		return null;
	}

	/**
	 * Copies each SearchCriterium into the Query as a key/value Criterium and POSTs it to the same
	 * search endpoint with fixed 5000 ms timeouts.
	 */
	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number,
			SortCriteria sortCriteria) throws Exception {
		long startTime = System.currentTimeMillis();
		Query query = new Query();
		for (SearchCriterium c : searchCriteria.getCriteria()) {
			query.addCriterium(new Criterium(c.getKey(), c.getValue()));
		}
		String url = this.baseURL + "/search";
		logger.debug("finding url {} with query {} ", url, query);
		HttpClient.Response response = httpClient.request(url, HttpMethod.POST, Constants.objectMapper.writeValueAsString(query),
				5000, 5000);
		if (response != null && response.isSucces()) {
			logger.info("finding {} done in {}ms", url, (System.currentTimeMillis() - startTime));
			logger.info("body {}", response.getBody());
			Map m = this.resultToMap(response.getBody());
			logger.info("m {}", m);
			m = (Map) m.get("_embedded");
			// The list under _embedded.entitlementassignment is returned; an unsuccessful response
			// gives null.
			return (List) m.get("entitlementassignment");

		}
		return null;
	}

	@Override
	public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria)
			throws Exception {
		return null;
	}

	/**
	 * GETs baseURL plus "/" using the client's overload without explicit timeouts and returns only
	 * the response's success flag.
	 */
	@Override
	public boolean ping() throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("start ping");
		HttpClient.Response response = httpClient.request(baseURL + "/" , HttpMethod.GET);
		boolean succes = response.isSucces();
		logger.info("ping performed with result [{}] in [{}]ms", succes, (System.currentTimeMillis() - start));
		if (!succes) {
			logger.error("could not ping {}", response);
		}
		return succes;
	}

	@Override
	public Map<String, Object> disable(String id) {
		return null;
	}

	@Override
	public Map<String, Object> archive(String id) {
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) {
		return null;
	}

	@Override
	public DeltaResult findDelta(String deltaIdentifier) throws Exception {
		throw new Exception("delta not implemented");

	}

	/**
	 * Expects the raw response body as a JSON String. A non-String argument or unparsable text
	 * returns null instead of throwing.
	 */
	@Override
	public Map<String, Object> resultToMap(Object o) {
		try {
			return Constants.objectMapper.readValue((String) o, typeRef);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Requires "url" to be present and accepted by java.net.URL. Requires "authentication-type" to
	 * match an AuthenticationType constant name exactly, since valueOf is case-sensitive.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws InvalidConfigurationException {
		checkConfigPresent(CONFIG_KEY_URL, config.get(CONFIG_KEY_URL));
		try {
			new URL(config.get(CONFIG_KEY_URL));
		} catch (Exception e) {
			throw new InvalidConfigurationException("value " + config.get(CONFIG_KEY_URL) + " is not a valid url", e);
		}
		checkConfigPresent("authentication-type", config.get("authentication-type"));
		try {
			AuthenticationType.valueOf(config.get("authentication-type"));
		} catch (Exception e) {
			// Builds the list of allowed names for the error message in pipe-delimited form, e.g.
			// two constants X and Y give "|X|Y|".
			StringBuffer b = new StringBuffer("|");
			for (AuthenticationType type : AuthenticationType.values()) {
				b.append(type.name()).append("|");
			}
			throw new InvalidConfigurationException("value " + config.get("authentication-type")
					+ " is not a valid authenticationtype, one of " + b.toString(), e);
		}
	}

}
