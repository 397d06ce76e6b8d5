/*
 * Keeps the assignments that link an identity to an organisation in a REST service. An assignment
 * is addressed by a composite id: identity code and organisation code joined by a splitter, "::"
 * unless configured. find(String) searches on both codes. The private create resolves both codes
 * to self links through defaultBase + type + "/search", POSTs the assignment without its "id",
 * then PUTs the two links onto the new entry. update never changes an existing entry and only
 * decides whether to create a new one, comparing dates at day precision with the yyyy-MM-dd format
 * that also configures this connector's own ObjectMapper.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.api.util.Criterium;
import be.dradavia.iam.api.util.Query;
import be.dradavia.iam.provisioning.connectors.rest.RestConnectorBase;
import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.HttpClient;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.AuthenticationType;
import be.dradavia.util.MapUtils;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.StringUtils;
import be.dradavia.util.http.HttpMethod;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DradaviaOrganisationAssignmentConnector extends RestConnectorBase {
    
    /**
     * Separator between identity code and organisation code in an id, as in "U123::ORG7".
     */
    private static final String DEFAULT_SPLITTER = "::";

    private static final Logger logger = LogManager.getLogger(DradaviaOrganisationAssignmentConnector.class);

    public static final String CONFIG_KEY_URL = "url";
    public static final String CONFIG_KEY_VERSION = "version";
    /**
     * The splitter is passed to String.split, so it is read as a regular expression. A value such
     * as "|" or "." needs escaping to split literally.
     */
    public static final String CONFIG_KEY_SPLITTER = "splitter";
    public static final String CONFIG_KEY_DEFAULT_BASE = "defaultBase";
    
    private String baseURL = null;
    private String splitter = DEFAULT_SPLITTER;
    /**
     * Base for the identity and organisation collections in findByCode. The type is appended with
     * no separator, so this default, ending in "/", gives .../api/identity/search.
     */
    private String defaultBase = "http://localhost:9190/api/";
    /**
     * Day-precision pattern used to parse incoming date strings, to compare dates in dateEquals
     * and, through objectMapper, to write Date values.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * A private mapper rather than Constants.objectMapper, so the date format set in the
     * constructor affects only this connector's requests and parsing.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    
    public DradaviaOrganisationAssignmentConnector(Map<String,String> config, List<TargetSystemAttribute> attributes) throws Exception {
        super(config, attributes);
        long start = System.currentTimeMillis();
        logger.info("constructing a new {}",DradaviaOrganisationAssignmentConnector.class);
        baseURL = config.get(CONFIG_KEY_URL);
        // A missing or empty setting keeps the default, for both the splitter and defaultBase.
        if (StringUtils.isEmpty(config.get(CONFIG_KEY_SPLITTER)) == false)
            splitter = config.get(CONFIG_KEY_SPLITTER);
        if (StringUtils.isEmpty(config.get(CONFIG_KEY_DEFAULT_BASE)) == false)
            defaultBase = config.get(CONFIG_KEY_DEFAULT_BASE);
        logger.info("constructing a new {} done in {} ms",DradaviaOrganisationAssignmentConnector.class, System.currentTimeMillis()-start);
        // From here on, Date values in request bodies are written as yyyy-MM-dd strings.
        objectMapper.setDateFormat(dateFormat);
    }
    
    
    @Override
    public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) {
        long start = System.currentTimeMillis();
        logger.debug("create {} objectRepresentation {}",id,objectRepresentation);
        try {
             String url = baseURL;
             // String.split drops trailing empty strings, so "U1::" yields one part and
             // "U1::O2::X" yields three. Anything other than exactly two parts returns null.
             String[] codes = id.split(splitter);
             if (codes == null || codes.length != 2)
                 return null;
             // The configured base URL is the POST target; the shared create does the code lookups
             // and the linking.
             return create(objectRepresentation, start, url, codes);
        }
        catch (Exception e) {
            // Errors from the lookups, the POST or either link PUT all end here as null.
            logger.error("can not create object with id {} {}",id,objectRepresentation,e);
        }
        return null;
    }

    /**
     * Update never PUTs. It looks up existing assignments for the identity/organisation pair and
     * may POST a new one. If none has the same type, it creates one. If one matches type, start
     * and end, it does nothing. If the new one is active and an active one of that type exists,
     * it does nothing. Otherwise, for example with a future start or a past end, it creates one.
     */
    @Override
    public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) {
        long start = System.currentTimeMillis();
        logger.debug("update {} objectRepresentation {}", id, objectRepresentation);
        try {
            String[] codes = id.split(splitter);
            if (codes == null || codes.length != 2)
                return null;
            // All assignments of the pair are fetched, whatever their type or dates, to decide
            // what to do.
            SearchCriteria criteria = new SearchCriteria(new SearchCriterium("identity.code", codes[0]), new SearchCriterium("organisation.code", codes[1]));
            List<Map<String,Object>> found = find(criteria, 0, 0, null);
            if (found == null){
                logger.info("FOUND is NULL");
                return null;
            }
            boolean sameTypeFound = false;
            boolean sameTypeStartDateEquals = false;
            boolean sameTypeEndDateEquals = false;
            boolean sameTypeActiveFound = false;
            for(Map<String,Object> oa : found) {
                logger.info("-------------------------------- ");
                MapUtils.dumpObjectMap(oa);
                // Only entries whose type equals the new one's take part; other assignments of the
                // pair are ignored.
                if (oa.get("type").equals(objectRepresentation.get("type"))) {
                    sameTypeFound = true;
                    if (isActive(oa))
                        sameTypeActiveFound = true;
                    if (dateEquals(oa.get("startDate"),objectRepresentation.get("startDate"))) {
                        sameTypeStartDateEquals = true;
                        // The end date is checked only when the same entry's start date matched.
                        // So the end flag implies that one entry matched on type, start and end
                        // together.
                        if (dateEquals(oa.get("endDate"),objectRepresentation.get("endDate"))) {
                            sameTypeEndDateEquals = true;
                        }
                    }
                }
            }
            if (!sameTypeFound) {
                //not found yet with this type, so create!
                return create(objectRepresentation, start, baseURL, codes);
            }
            if (sameTypeStartDateEquals && sameTypeEndDateEquals)
                return null;  //when same type, we do not create duplicates
            // Worked case: an existing assignment of the same type started in the past and has no
            // end. A new one starting today (parsed as midnight, so before now) and open-ended is
            // active, so nothing is created. One starting next month is not active and is created.
            if (isActive(objectRepresentation)) {
                //if we want to add a new active AO
                if (sameTypeActiveFound) {
                    logger.info("already active oa found, not creating");
                    return null;
                }
            }
            return create(objectRepresentation, start, baseURL, codes);
        }
        catch (Exception e) {
            logger.error("can not update object with id {} {}",id,objectRepresentation,e);
        }
        return null;    }
    
    /**
     * Dates compare at day precision, so two times on the same day are equal. Two missing dates
     * are equal, as for two open-ended assignments; a missing date never equals a present one. An
     * unparseable date makes parse throw, and update turns that into null.
     */
    private boolean dateEquals(Object firstObject, Object secondObject) throws Exception{
        logger.info("firstObject {} secondObject {}", firstObject, secondObject);
        Date firstDate = convertToDate(firstObject);
        Date secondDate = convertToDate(secondObject);
        logger.info("firstDate {} secondDate {}", firstDate, secondDate);
        if (firstDate == null || secondDate == null)
            return firstDate == secondDate;
        // Both dates are formatted to yyyy-MM-dd and compared as text, so 09:00 and 17:30 on the
        // same day give the same string and count as equal.
        if (dateFormat.format(firstDate).equals(dateFormat.format(secondDate)))
            return true;
        return false;
    }

    private Date convertToDate(Object firstObject) throws ParseException {
        // DateFormat.parse reads the leading yyyy-MM-dd part and ignores trailing text such as a
        // time suffix. Text that does not start with a date throws ParseException.
        if (firstObject instanceof String) 
            return dateFormat.parse((String)firstObject);
        else if (firstObject instanceof Date) 
            return (Date)firstObject;
        // Any other type, such as a number or null, converts to null, which dateEquals treats as a
        // missing date.
        return null;
    }

    /**
     * Active means the start is strictly before now, and either there is no end date or now is
     * strictly before the end. Without a start date, the assignment is never active. A string
     * start parses to midnight, so a start of today counts as active from midnight on.
     */
    private boolean isActive(Map<String,Object> oa) throws Exception{
        if (oa.get("startDate") != null) {
            Date now = new Date();
            Date start = convertToDate(oa.get("startDate"));
            if (start.before(now)) {
                if (oa.get("endDate") == null)
                    return true;
                else {
                    Date end = convertToDate(oa.get("endDate"));
                    if (now.before(end)) {
                        return true;
                    }
                }
            }
        }
        return false;    
    }
   
    private String getSelfHref(Map<String, Object> found) {
        // Reads found["_links"]["self"]["href"]. A null or incomplete map throws
        // NullPointerException, which the calling method's catch handles.
        Map m = (Map)((Map)found.get("_links")).get("self");
        return (String)m.get("href");
    }

    @Override
    public boolean delete(String id) {
        long start = System.currentTimeMillis();
        logger.debug("delete {}", id);
        try {
            // find returns the first assignment of the pair, so when there are several, only that
            // one is deleted per call.
            Map<String,Object> found = find(id);
            if (found == null)
                return false;
            String url = getSelfHref(found);
            logger.debug("deleting url {}", url);
            HttpClient.Response response = httpClient.request(url, HttpMethod.DELETE, connectTimeout, requestTimeout);
            // 200 and 204 count as deleted; any other code returns false without logging.
            if (response.getCode() != 200 && response.getCode() != 204)
                return false;
            logger.info("delete {} done in {}ms", url, System.currentTimeMillis()-start);
            return true;
        }
        catch (Exception e) {
            logger.error("can not delete object with id {} {}",id,e);
        }
        return false;
    }

    @Override
    public Map<String, Object> find(String id) throws Exception {
        long start = System.currentTimeMillis();
        logger.debug("find entry {}", id);
        try {
            String[] codes = id.split(splitter);
            if (codes == null || codes.length != 2)
                return null;
            // Two criteria, identity.code and organisation.code, taken from the two parts of the
            // id.
            Query query = new Query(new Criterium("identity.code",codes[0]), new Criterium("organisation.code",codes[1]));
            String url = new StringBuilder().append(baseURL).append("/").append("search").toString();
            logger.debug("finding url {} id {} query {}", url, id, query);
            HttpClient.Response response = httpClient.request(url, HttpMethod.POST, objectMapper.writeValueAsString(query), 5000, 5000);
            if (response == null || !response.isSucces()) {
                // A 404 means not found and gives null. Any other failing code throws, with the
                // code and body in the message.
                if (!response.isSucces() && response.getCode() != 404) {
                    String message = "error finding organisationassignment " + id + " with code [" + response.getCode() + "] " + response.getBody();
                    logger.error(message);
                    throw new Exception(message);
                }
                return null;
            }
            logger.info("finding {} done in {}ms", url, System.currentTimeMillis()-start);
            logger.info("body {}", response.getBody());
            Map m = resultToMap(response.getBody());
            logger.info("m {}", m);
            Map page = (Map)m.get("page");
            logger.info("page {}", page);
            // Any positive total is accepted, unlike the identity connector's exactly-one check.
            // With several matches, the first listed is returned.
            if (page == null || ((Integer)page.get("totalElements")) <= 0)
                return null;
            logger.info("exactly one entry found");
            // Matches sit under _embedded.organisationassignment.
            List entries = (List)((Map)m.get("_embedded")).get("organisationassignment");
            return (Map)entries.get(0);
        }
        catch (Exception e) {
            logger.error("can not find object with id {} {}",id,e);
            // Rethrown, so delete's catch turns a failed search into false.
            throw e;
        }
    }

    @Override
    public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
        long startTime = System.currentTimeMillis();
        Query query = new Query();
        for(SearchCriterium c : searchCriteria.getCriteria()) {
            query.addCriterium(new Criterium(c.getKey(), c.getValue()));
        }
        String url = baseURL + "/search";
        logger.debug("finding url {} with query {} ", url, query);
        HttpClient.Response response = httpClient.request(url, HttpMethod.POST, objectMapper.writeValueAsString(query), 5000, 5000);
        // A failed search returns null; update logs that and creates nothing.
        if (response == null || !response.isSucces())
            return null;
        logger.info("finding {} done in {}ms", url, System.currentTimeMillis()-startTime);
        logger.info("body {}", response.getBody());
        Map m = resultToMap(response.getBody());
        logger.info("m {}", m);
        Map embedded = (Map)m.get("_embedded");
        // The list under _embedded.organisationassignment is returned as parsed.
        return (List)embedded.get("organisationassignment");
    }
    
    /**
     * Looks up one identity or organisation by its code at defaultBase + type + "/search", for
     * example type "organisation" and code "ORG7". The type also names the _embedded key that
     * holds the matches. Every failure, including no match, gives null. That null makes create's
     * getSelfHref throw, so an unknown code aborts the create before anything is posted.
     */
    private Map<String, Object> findByCode(String code, String type) {
        long start = System.currentTimeMillis();
        logger.debug("find entry by code {}", code);
        try {
            Query query = new Query(new Criterium("code",code));
            String url = defaultBase + type +"/search";
            logger.debug("finding url {} id {} ", url, code);
            HttpClient.Response response = httpClient.request(url, HttpMethod.POST, objectMapper.writeValueAsString(query), 5000, 5000);
            if (response == null || !response.isSucces()) {
                if (!response.isSucces() && response.getCode() != 404) {
                    String message = "error finding "+ type + " code " + code + " with code [" + response.getCode() + "] " + response.getBody();
                    logger.error(message);
                    throw new Exception(message);
                }
                return null;
            }
            logger.info("finding {} done in {}ms", url, System.currentTimeMillis()-start);
            Map m = resultToMap(response.getBody());
            logger.info(m);
            Map page = (Map)m.get("page");
            // No match gives null; several matches still take the first entry.
            if (page == null || ((Integer)page.get("totalElements")) <= 0) {
                logger.error("multiple entries found for unique id!");
                return null;
            }
            List entries = (List)((Map)m.get("_embedded")).get(type);
            return (Map)entries.get(0);
        }
        catch (Exception e) {
            logger.error("can not find object with code {} {}",code,e);
        }
        return null;    }


    @Override
    public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
        throw new Exception("findIds not implemented");
    }


    @Override
    public DeltaResult findDelta(String deltaIdentifier) throws Exception {
        throw new Exception("delta not implemented");
    }


    @Override
    public boolean ping() throws Exception {
        long start = System.currentTimeMillis();
        logger.debug("start ping");
        // Uses the request overload without body or timeouts, unlike the identity connector, which
        // sends an empty Query with 5000 ms limits.
        HttpClient.Response response = httpClient.request(baseURL + "/count", HttpMethod.POST);
        boolean succes = response.isSucces();
        logger.info("ping performed with result [{}] in [{}]ms", succes, System.currentTimeMillis()-start);
        if (!succes)
            logger.error("could not ping {}", response);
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
    public Map<String,Object> resultToMap(Object o) {
        try {
            // Parses with this connector's objectMapper; any failure, including invalid JSON or a
            // non-String argument, yields null.
            return objectMapper.readValue((String)o, typeRef);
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
            StringBuffer b = new StringBuffer("|");
            for(AuthenticationType type : AuthenticationType.values()) {
                b.append(type.name()).append("|");
            }

            throw new InvalidConfigurationException("value "+config.get("authentication-type")+" is not a valid authenticationtype, one of " + b.toString(),e);
        }
        
    }

    /**
     * Shared by create and update. url is the collection to POST to, and codes holds the identity
     * code followed by the organisation code.
     */
    private Map<String, Object> create(Map<String, Object> objectRepresentation, long start, String url,
        String[] codes) throws JsonProcessingException, Exception {
        // Both codes are resolved before the POST, so an unknown identity or organisation fails
        // here and nothing is written.
        String identityHref = getSelfHref(findByCode(codes[0], "identity"));
        String organisationHref = getSelfHref(findByCode(codes[1], "organisation"));
        // A copy is posted, so removing "id" leaves the caller's map unchanged.
        Map<String,Object> copyOfObjectRepresentation = new HashMap(objectRepresentation);
        copyOfObjectRepresentation.remove("id");
        logger.debug("posting {} to url {}", copyOfObjectRepresentation, url);
        HttpClient.Response response = httpClient.request(url, HttpMethod.POST, objectMapper.writeValueAsString(copyOfObjectRepresentation), connectTimeout, requestTimeout);
        logger.info("posting to url {} done in {}ms", url, System.currentTimeMillis()-start);
        // Only 200 and 201 count as created; otherwise the body becomes the exception message.
        if (response.getCode() != 201 && response.getCode() != 200) {
            logger.info("error posting {}", response.getCode());
            throw new Exception(response.getBody());
        }
        logger.info("response body : {}",response.getBody());
        Map<String,Object> r = resultToMap(response.getBody());
        // The new entry's own link is the base for its identity and organisation association URLs.
        String self = getSelfHref(r);
        logger.info("self {} identity {}", self, identityHref);
        // Links are set after the POST by PUTting a URI list to the new entry's identity and
        // organisation association resources. The returned map is the POST response and does not
        // reflect these PUTs.
        // A rejected link fails the create.
        response = httpClient.requestUriList(self + "/identity", HttpMethod.PUT, identityHref, connectTimeout, requestTimeout);
        // If a link PUT fails, the entry from the POST stays on the server, since nothing here
        // removes it.
        if (!response.isSucces() && response.getCode() != 204)
            throw new Exception(response.getBody());
        logger.info("self {} org {}", self, organisationHref);
        response = httpClient.requestUriList(self + "/organisation", HttpMethod.PUT, organisationHref, connectTimeout, requestTimeout);
        if (!response.isSucces() && response.getCode() != 204)
            throw new Exception(response.getBody());
        return r;
    }
}
