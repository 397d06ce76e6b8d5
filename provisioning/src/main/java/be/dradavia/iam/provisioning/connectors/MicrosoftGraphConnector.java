/*
 * Maps provisioning operations onto the users collection of the Microsoft Graph REST API through a
 * RestTemplate, which the base class builds from an auth URL, a fixed token or client credentials.
 * The constructor fills the URL templates once: the select list comes from the target attributes
 * and the id projection from the primary key. find reads one user. findIds pages through
 * @odata.nextLink to collect primary keys. findDelta returns a link that the caller passes back to
 * continue. Results are reshaped by resultToMap so only configured target attributes come back,
 * except delta entries, which stay raw.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.rest.MicrosoftGraphConnectorBase;
import be.dradavia.iam.provisioning.connectors.util.DeltaEntry;
import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.StringUtils;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.net.URI;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class MicrosoftGraphConnector extends MicrosoftGraphConnectorBase {

	private static final Logger logger = LogManager.getLogger(MicrosoftGraphConnector.class);

	/**
	 * The config key is exactly "requestTimout"; a value under any other spelling is not read.
	 */
	public static final String CONFIG_KEY_REQUEST_TIMEOUT = "requestTimout";

	public static final String CONFIG_KEY_CONNECT_TIMEOUT = "connectTimeout";

	public static final String CONFIG_KEY_MS_URL = "url";

	public static final String CONFIG_KEY_MS_URL_DELTA = "url_delta";

	public static final String CONFIG_KEY_MS_AUTH_URL = "authorization_url";

	public static final String CONFIG_KEY_MS_TENANT = "tenant";

	public static final String CONFIG_KEY_MS_FIXED_TOKEN = "fixedToken";

	public static final String CONFIG_KEY_MS_CLIENT_ID = "clientId";

	public static final String CONFIG_KEY_MS_CLIENT_SECRET = "clientSecret";

	public static final String CONFIG_KEY_MS_FILTER = "filter";

	private RestTemplate restTemplate = null;

	private String baseURL = null;

	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

	private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;

	/**
	 * Appended after "&" to the findIds URL, which goes through new URI, so it must already be
	 * percent-encoded. A "filter" config value replaces it whole and must carry its own "$filter="
	 * prefix.
	 */
	private String default_filter = "$filter=(onPremisesSyncEnabled%20eq%20true%20OR%20userType%20eq%20'Member')";
	
	/**
	 * ${select} is replaced once in the constructor and $userPrincipalName$ on each find call.
	 * With attribute names id and mail, "?$${select}" becomes "?$select=id,mail".
	 */
	private String url_get = "/users/$userPrincipalName$?$${select}&$expand=manager";

	private static final String url_ping = "/users?$top=1&$select=id&$orderby=displayName%20asc&$count=true";

	/**
	 * ${primaryKey} is filled in the constructor and $top$ per call. For primary key "id" and page
	 * size 500 this gives "/users?$top=500&$select=id&$count=true".
	 */
	private String url_ids = "/users?$top=$top$&$select=${primaryKey}&$count=true";

	/**
	 * Relative path appended to baseURL only when findDelta starts without an identifier. A
	 * "url_delta" config value replaces it and must also be relative to baseURL.
	 */
	private String url_delta = "/users/delta?$deltaToken=latest";

	private static final String url_create = "/users";

	private static final String url_delete = "/users";

	/**
	 * Joins attribute names, not map keys, with commas in keySet iteration order. The counter
	 * compared with the key count leaves out a trailing comma, so names id and mail give
	 * "select=id,mail". No attributes gives just "select=".
	 */
	public MicrosoftGraphConnector(Map<String, String> config, List<TargetSystemAttribute> attributes)
			throws Exception {
		super(config, attributes);
		long start = System.currentTimeMillis();
		String select = "select=";
		int count = 0;
		for (String key : this.targetSystemAttributesMap.keySet()) {
			select += this.targetSystemAttributesMap.get(key).getName();
			count += 1;
			if (count != this.targetSystemAttributesMap.keySet().size()) {
				select += ",";
			}
		}
		logger.info("select {}", select);
		this.url_get = this.url_get.replace("${select}", select);
		logger.debug("constructing a new {}", MicrosoftGraphConnector.class);
		this.baseURL = config.get(CONFIG_KEY_MS_URL);

		url_ids = url_ids.replace("${primaryKey}", primaryKeyAttribute.getName());
		logger.info(" urlids {}", url_ids);
		// Timeouts are parsed before the RestTemplate is built so the overrides reach it. A
		// non-numeric value throws NumberFormatException out of the constructor.
		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_CONNECT_TIMEOUT))) {
			this.connectTimeout = Integer.parseInt(config.get(CONFIG_KEY_CONNECT_TIMEOUT));
		}

		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_REQUEST_TIMEOUT))) {
			this.requestTimeout = Integer.parseInt(config.get(CONFIG_KEY_REQUEST_TIMEOUT));
		}

		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_MS_FILTER))) {
			this.default_filter = config.get(CONFIG_KEY_MS_FILTER);
		}
		
		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_MS_URL_DELTA))) {
			this.url_delta = config.get(CONFIG_KEY_MS_URL_DELTA);
		}
		
		this.restTemplate = restTemplate(this.connectTimeout, this.requestTimeout, config.get(CONFIG_KEY_MS_AUTH_URL),config.get(CONFIG_KEY_MS_FIXED_TOKEN),config.get(CONFIG_KEY_MS_CLIENT_ID),config.get(CONFIG_KEY_MS_CLIENT_SECRET));
		logger.debug("constructing a new {} done in {} ms", MicrosoftGraphConnector.class,
				(System.currentTimeMillis() - start));
	}

	/**
	 * Counts as reachable only if the one-row query returns exactly one user, so a tenant with no
	 * users gives false. HTTP errors from RestTemplate propagate instead of returning false.
	 */
	@Override
	public boolean ping() throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("start ping");
		ResponseEntity<Map> result = restTemplate.getForEntity(new URI(this.baseURL + url_ping), Map.class);
		logger.debug("ping performed in [{}]ms", (System.currentTimeMillis() - start));
		List l = (List) result.getBody().get("value");
		if (l.size() == 1)
			return true;
		else
			return false;
	}

	/**
	 * Uses the String overload of getForEntity, so Spring treats the URL as a template and encodes
	 * it. The id passes through replaceAll as a replacement string, where "$" and "\" have special
	 * meaning. A 404 is logged and returns null; any other client error or exception is rethrown.
	 * The body is reduced to the configured attributes by resultToMap.
	 */
	@Override
	public Map<String, Object> find(String id) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("find entry {}", id);
		try {
			String part = url_get.replaceAll("\\$userPrincipalName\\$", id);
			
			String url  = baseURL + part ; 
			logger.debug("finding url {}", url);
			ResponseEntity<Map> map = restTemplate.getForEntity(url, Map.class);
			logger.info("finding {} done in [{}]ms", id, (System.currentTimeMillis() - start));
			return resultToMap(map.getBody());
		} catch (HttpClientErrorException hce) {
			// Only 404 means absent; any other error fails the lookup.
			if (hce.getRawStatusCode() != 404) {
				throw hce;
			}
			logger.info("user with id " + id + " not found");
		} catch (Exception e) {
			logger.error("can not find object with id {} {}", id, e);
			throw e;
		}
		return null;
	}

	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number,
			SortCriteria sortCriteria) throws Exception {
		return null;
	}

	@Override
	public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria)
			throws Exception {
		long startTime = System.currentTimeMillis();

		logger.debug("find findIds {} ", start, number);
		if (number == 0)
			number = 500;
		try {
			String part = url_ids.replaceAll("\\$top\\$", number + "");

			String url = baseURL + part + "&" + this.default_filter;
			logger.info("finding url {}", url);
			ResponseEntity<Map> map = restTemplate.getForEntity(new URI(url), Map.class);
			logger.info("map {}", map);
			List<String> idList = new ArrayList<>();
			addValuesToList(idList, map);

			// The nextLink is used verbatim, since it already carries the query options of the
			// first request.
			while (map.getBody().get("@odata.nextLink") != null) {
				logger.info("finding next");
				map = restTemplate
						.getForEntity(new URI((String) map.getBody().get("@odata.nextLink")), Map.class);
				addValuesToList(idList, map);
			}

			logger.info("finding {} done with {} results in [{}]ms ", url, idList.size(),
					(System.currentTimeMillis() - startTime));
			return idList;
		} catch (Exception e) {
			logger.error("can not find ids {}", e);
			throw e;
		}

	}

	/**
	 * Reads the page's "value" array and adds each element's primary key value; an element lacking
	 * that key adds null.
	 */
	private void addValuesToList(List<String> idList, ResponseEntity<Map> map) {
		List<Map<String, String>> ids = (List) map.getBody().get("value");
		for (Map<String, String> m : ids) {
			idList.add(m.get(super.primaryKeyAttribute.getName()));
		}
	}

	/**
	 * POSTs the map as the request body to /users; id serves only for logging. The response is
	 * reduced by resultToMap, and failures are logged and rethrown.
	 */
	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("create {} objectRepresentation {}", id, objectRepresentation);
		try {
			String url = baseURL + url_create;
			logger.debug("posting {} to url {}", objectRepresentation, url);

			ResponseEntity<Map> map = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity(objectRepresentation),
					Map.class);

			logger.info("posting to url {} done in [{}]ms", url, (System.currentTimeMillis() - start));
			return this.resultToMap(map.getBody());

		} catch (Exception e) {
			logger.error("can not create object with id {} {}", id, objectRepresentation, e);
			throw e;
		}
	}

	/**
	 * PATCHes /users/{id}. Removing userPrincipalName and passwordProfile changes the caller's
	 * map, not a copy. An empty response body maps to null through resultToMap.
	 */
	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("updating {} objectRepresentation {}", id, objectRepresentation);
		try {
			String url = baseURL + url_create + "/" + id;
			logger.debug("patching {} to url {}", objectRepresentation, url);

			objectRepresentation.remove("userPrincipalName");
			objectRepresentation.remove("passwordProfile");
			ResponseEntity<Map> map = restTemplate.exchange(url, HttpMethod.PATCH,
					new HttpEntity(objectRepresentation), Map.class);

			logger.info("patching {} done in [{}]ms", id, (System.currentTimeMillis() - start));
			return this.resultToMap(map.getBody());

		} catch (Exception e) {
			logger.error("can not update object with id {} {}", id, objectRepresentation, e);
			throw e;
		}
	}

	/**
	 * Returns true whenever RestTemplate.delete completes; HTTP errors surface as rethrown
	 * exceptions, not as false.
	 */
	@Override
	public boolean delete(String id) throws Exception {
		long start = System.currentTimeMillis();
		logger.info("delete {} ", id);
		try {
			String url = baseURL + url_delete+ "/" + id;
			restTemplate.delete(new URI(url));

			logger.info("deleting to url {} done in [{}]ms", url, (System.currentTimeMillis() - start));
			return true;
		} catch (Exception e) {
			logger.error("can not delete object with id {} {}", e);
			throw e;
		}

	}

	@Override
	public Map<String, Object> disable(String id) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Map<String, Object> archive(String id) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Map<String, Object> unarchive(String id) {
		throw new RuntimeException("not implemented");
	}

	/**
	 * A null identifier starts a new delta round from baseURL plus url_delta. Otherwise the
	 * identifier is the full URL stored in the previous DeltaResult and is requested as-is.
	 */
	@Override
	public DeltaResult findDelta(String deltaIdentifier) throws Exception {

		long start = System.currentTimeMillis();
		logger.debug("finding delta {}", deltaIdentifier);
		try {

			String url = null;
			if (deltaIdentifier == null) {
				url = baseURL + url_delta;
			} else {
				url = deltaIdentifier;
			}
			logger.debug("finding delta with url {}", url);
			ResponseEntity<Map> map = restTemplate.getForEntity(new URI(url), Map.class);
			DeltaResult deltaResult = mapToDeltaResult(map);
			logger.info("getting delta done in [{}]ms", (System.currentTimeMillis() - start));
			return deltaResult;

		} catch (Exception e) {
			logger.error("can not get delta with deltaIdentifier{}", deltaIdentifier, e);
			throw e;
		}
	}

	private DeltaResult mapToDeltaResult(ResponseEntity<Map> map) throws Exception {
		DeltaResult deltaResult = new DeltaResult();
		String nextLink = (String) map.getBody().get("@odata.nextLink");
		if (StringUtils.isEmpty(nextLink)) {
			nextLink = (String) map.getBody().get("@odata.deltaLink");
		}
		if (StringUtils.isEmpty(nextLink)) {
			throw new Exception("@odata.nextLink not found in map [" + map + "]");
		} else {
			logger.debug("nextlink {}", nextLink);
			deltaResult.setDeltaIdentifier(nextLink);
			List<Map<String, Object>> values = (List) map.getBody().get("value");
			for (Map<String, Object> entry : values) {
				Action action = Action.UPDATE;
				if (entry.containsKey("@removed")) {
					action = Action.DELETE;
					entry.remove("@removed");
				}
				deltaResult.getEntries().add(new DeltaEntry(action, entry));
			}
			return deltaResult;
		}

	}

	/**
	 * Requires url to parse as java.net.URL, and clientId, clientSecret and authorization_url to
	 * be present. Timeouts, filter, url_delta, tenant and fixedToken are not checked.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws InvalidConfigurationException {
		checkConfigPresent(CONFIG_KEY_MS_URL, config.get(CONFIG_KEY_MS_URL));
			try {
				new URL(config.get(CONFIG_KEY_MS_URL));
			} catch (Exception e) {
				throw new InvalidConfigurationException(
						"value " + config.get(CONFIG_KEY_MS_URL) + " is not a valid url", e);
			}
			
		checkConfigPresent(CONFIG_KEY_MS_CLIENT_ID, config.get(CONFIG_KEY_MS_CLIENT_ID));
		checkConfigPresent(CONFIG_KEY_MS_CLIENT_SECRET, config.get(CONFIG_KEY_MS_CLIENT_SECRET));
		checkConfigPresent(CONFIG_KEY_MS_AUTH_URL, config.get(CONFIG_KEY_MS_AUTH_URL));

	}

	/**
	 * A non-Map argument returns null. For each configured key, a plain key is copied only if the
	 * entry contains it. A dotted key is resolved by descending nested maps and is stored even
	 * when that yields null. Any failure is wrapped in IllegalStateException.
	 */
	@Override
	public Map<String, Object> resultToMap(Object o) {
		if (o instanceof Map) {
			Map entry = (Map) o;
			Map<String, Object> map = new HashMap<>();
			try {
				for (String key : this.targetSystemAttributesMap.keySet()) {
					String[] splitted = key.split("\\.");
					if (splitted.length == 1) {
						if (entry.containsKey(splitted[0])) {
							putAttributeInMap(map, this.targetSystemAttributesMap.get(key), entry.get(key));
						} else {
							logger.debug("not mapped {}", key);
						}
					} else {
						// dotted key: walk down the nested maps
						Object currentValue = entry.get(splitted[0]);
						int count = 1;
						// The descent stops at the first non-map value; a missing level yields
						// null. If values are still maps after all key parts are used, indexing
						// past the parts throws, and the mapping fails.
						while (currentValue instanceof Map) {
							// For key "manager.id" and entry {"manager":{"id":"42"}}, the first
							// step reads the map's "id" to get "42", count becomes 2, and the loop
							// ends on the String.
							currentValue = ((Map) currentValue).get(splitted[count]);
							count += 1;
						}
						logger.debug("map thing found {}", currentValue);
						putAttributeInMap(map, this.targetSystemAttributesMap.get(key), currentValue);

					}
				}
			} catch (Exception e) {
				logger.error("can not map result {}", o, e);
				throw new IllegalStateException("can not map result", e);
			}
			return map;
		} else {
			return null;
		}
	}

	/**
	 * Stores values under the attribute's name, which can differ from the config key. For STRING,
	 * a String is kept and anything else is cast to List, so null passes through and another type
	 * throws. BOOLEAN values are stored unchanged, and other attribute types are not stored at
	 * all.
	 */
	private void putAttributeInMap(Map<String, Object> map, TargetSystemAttribute targetSystemAttribute, Object object)
			throws LdapInvalidAttributeValueException, NoSuchAlgorithmException {
		if (targetSystemAttribute.getAttributeType().equals(AttributeType.STRING)) {
			logger.debug("attribute {} is of type STRING values");
			if (object instanceof String) {
				map.put(targetSystemAttribute.getName(), object.toString());
			} else {
				List<String> valueList = (List) object;
				map.put(targetSystemAttribute.getName(), valueList);
			}
		} else if (targetSystemAttribute.getAttributeType().equals(AttributeType.BOOLEAN)) {
			logger.debug("attribute {} is of type BOOLEAN");
			map.put(targetSystemAttribute.getName(), object);
		}

	}
}
