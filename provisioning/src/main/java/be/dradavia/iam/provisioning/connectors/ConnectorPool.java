/*
 * Keeps one list of connector instances per target system name and hands out the first unleased
 * one. The instances are built by reflection. getConnectorForTargetSystem is the entry point: it
 * builds the list on first use or once it has aged past its validity, records the build time, and
 * then leases through getFreeConnection. Both maps are touched only through that synchronized
 * method, so callers that go through getInstance share one pool.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.util.ConnectorType;
import be.dradavia.util.provisioning.TargetSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorPool{

	private static final Logger logger = LogManager.getLogger(ConnectorPool.class);
	
	/**
	 * Guards the creation of _instance; the pool maps are guarded by getConnectorForTargetSystem.
	 */
	private static Object lock = new Object();
	
	private static ConnectorPool _instance = null;
	
	/**
	 * Maps a target system name to its connections; each list holds poolSize entries and is
	 * replaced whole on rebuild.
	 */
	private Map<String, List<ConnectionPoolEntry>> pool = new HashMap<String, List<ConnectionPoolEntry>>();
	
	/**
	 * Build time in milliseconds per target system name, written right after each list is built.
	 */
	private Map<String, Long> poolCreationDate = new HashMap<>();
	
	/**
	 * Default pool validity: 3600000 ms, one hour.
	 */
	private static final long maxPoolValidity = 3600000L;
	
	
	/**
	 * Lazily creates the single instance under the lock so that concurrent first calls get the
	 * same object.
	 */
	public static ConnectorPool getInstance(){
		synchronized (lock) {
			if(_instance == null){
				_instance = new ConnectorPool();
			}
		}
		return _instance;
	}
	
	/**
	 * Only clears the singleton reference; the next getInstance builds a new, empty pool, and this
	 * instance's maps stay as they are.
	 */
	public void destroy(){
		_instance = null;
	}
	
	/**
	 * get a connection to the connectorpool for a targetsystem
	 * @param targetSystem
	 * @return
	 * @throws Exception
	 */
	public synchronized ConnectorConnection getConnectorForTargetSystem(TargetSystem targetSystem) throws Exception{
		String name = targetSystem.getName();
		if(!pool.containsKey(name)){
			newPoolForTargetSystem(targetSystem);
			poolCreationDate.put(targetSystem.getName(), System.currentTimeMillis());
		} else {
			// Safe to unbox: a time is stored every time a list is put for this name.
			long creationDate = poolCreationDate.get(name);
			long maxValidity = maxPoolValidity;
			// The configured validity is in seconds and is used only when above 1, e.g. 600
			// becomes 600000 ms; 0 or 1 keep the one-hour default.
			if(targetSystem.getConnectorConfiguration().getMaxPoolValidity() > 1){
				maxValidity = (targetSystem.getConnectorConfiguration().getMaxPoolValidity() * 1000); //secs to millisecs;
			}
			// Rebuilds when the pool is older than the validity: a pool built at 0 with 3600000
			// gives 0 < 1 at time 3600001. The new list replaces the old one, and connections
			// already leased from it are no longer tracked.
			if(creationDate < (System.currentTimeMillis() - maxValidity) ){
				newPoolForTargetSystem(targetSystem);
				poolCreationDate.put(targetSystem.getName(), System.currentTimeMillis());
			}
		}
		return getFreeConnection(targetSystem.getName());
	}
	
	/**
	 * get a free connection from the pool
	 * 
	 * @param targetSystemName
	 * @return
	 */
	private ConnectorConnection getFreeConnection(String targetSystemName) {
		// The list is present because the caller built it first; null is returned when every
		// connection is leased, with no waiting.
		List<ConnectionPoolEntry> entries = pool.get(targetSystemName);
		logger.debug("getting free connection found entries {}", entries.size());
		ConnectorConnection connection = null;
		for (ConnectionPoolEntry entry : entries) {
			connection = entry.getConnectorConnection();
			if(!connection.isLeased()){
				logger.debug("found a non leased connection {}", connection);
				// Marking it leased before returning makes the next caller skip this connection.
				connection.open();
				return connection;
			}
		}
		return null;
	}

	/**
	 * get a new pool for a targetsystem
	 * @param targetSystem
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void newPoolForTargetSystem(TargetSystem targetSystem) throws Exception{
		logger.debug("creating new connectionpool for {}", targetSystem.getName());
		int poolSize = targetSystem.getConnectorConfiguration().getPoolSize();
		logger.debug("poolsize {} for {}", poolSize, targetSystem.getName());
		ConnectorType type = targetSystem.getConnectorConfiguration().getConnectorType();
		String className = null;
		// Built-in types carry their own class name; CUSTOM reads it from the configuration.
		if(!type.equals(ConnectorType.CUSTOM)){
			className = type.getClassName();
		} else {
			className = targetSystem.getConnectorConfiguration().getCustomConnectorClassName();
		}
		Map config = targetSystem.getConnectorConfiguration().getConfiguration();
		logger.debug("fetched configuration {}", config);
		try{
			Class clazz = Class.forName(className);
			logger.debug("class succesfully found for name {}", clazz);
			// Every connector class needs a public (Map, List) constructor, matching Connector's.
			Constructor constructor = clazz.getConstructor(Map.class, List.class);
			Connector connector = null;
			List<ConnectionPoolEntry> connectionPoolentries = new ArrayList<ConnectionPoolEntry>();
			for(int i = 0;i < poolSize;i++){
				// Each instance runs its own constructor, so checkConfiguration and, for
				// FileConnector, the full file read happen poolSize times.
				connector = (Connector) constructor.newInstance(config, targetSystem.getTargetSystemAttributes());
				logger.debug("connector created {}", connector.toString());
				logger.info("adding {} nr[{}] to the connectionpool ", connector.getClass().getSimpleName(), (i + 1));
				connectionPoolentries.add(new ConnectionPoolEntry(new ConnectorConnection(connector)));
			}
			// The map is updated only after every instance is built, so a failure leaves the
			// previous list and its creation time untouched.
			pool.put(targetSystem.getName(), connectionPoolentries);
		} catch(InvocationTargetException e){
			// Only constructor failures are logged here; exceptions such as ClassNotFoundException
			// propagate without this log line.
			logger.debug("exception initializing connector", e);
			throw e;
		}
	}

}
