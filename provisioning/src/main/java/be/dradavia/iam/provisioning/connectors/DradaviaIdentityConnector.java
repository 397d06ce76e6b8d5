/*
 * Connects provisioning to a REST identity service that exchanges JSON. create POSTs the map to
 * the configured base URL, while update and delete first call find(String) and then PUT to or
 * DELETE the entry's own "self" link. Lookups POST a Query to baseURL + "/search" and read matches
 * from "_embedded"."identity", and ping POSTs an empty Query to "/count". Every response body is
 * parsed by resultToMap, and the HTTP client, timeouts, primary key attribute and type reference
 * are inherited from RestConnectorBase. create, update and delete catch their own errors and
 * report them as null or false, while find and ping let exceptions through.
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

public class DradaviaIdentityConnector extends RestConnectorBase {

    private static final Logger logger = LogManager.getLogger(DradaviaIdentityConnector.class);

    public static final String CONFIG_KEY_URL = "url";
    public static final String CONFIG_KEY_VERSION = "version";
    
    /**
     * Value of the "url" setting. It is both the collection URL that create POSTs to and the
     * prefix for the "/search" and "/count" endpoints.
     */
    private String baseURL = null;
    
    public DradaviaIdentityConnector(Map<String,String> config, List<TargetSystemAttribute> attributes) throws Exception {
        super(config, attributes);
        long start = System.currentTimeMillis();
        logger.info("constructing a new {}",DradaviaIdentityConnector.class);
        // Taken as given here; checkConfiguration is where a missing or malformed URL is rejected.
        baseURL = config.get(CONFIG_KEY_URL);

        logger.info("constructing a new {} done in {} ms",DradaviaIdentityConnector.class, System.currentTimeMillis()-start);
    }
    
    
    @Override
    public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) {
        long start = System.currentTimeMillis();
        logger.debug("create {} objectRepresentation {}",id,objectRepresentation);
        try {
            String url = baseURL;
            logger.debug("posting {} to url {}", objectRepresentation, url);
            // The map is sent as JSON with the configured timeouts, unlike the lookups below,
            // which use a fixed 5000 ms.
            HttpClient.Response response = httpClient.request(url, HttpMethod.POST, Constants.objectMapper.writeValueAsString(objectRepresentation), connectTimeout, requestTimeout);
            logger.info("posting to url {} done in {}ms", url, System.currentTimeMillis()-start);
            // Only 200 and 201 count as created. Any other code throws with the response body as
            // the message, and the catch below logs it and ends in a null result.
            if (response.getCode() != 201 && response.getCode() != 200) {
                logger.info("error posting {}", response.getCode());
                throw new Exception(response.getBody());
            }
            // The server's echo of the new entry as a map, or null if the body is not valid JSON.
            return resultToMap(response.getBody());
        }
        catch (Exception e) {
            logger.error("can not create object with id {} {}",id,objectRepresentation,e);
        }
        return null;
    }

    @Override
    public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) {
        long start = System.currentTimeMillis();
        logger.debug("update {} objectRepresentation {}", id, objectRepresentation);
        try {
            // Locating the entry first gives its self link. A null here covers both no match and
            // more than one match, and a failed search throws into the catch below, which also
            // ends in null.
            Map<String,Object> found = find(id);
            if (found == null)
                return null;
            // The PUT target comes from the found entry's links rather than from the id, so the id
            // only has to match the primary key attribute.
            String url = getSelfHref(found);
            logger.info("putting {} to url {}", objectRepresentation, url);
            HttpClient.Response response = httpClient.request(url, HttpMethod.PUT, Constants.objectMapper.writeValueAsString(objectRepresentation), connectTimeout, requestTimeout);
            logger.info("putting to url {} done in {}ms", url, System.currentTimeMillis()-start);
            // Only 200 is accepted for the PUT. Any other code, including 201 or 204, ends in a
            // thrown exception and a null result.
            if (response.getCode() != 200) {
                throw new Exception(response.getBody());
            }
            return resultToMap(response.getBody());
        }
        catch (Exception e) {
            logger.error("can not update object with id {} {}",id,objectRepresentation,e);
        }
        return null;
    }

    /**
     * Reads found["_links"]["self"]["href"]. If either map is missing, the cast chain throws
     * NullPointerException, which the callers' catch blocks turn into null or false.
     */
    private String getSelfHref(Map<String, Object> found) {
        Map m = (Map)((Map)found.get("_links")).get("self");
        return (String)m.get("href");
    }

    @Override
    public boolean delete(String id) {
        long start = System.currentTimeMillis();
        logger.debug("delete {}", id);
        try {
            Map<String,Object> found = find(id);
            if (found == null)
                return false;
            String url = getSelfHref(found);
            logger.debug("deleting url {}", url);
            HttpClient.Response response = httpClient.request(url, HttpMethod.DELETE, connectTimeout, requestTimeout);
            // 200 and 204 count as deleted. Any other code returns false without logging.
            if (response.getCode() != 200 && response.getCode() != 204)
                return false;
            logger.info("delete {} done in {}ms", url, System.currentTimeMillis()-start);
            return true;
        }
        catch (Exception e) {
            // Errors from find, from a missing link or from the request itself all end here and
            // give false.
            logger.error("can not delete object with id {} {}",id,e);
        }
        return false;
    }

    @Override
    public Map<String, Object> find(String id) throws Exception {
        long start = System.currentTimeMillis();
        logger.debug("find entry {}", id);
        try {
            // Builds a single criterion: the primary key attribute's name equals id. For example,
            // attribute "code" and id "A1" search for code = A1.
            Query query = new Query(new Criterium(primaryKeyAttribute.getName(), id));
            String url = baseURL + "/search";
            logger.debug("finding url {} id {} ", url, id);
            // Uses fixed 5000 ms connect and request timeouts, not the configured ones.
            HttpClient.Response response = httpClient.request(url, HttpMethod.POST, Constants.objectMapper.writeValueAsString(query), 5000, 5000);
            if (response == null || !response.isSucces()) {
                // A 404 means "not found" and gives null. Any other failing code throws.
                if (!response.isSucces() && response.getCode() != 404) {
                    String message = "error finding user " + id + " with code [" + response.getCode() + "] " + response.getBody();
                    logger.error(message);
                    throw new Exception(message);
                }
                return null;
            }
            logger.info("finding {} done in [{}ms]", url, System.currentTimeMillis()-start);
            Map m = resultToMap(response.getBody());
            Map page = (Map)m.get("page");
            // Only a totalElements equal to Integer 1 is a match. Both 0 and 2 return null, so an
            // ambiguous key never picks an entry.
            if (page == null || page.get("totalElements").equals(1)==false) {
                logger.debug("multiple/ or no entries found for unique id!");
                return null;
            }
            // Matches sit under _embedded.identity; with exactly one hit, the first element is
            // that hit.
            List entries = (List)((Map)m.get("_embedded")).get("identity");
            return (Map)entries.get(0);
        }
        catch (Exception e) {
            logger.error("can not find object with id {} {}",id,e);
            // The exception is rethrown, unlike in create, update and delete. update and delete
            // absorb it in their own catch blocks.
            throw e;
        }
    }

    @Override
    public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
        long startTime = System.currentTimeMillis();
        Query query = new Query();
        // Each search criterium becomes one query criterium with the same key and value, and all
        // of them go in a single search body.
        for(SearchCriterium c : searchCriteria.getCriteria()) {
            query.addCriterium(new Criterium(c.getKey(), c.getValue()));
        }
        String url = baseURL + "/search";
        logger.debug("finding url {} with query {} ", url, query);
        HttpClient.Response response = httpClient.request(url, HttpMethod.POST, Constants.objectMapper.writeValueAsString(query), 5000, 5000);
        // A failed search gives null, not an empty list. On success, the list under
        // _embedded.identity is returned as parsed.
        if (response == null || !response.isSucces())
            return null;
        logger.info("finding {} done in {}ms", url, System.currentTimeMillis()-startTime);
        Map m = resultToMap(response.getBody());
        Map embedded = (Map)m.get("_embedded");
        return (List)embedded.get("identity");
    }

    @Override
    public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
        return null;
    }

    @Override
    public boolean ping() throws Exception {
        long start = System.currentTimeMillis();
        logger.debug("start ping");
        // A count over an empty Query serves as the round trip. The result follows
        // response.isSucces(), not the count itself.
        HttpClient.Response response = httpClient.request(baseURL + "/count", HttpMethod.POST, Constants.objectMapper.writeValueAsString(new Query()), 5000, 5000);
        boolean succes = response.isSucces();
        logger.debug("ping performed with result [{}] in [{}]ms", succes, System.currentTimeMillis()-start);
        if (!succes)
            logger.error("could not ping {}", response);
        else
            logger.debug("ping response {}", response);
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

    @Override
    public Map<String,Object> resultToMap(Object o) {
        // Bodies arrive as strings and are parsed with the shared Constants.objectMapper into
        // typeRef's type. Any failure, including a non-String argument or invalid JSON, yields
        // null.
        try {
            return Constants.objectMapper.readValue((String)o, typeRef);
        }
        catch (Exception e) {
            return null;
        }
    }


    @Override
    public void checkConfiguration(Map<String, String> config) throws InvalidConfigurationException {
        checkConfigPresent(CONFIG_KEY_URL, config.get(CONFIG_KEY_URL));
        try {
            new URL(config.get(CONFIG_KEY_URL));
        }
        catch (Exception e) {
            throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_URL)+" is not a valid url",e);
        }

        checkConfigPresent("authentication-type", config.get("authentication-type"));
        try {
            AuthenticationType.valueOf(config.get("authentication-type"));
        }
        catch (Exception e) {
            // Lists the allowed names between pipes, so constants A and B give "|A|B|" in the
            // error message.
            StringBuffer b = new StringBuffer("|");
            for(AuthenticationType type : AuthenticationType.values()) {
                b.append(type.name()).append("|");
            }

            throw new InvalidConfigurationException("value "+config.get("authentication-type")+" is not a valid authenticationtype, one of " + b.toString(),e);
        }
    }
}
