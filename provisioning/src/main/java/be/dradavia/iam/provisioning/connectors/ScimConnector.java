/*
 * Talks to a SCIM-style HTTP service. The constructor reads the config map into an HttpClient and
 * one resource URI made of endpoint, URL suffix and schema path, and every CRUD method then sends
 * JSON to that URI or to URI/id. create and update copy only the configured target-system
 * attributes from the given representation, add the schemas list when one is configured, and turn
 * the JSON reply into a map through resultToMap. The list searches page with startIndex and count
 * query parameters, and ping reads ServiceProviderConfig under the same suffix. archive, unarchive
 * and disable return null, and findDelta throws.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.scim.schema.Schema;
import be.dradavia.iam.provisioning.connectors.scim.schema.SchemaReader;
import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.HttpClient;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.AuthenticationType;
import be.dradavia.util.Constants;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.StringUtils;
import be.dradavia.util.http.HttpAuthenticationType;
import be.dradavia.util.http.HttpMethod;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScimConnector extends Connector {
    public static final String CONFIG_ENDPOINT = "endpoint";
    public static final String CONFIG_SSL = "ssl";
    public static final String CONFIG_AUTHENTICATION_TYPE = "authentication-type";
    public static final String CONFIG_IDENTITY = "identity";
    public static final String CONFIG_CREDENTIAL = "credential";
    public static final String CONFIG_TOKENINFOURL = "tokenUrl";
    public static final String CONFIG_SCIM_SCHEMA = "scim-schema";    
    public static final String CONFIG_URL_SUFFIX = "url-suffix";
    /**
     * Body key under which addSchemas puts the configured schema list.
     */
    private final static String KEY_SCHEMAS = "schemas";
    private final static String PARAMETER_COUNT = "&count=";
    /**
     * The start-index parameter carries the "?", so it must be appended first after uri; the "&"
     * parameters follow it.
     */
    private final static String PARAMETER_START_INDEX = "?startIndex=";
    private final static String PARAMETER_ONLY_ID = "&attributes=id";
    
    private HttpClient httpClient = null;
    /**
     * Default suffix, kept unless the url-suffix config value is non-empty.
     */
    private String urlSuffix = "/scim/v2";
    /**
     * Default resource path, replaced by "/" + schema name + "s" when scim-schema is configured.
     */
    private String scimSchemaName = "/Users";
    /**
     * Built once in the constructor; every CRUD method targets it or it plus "/" + id.
     */
    private String uri = null;
    
    /**
     * Jackson type tokens: one for a JSON object reply, one for a JSON array of objects.
     */
    private static TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {};
    private static TypeReference<List<Map<String, Object>>> listTypeRef = new TypeReference<List<Map<String, Object>>>() {};

    private static final Logger logger = LogManager.getLogger(ScimConnector.class);

    /**
     * Stays null unless scim-schema is configured; then it is a one-element list and is sent with
     * every create and update.
     */
    private List<String> schemas  = null;

    public ScimConnector(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
        super(config, targetSystemAttributes);
        
        String configValue = config.get(CONFIG_URL_SUFFIX);
        
        if (!StringUtils.isEmpty(configValue)) {
            urlSuffix = configValue;
        }

        configValue = config.get(CONFIG_SCIM_SCHEMA);
        if (!StringUtils.isEmpty(configValue)) {
            Schema schema = SchemaReader.getInstance().getSchema(configValue);
            // Pluralises by appending "s", so a schema named "Group" gives the path "/Groups".
            scimSchemaName = "/" + schema.getName() + "s"; 
            schemas = new ArrayList<String>();
            // The configured value itself, not the schema name, is what goes into "schemas".
            schemas.add(configValue);
        }
        
        if (!StringUtils.isEmpty(config.get(CONFIG_KEY_CONNECT_TIMEOUT))) {
            this.connectTimeout = Integer.parseInt(config.get(CONFIG_KEY_CONNECT_TIMEOUT));
        }
        
        if (!StringUtils.isEmpty(config.get(CONFIG_KEY_REQUEST_TIMEOUT))) {
            this.requestTimeout = Integer.parseInt(config.get(CONFIG_KEY_REQUEST_TIMEOUT));
        }
        
        // Only OAUTH passes the token URL as an extra argument. HttpAuthenticationType.valueOf
        // throws IllegalArgumentException when the configured string matches no constant.
        if (config.get(CONFIG_AUTHENTICATION_TYPE).equals(AuthenticationType.OAUTH.name())) {
            httpClient = new HttpClient(config.get(CONFIG_ENDPOINT), Boolean.valueOf(config.get(CONFIG_SSL)).booleanValue(),
                    HttpAuthenticationType.valueOf(config.get(CONFIG_AUTHENTICATION_TYPE)), config.get(CONFIG_IDENTITY),
                    config.get(CONFIG_CREDENTIAL), config.get(CONFIG_TOKENINFOURL));
        } else {
            httpClient = new HttpClient(config.get(CONFIG_ENDPOINT), Boolean.valueOf(config.get(CONFIG_SSL)).booleanValue(),
                    HttpAuthenticationType.valueOf(config.get(CONFIG_AUTHENTICATION_TYPE)), config.get(CONFIG_IDENTITY),
                    config.get(CONFIG_CREDENTIAL));
        }

        {
            // Reads the endpoint back from the client, so it must run after the client is built.
            uri = httpClient.getEndpoint() + urlSuffix + scimSchemaName;
        }
        
        
    }
    
    /**
     * Only status 201 counts as success; any other code throws with the response body as the
     * message. The result is the parsed reply, or null when the body can't be read as a JSON
     * object.
     */
    @Override
    public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception {
        // copy only the values of the configured target system attributes
        Map<String, Object> targetMap = new HashMap<String, Object>();
        
        Object value = null;
        // Keys that aren't configured attributes are dropped, and attributes that are absent or
        // null are left out, so the POST body never carries null fields.
        for (TargetSystemAttribute attr : targetSystemAttributesMap.values()) {
            if ((value = objectRepresentation.get(attr.getName())) != null) {
                targetMap.put(attr.getName(), value);
            }
        }
        
        addSchemas(targetMap);
        logger.info("targetMap {} ", targetMap);
        
        // Uses the connectTimeout and requestTimeout fields, which the constructor may have
        // overridden from config.
        HttpClient.Response response = httpClient.request(uri, HttpMethod.POST, Constants.objectMapper.writeValueAsString(targetMap), connectTimeout, requestTimeout);
        
        if (response.getCode() != 201) {
            throw new Exception(response.getBody());
        }
        
        return resultToMap(response.getBody());
    }

    /**
     * GETs uri/id and returns the parsed body on success. It returns null on 404, treated as "not
     * found", and logs and throws on any other failure code.
     */
    @Override
    public Map<String, Object> find(String id) throws Exception {
        // use get to find a single object and map it to the
        // object you expect
        HttpClient.Response response = httpClient.request(uri + "/" + id, HttpMethod.GET);
        
        if (response != null && response.isSucces()) {
            return resultToMap(response.getBody());
        } else {
            if (!response.isSucces() && response.getCode() != 404) {
                String message = "error finding user " + id + " with code [" + response.getCode() + "] " + response.getBody();
                logger.error(message);
               throw new Exception(message);
            }
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria)
            throws Exception {
        
        // Only start and number go into the query string; for example, start 1 and number 50 give
        // uri?startIndex=1&count=50.
        String fullUri = uri + PARAMETER_START_INDEX + start + PARAMETER_COUNT + number;
        HttpClient.Response response = httpClient.request(fullUri, HttpMethod.GET);
        
        if (response != null && response.isSucces()) {
            // The body must be a JSON array of objects; a failed request returns null rather than
            // throwing.
            return Constants.objectMapper.readValue(response.getBody(), listTypeRef);
        }
        
        return null;
    }

    @Override
    public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria)
            throws Exception {

        // if you only need the ids to create stubs, map the ids only   
        String fullUri = uri + PARAMETER_START_INDEX + start + PARAMETER_COUNT + number + PARAMETER_ONLY_ID;        

        HttpClient.Response response = httpClient.request(fullUri, HttpMethod.GET);
        
        if (response != null && response.isSucces()) {
            List<Map<String, Object>> l =Constants.objectMapper.readValue(response.getBody(), listTypeRef);
            List<String> ids = new ArrayList<String>();
            for (Map<String, Object> map: l) {
                // The cast expects id as a string; an entry without an id adds null to the list.
                ids.add((String)map.get("id"));
            }
            return ids;
        }
        return null;
    }

    @Override
    public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
        Map<String, Object> targetMap = new HashMap<String, Object>();
        
        Object value = null;
        for (TargetSystemAttribute attr : targetSystemAttributesMap.values()) {
            if ((value = objectRepresentation.get(attr.getName())) != null) {
                targetMap.put(attr.getName(), value);
            }
        }
        
        // Put after the attribute copy, so the path id overrides any "id" attribute taken from the
        // representation.
        targetMap.put("id", id);
        addSchemas(targetMap);
        
        HttpClient.Response response = httpClient.request(uri + "/" + id, HttpMethod.PUT, Constants.objectMapper.writeValueAsString(targetMap), connectTimeout, requestTimeout);
        
        // Unlike create, only 200 is accepted here.
        if (response.getCode() != 200) {
            throw new Exception(response.getBody());
        }
        return resultToMap(response.getBody());
    }

    @Override
    public boolean delete(String id) {
        // Only 204 gives true; any other code gives false, and nothing is thrown.
        HttpClient.Response response = httpClient.request(uri + "/" + id, HttpMethod.DELETE, connectTimeout, requestTimeout);        
        if (response.getCode() == 204) {
            return true;
        }
        return false;
    }

    @Override
    public boolean ping() throws Exception {
        // Built from endpoint and suffix only, without the schema path.
        String fullUri = httpClient.getEndpoint() + this.urlSuffix + "/ServiceProviderConfig";

        logger.debug("ping uri {}", fullUri);
        
        try {
            HttpClient.Response response = httpClient.request(fullUri, HttpMethod.GET);
            if (response.isSucces()) {
                return true;
            }
            throw new Exception("error pinging - response code [" + response.getCode() + "] " + response.getBody());
        } catch(Exception e){
            throw new Exception("error pinging - message [" + e.getMessage() + "]", e);
        }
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
    public Map<String, Object> disable(String id) {
        return null;
    }
    
    @Override
    public DeltaResult findDelta(String deltaIdentifier) throws Exception {
        throw new Exception("delta not implemented");
    }

    /**
     * Checks run in order: endpoint, then a non-empty authentication-type, then identity and
     * credential (required for every type), then tokenUrl (required for OAUTH only). The first
     * failing check throws InvalidConfigurationException.
     */
    @Override
    public void checkConfiguration(Map<String, String> config) throws Exception {
        if (config.get(CONFIG_ENDPOINT).isEmpty()) {
            logger.error("can not find key {} in config", CONFIG_ENDPOINT);
            throw new InvalidConfigurationException("endpoint is empty");   
        }

        if (!config.get(CONFIG_AUTHENTICATION_TYPE).isEmpty()) {
            logger.info("the {} is {}", CONFIG_AUTHENTICATION_TYPE, config.get(CONFIG_AUTHENTICATION_TYPE));
            
            if (StringUtils.isEmpty(config.get(CONFIG_CREDENTIAL)) || StringUtils.isEmpty(config.get(CONFIG_IDENTITY))) {
                    logger.info("authentication : identity or credential configuration is not found");
                    throw new InvalidConfigurationException("credential or identity is empty");
            }
            
            if (config.get(CONFIG_AUTHENTICATION_TYPE).equals(AuthenticationType.OAUTH.toString())) {

                if (StringUtils.isEmpty(config.get(CONFIG_TOKENINFOURL))) {
                    logger.info("authentication : oauth is configured and no token url is configured in {}", CONFIG_TOKENINFOURL);
                    throw new InvalidConfigurationException("tokenUrl is empty");
                }
                
            }
            
        } else {
            throw new InvalidConfigurationException("authentication-type is empty");
        }      

    }

    /**
     * Any failure, including a non-string argument or invalid JSON, yields null instead of an
     * exception, so create, update and find can return null.
     */
    @Override
    public Map<String, Object> resultToMap(Object o) {
        try {
            return Constants.objectMapper.readValue((String)o, typeRef);    
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Overwrites any "schemas" value already in the map; with no configured schema the map is left
     * untouched.
     */
    private void addSchemas(Map<String, Object> targetMap) {
        if (schemas != null) {
            targetMap.put(KEY_SCHEMAS, schemas);
        }
    }
}
