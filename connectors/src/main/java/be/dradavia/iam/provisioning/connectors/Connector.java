package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.StringUtils;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * the main connector class for making an abstraction for the different types
 * of connector targets<br>
 * <br>
 * each implementing subclass should make sure that
 * <ul>
 * <li>it takes the target system attributes in the constructor</li>
 * <li>it makes the necessary translation for the particular connector target on the given
 * methods</li>
 * </ul>
 */
public abstract class Connector {

    private static final Logger logger = LogManager.getLogger(Connector.class);

    /**
     * the primary key to use
     */
    public TargetSystemAttribute primaryKeyAttribute = null;

    /**
     * the configuration key for the request timeout as {@link String}
     */
    public static final String CONFIG_KEY_REQUEST_TIMEOUT = "requestTimout";

    /**
     * the configuration key for the connection timeout as {@link String}
     */
    public static final String CONFIG_KEY_CONNECT_TIMEOUT = "connectTimeout";

    /**
     * The raw configuration is kept after construction so a subclass can rebuild its connection
     * from it, as LdapConnector does when ping finds the connection lost.
     */
    protected Map<String, String> config;

    /**
     * the {@link TargetSystemAttribute}'s to use with this {@link Connector}, keyed by name
     */
    protected Map<String, TargetSystemAttribute> targetSystemAttributesMap;

    protected boolean debug = false;

    // timeout values
    /**
     * the connection timeout
     */
    protected int connectTimeout = 10000;

    /**
     * the request timeout
     */
    protected int requestTimeout = 30000;

    public Connector(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
        super();
        this.config = config;
        this.targetSystemAttributesMap = new HashMap<>();
        for (TargetSystemAttribute attribute : targetSystemAttributes) {
            // The map is keyed by name, so a later attribute with the same name replaces an
            // earlier one here, while findPrimaryKey still walks the full list.
            this.targetSystemAttributesMap.put(attribute.getName(), attribute);
        }
        this.primaryKeyAttribute = findPrimaryKey(targetSystemAttributes);
        // Runs inside the base constructor, before any subclass field initializer or constructor
        // body, so implementations may only read the given map and must not rely on their own
        // fields, such as a connection.
        checkConfiguration(config);
    }

    /**
     * Returns the first attribute in list order that is flagged as primary key, and ignores any
     * later flagged ones. A list with no flagged attribute ends in the exception below, so
     * construction fails and every live connector has a non-null primaryKeyAttribute.
     */
    private TargetSystemAttribute findPrimaryKey(List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
        long start = System.currentTimeMillis();
        for (TargetSystemAttribute targetSystemAttribute : targetSystemAttributes) {
            if (targetSystemAttribute.isPrimaryKey()) {
                logger.debug("primary key found [{}] in {} ms", targetSystemAttribute.getName(), System.currentTimeMillis() - start);
                return targetSystemAttribute;
            }
        }
        throw new Exception("no primary key found for targetsystem");
    }

    /**
     * helper method to convert the resulting objects to {@link Map}
     *
     * @param rawResult
     * @return
     */
    public abstract Map<String, Object> resultToMap(Object rawResult);

    /**
     * performs the object creation on the target systems
     *
     * @param type
     * @param objectRepresentation
     * @return
     * @throws Exception
     */
    public abstract Map<String, Object> create(String type, Map<String, Object> objectRepresentation) throws Exception;

    public abstract Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception;

    /**
     * performs the object delete on the target system
     *
     * @param id
     * @return <code>true</code> if the object was found and deleted, <code>false</code> otherwise
     * @throws Exception
     */
    public abstract boolean delete(String id) throws Exception;

    public abstract Map<String, Object> disable(String id) throws Exception;

    /**
     * @param id
     * @return the object with attributes if found, <code>null</code> otherwise
     * @throws Exception in case of whatever failure or incapability
     */
    public abstract Map<String, Object> find(String id) throws Exception;

    public abstract List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception;

    public abstract List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception;

    /**
     * archive an object
     *
     * @param id the identifier of the object
     * @return the archived resource
     * @throws Exception
     */
    public abstract Map<String, Object> archive(String id) throws Exception;

    /**
     * unarchive the object
     *
     * @param id the identifier of the object
     * @return the unarchived object
     * @throws Exception in case of whatever failure
     */
    public abstract Map<String, Object> unarchive(String id) throws Exception;

    /**
     * permforms a simple check on the connection<br>
     *
     * @return {@link Boolean#TRUE} when successful, {@link Boolean#FALSE} if we have suffered from a connection loss
     * @throws Exception in case of uninitialized or such
     */
    public abstract boolean ping() throws Exception;

    /**
     * Shared helper for checkConfiguration implementations: it throws with the key name in the
     * message when StringUtils.isEmpty reports the value as empty.
     */
    protected void checkConfigPresent(String key, String value) throws InvalidConfigurationException {
        logger.debug("checking {}", key);
        if (StringUtils.isEmpty(value)) {
            throw new InvalidConfigurationException("The configuration entry \"" + key + "\" should be present");
        }
    }

    /**
     * checks the validity of the given {@link Map} of configurations for the {@link Connector}
     * subclass
     *
     * @param config
     * @throws Exception in the case of invalid configuration
     */
    public abstract void checkConfiguration(Map<String, String> config) throws Exception;

    /**
     * test method for delta search
     *
     * @param deltaIdentifier
     * @return
     * @throws Exception
     */
    public abstract DeltaResult findDelta(String deltaIdentifier) throws Exception;
}
