package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.StringUtils;
import be.dradavia.util.io.HashUtils;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * this class is the base class 
 * for any connector implementation
 *
 */
public abstract class Connector {
	
	private static final Logger logger = LogManager.getLogger(Connector.class);
	
	/**
	 * this is the primary key attribute for the targetsystem
	 * this is NEEDED for a succesful implementation
	 */
	public TargetSystemAttribute primaryKeyAttribute = null;
	
	/**
	 * The key string is "requestTimout", and entries must use exactly that spelling. Only the
	 * hashPasswords key is read in this base constructor; the timeouts keep their defaults unless
	 * a subclass reads them.
	 */
	public static final String CONFIG_KEY_REQUEST_TIMEOUT = "requestTimout";
	public static final String CONFIG_KEY_CONNECT_TIMEOUT = "connectTimeout";
	public static final String CONFIG_KEY_HASHPASSWORDS = "hashPasswords";
	
	/**
	 * the config map as passed in the constructor
	 */
	protected Map<String, String> config = null;
	
	/**
	 * the are all targetSystemAttributes: name-targetsystemAttribute
	 */
	protected Map<String, TargetSystemAttribute> targetSystemAttributesMap = null; //ALL target system attributes by name as key
	
	/**
	 * indication if we are in debug mode
	 */
	protected boolean debug = false;
	
	/**
	 * default timeout for connecting to a service
	 */
	protected int connectTimeout = 10000;
	
	/**
	 * default timeout for a web application request-response pair
	 */
	protected int requestTimeout = 30000;
	
	/**
	 * true: hash passwords before updating them in the target system
	 */
	protected boolean hashPasswords = true;
	
	/**
	 * message digest for passwords before communicating it
	 */
	protected MessageDigest md = HashUtils.getMessageDigest();

	
	/**
	 * checkConfiguration is called from this constructor, before any subclass field initializers
	 * or subclass constructor body run. Subclass fields are still null or zero inside it; config,
	 * targetSystemAttributesMap and primaryKeyAttribute are already set.
	 */
	public Connector(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception{
		this.config = config;
		this.targetSystemAttributesMap = new HashMap<String, TargetSystemAttribute>();
		
		// Attributes with a duplicate name overwrite earlier ones in the map, so the last one
		// wins.
		for (TargetSystemAttribute attribute : targetSystemAttributes) {
			targetSystemAttributesMap.put(attribute.getName(), attribute);
		}
		
		// Throws when no attribute is flagged as primary key, so a built Connector always has a
		// non-null primaryKeyAttribute. If several are flagged, the first one in list order wins.
		this.primaryKeyAttribute = findPrimaryKey(targetSystemAttributes);
		
		// Boolean.valueOf gives true only for "true" in any case, so a present value like "yes" or
		// "1" turns hashing off. An absent key keeps the default of true.
		if(config.get(CONFIG_KEY_HASHPASSWORDS) != null){
			this.hashPasswords = Boolean.valueOf(config.get(CONFIG_KEY_HASHPASSWORDS));
			logger.info("hashPasswords set to {}", hashPasswords);
		}
		
		checkConfiguration(config);
	}

	private TargetSystemAttribute findPrimaryKey(
			List<TargetSystemAttribute> targetSystemAttributes) throws Exception {

		// Used only to time the debug log line.
		long start = System.currentTimeMillis();
		for (TargetSystemAttribute targetSystemAttribute : targetSystemAttributes) {
			if(targetSystemAttribute.isPrimaryKey()){
				logger.debug("primary key found [{}] in {} ms", targetSystemAttribute.getName(), (System.currentTimeMillis() - start));
				return targetSystemAttribute;
			}
		}
		
		// Thrown out of the constructor, so no instance is built. When created by ConnectorPool
		// through reflection, it arrives wrapped in an InvocationTargetException.
		throw new Exception("no primary key found for targetsystem");
			
	}
	
	/**
	 * utility method to check if a config key is present
	 *  
	 * @param key
	 * @throws InvalidConfigurationException
	 */
	protected void checkConfigPresent(String key, String value) throws InvalidConfigurationException{
		logger.debug("checking {}", key);
		// A null value fails here, and so does any other value that StringUtils.isEmpty treats as
		// empty.
		if(StringUtils.isEmpty(value)){
			throw new InvalidConfigurationException("The configuration entry \"" + key + "\" should be present");
		}
	}
	
	/**
	 * hashes the password (UTF-8 bytes, hex encoded) if hashPasswords is true
	 * @param password
	 * @return
	 */
	protected String hashPasswordIfNecessary(String password) {
		if(hashPasswords){
			// MessageDigest is not thread-safe, so calls on one connector must not overlap.
			// digest() resets it after each call. A null password throws NullPointerException.
			byte[] bytes = md.digest(password.getBytes(StandardCharsets.UTF_8));
			return HashUtils.asHex(bytes);
		}
		return password;
	}
	
	/* <------------------------------------------------ */
	/* CONVENIENCE METHODS */
	/* <------------------------------------------------ */
	/**
	 * wrap the found result in a map -> this is usually some kind
	 * of vendorspecific resultset that needs extensive knowledge about
	 * how to extract the data from it
	 * 
	 * key equals attributename 
	 * attribute value equals map value => make sure correct conversions take place
	 * @param the object that was found
	 * @return
	 */
	public abstract Map<String, Object> resultToMap(Object result);
	/* <------------------------------------------------ */
	/* ACTIONS */
	/* <------------------------------------------------ */
	/**
	 * create a new object in the target system
	 * 
	 * @param id the primary key of the object
	 * @param objectRepresentation the object wrapped in a map
	 * @return object representation
	 * @throws Exception
	 */
	public abstract Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception;
	
	/**
	 * update a object in the target system
	 *  
	 * @param id the primary key of the object
	 * @param objectRepresentation the object wrapped in a map
	 * @return object representation
	 * @throws Exception
	 */
	public abstract Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception; 
	
	/**
	 * delete a object in the target system
	 * 
	 * @param id typically the primary key
	 * @return true if delete succeeded
	 * @throws Exception
	 */
	public abstract boolean delete(String id) throws Exception; 

	/**
	 * disable a user in the target system
	 * 
	 * @param id typically the userid
	 * @return disabled object
	 * @throws Exception
	 */
	public abstract Map<String, Object> disable(String id) throws Exception; 

	/* <------------------------------------------------ */
	/* LOOKUP */
	/* <------------------------------------------------ */
	/**
	 * find a object in the target system
	 * 
	 * @param id -> id to look for, this should be the primary key of the target system
	 * @return object found
	 * @throws Exception
	 */
	public abstract Map<String, Object> find(String id) throws Exception; 

	/**
	 * find objects in the target system
	 * 
	 * @param  searchCriteria -> THIS IS NOT THE TARGETSYSTEM CRITERIA: BUT A DRADAVIA PROVISIONING CRITERIA, 
	 * SHOULD BE BUILT FROM VENDOR SPECIFIC OBJECTS
	 * @param start
	 * @param number
	 * @param sortCriteria
	 * @return
	 * @throws Exception
	 */
	public abstract List<Map<String,Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception; 

	/**
	 * find only the IDs of objects in the target system.
	 * 
	 * The reason for this method to exist, is that in some
	 * target systems, like an objectdirectory, you might
	 * not want to fetch all attributes if you'd like to go from user to user
	 * and fetch an entry by id.
	 * 
	 * @param searchCriteria -> THIS IS NOT THE TARGETSYSTEM CRITERIA: BUT A DRADAVIA PROVISIONING CRITERIA, 
	 * SHOULD BE BUILT FROM VENDOR SPECIFIC OBJECTS
	 * @param start
	 * @param number
	 * @param sortCriteria
	 * @return
	 * @throws Exception
	 */
	public abstract List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception;
	
	/**
	 * archive an entry in some backup location
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public abstract Map<String, Object> archive(String id) throws Exception;
	
	/**
	 * unarchive an entry from some backup location
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public abstract Map<String, Object> unarchive(String id) throws Exception;
	
	/**
	 * typically a smoke test that basically tests the initial configuration, could be verified;
	 * sending a ping to a system
	 * 
	 * @throws Exception
	 */
	public abstract boolean ping() throws Exception;
			
	/**
	 * every connector must implement his own initial configuration
	 * check, if a key is not good, throw an invalid configuration excpetion
	 * 
	 * @param config
	 * @throws InvalidConfigurationException
	 */
	public abstract void checkConfiguration(Map<String, String> config) throws Exception;

	/**
	 * return items changed in the target system since the last synchronisation
	 * this is intended to synchronise FROM the target system usually
	 * 
	 * @param deltaIdentifier AN IDENTIFIER YOU CAN USE TO DETECT CHANGES
	 * THIS CAN BE A DATE, OR A LOG SEQUENCE IN A DATABASE FOR EXAMPLE
	 * @return
	 * @throws Exception
	 */
	public abstract DeltaResult findDelta(String deltaIdentifier) throws Exception;
	
}
