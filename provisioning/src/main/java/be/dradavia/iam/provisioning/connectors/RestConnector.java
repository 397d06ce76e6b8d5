/*
 * Maps provisioning operations onto HTTP calls against one base URL taken from the "url" config
 * entry: create POSTs, update PUTs, delete sends DELETE and find(String) GETs, each on baseURL +
 * "/" + id. Request bodies are the object map serialised to JSON with the shared object mapper,
 * and response bodies are parsed back into maps by resultToMap. The HTTP client, timeouts and type
 * reference are inherited rather than declared here. Search, delta, disable and archive operations
 * either return null or throw.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.rest.RestConnectorBase;
import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.HttpClient;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.AuthenticationType;
import be.dradavia.util.Constants;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.http.HttpMethod;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestConnector extends RestConnectorBase {
	private static final Logger logger = LogManager.getLogger(RestConnector.class);
	public static final String CONFIG_KEY_URL="url";
	public static final String CONFIG_KEY_VERSION="version";
	private String baseURL=null;
	public RestConnector(Map<String,String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config,targetSystemAttributes);
		long start=System.currentTimeMillis();
		logger.info("constructing a new {}",RestConnector.class);
		// Read without validation here; checkConfiguration is where a missing or malformed url is
		// rejected.
		baseURL = config.get(CONFIG_KEY_URL);
		logger.info("constructing a new {} done in {} ms",RestConnector.class,System.currentTimeMillis()-start);
	}

	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) {
		long start=System.currentTimeMillis();
		logger.debug("create {} objectRepresentation {}",id,objectRepresentation);
		try{
			String url = baseURL+"/"+id;
			logger.debug("posting {} to url {}",objectRepresentation,url);
			HttpClient.Response response = httpClient.request(url, HttpMethod.POST, Constants.objectMapper.writeValueAsString(objectRepresentation), connectTimeout, requestTimeout);
			logger.info("posting to url {} done in {}ms",url,System.currentTimeMillis()-start);
			// Only 201 counts as success, so even a 200 becomes an exception carrying the response
			// body, which the catch below logs and turns into null.
			if(response.getCode()==201)
				return resultToMap(response.getBody());
			else
				throw new Exception(response.getBody());
		}catch(Exception e){
			// Write failures are never thrown: HTTP errors and serialisation errors both reach the
			// caller only as a null result.
			logger.error("can not create object with id {} {}",id,objectRepresentation,e);
			return null;
		}
	}

	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) {
		long start=System.currentTimeMillis();
		logger.debug("update {} objectRepresentation {}",id,objectRepresentation);
		try{
			String url = baseURL+"/"+id;
			logger.debug("putting {} to url {}",objectRepresentation,url);
			HttpClient.Response response = httpClient.request(url, HttpMethod.PUT, Constants.objectMapper.writeValueAsString(objectRepresentation), connectTimeout, requestTimeout);
			logger.info("putting to url {} done in {}ms",url,System.currentTimeMillis()-start);
			// Update accepts exactly 200; a successful response whose body is not JSON still
			// yields null, because resultToMap swallows parse errors.
			if(response.getCode()==200)
				return resultToMap(response.getBody());
			else
				throw new Exception(response.getBody());
		}catch(Exception e){
			logger.error("can not update object with id {} {}",id,objectRepresentation,e);
			return null;
		}
	}

	@Override
	public boolean delete(String id) {
		long start=System.currentTimeMillis();
		logger.debug("delete {}",id);
		try{
			String url = baseURL+"/"+id;
			logger.debug("deleting url {}",url);
			HttpClient.Response response = httpClient.request(url, HttpMethod.DELETE, connectTimeout, requestTimeout);
			// Any code other than 200 falls through to false without a log line; an exception is
			// logged and also ends in false.
			if(response.getCode()==200){
				logger.info("delete {} done in {}ms",url,System.currentTimeMillis()-start);
				return true;
			}		
		}catch(Exception e){
			logger.error("can not delete object with id {} {}",id,e);
		}
		return false;
	}

	@Override
	public Map<String, Object> find(String id) throws Exception {
		long start=System.currentTimeMillis();
		logger.debug("find entry {}",id);
		try{
			String url = baseURL+"/"+id;
			logger.debug("finding url {}",url);
			// Uses the request overload without the connect and request timeouts passed by the
			// write methods.
			HttpClient.Response response = httpClient.request(url, HttpMethod.GET);
			// A 404 falls through to the final null, which means "not found"; any other failing
			// code is logged and thrown, and the catch rethrows it so callers can tell errors from
			// absence.
			if(response!=null && response.isSucces()){
				logger.info("finding {} done in {}ms",url,System.currentTimeMillis()-start);
				return resultToMap(response.getBody());
			}else if(!response.isSucces() && response.getCode()!=404){
				String message ="error finding user "+id+" with code ["+response.getCode()+"] "+response.getBody();
				logger.error(message);
				throw new Exception(message);
			}
		}catch(Exception e){
			logger.error("can not find object with id {} {}",id,e);
			throw e;
		}
		return null;
	}

	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria)
			throws Exception {
		throw new UnsupportedOperationException("find is not implemented");
	}

	/**
	 * Returns null, whereas the criteria-based find above throws UnsupportedOperationException.
	 */
	@Override
	public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria)
			throws Exception {
		return null;
	}

	@Override
	public boolean ping() throws Exception {
		long start =System.currentTimeMillis();
		logger.debug("start ping");		
		// Success depends only on the client's success flag for a GET on baseURL + "/ipingyou";
		// request exceptions propagate to the caller.
		HttpClient.Response response = httpClient.request(baseURL+"/ipingyou", HttpMethod.GET);
		logger.info("ping performed in {}ms",System.currentTimeMillis()-start);
		return response.isSucces();
	}

	@Override
	public Map<String, Object> disable(String id) {
		// rest connector don't feature disabling service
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
	public Map<String, Object> resultToMap(Object o) {
		try {
			// Casts the argument to String and parses it as JSON with the inherited type
			// reference; a non-String argument or malformed JSON yields null.
			return Constants.objectMapper.readValue((String) o, typeRef);
		}catch(Exception e){
			return null;
		}	
	}

	@Override
	public void checkConfiguration(Map<String,String> config) throws InvalidConfigurationException {
		// Requires a url that java.net.URL accepts and an authentication-type naming an
		// AuthenticationType constant exactly, since valueOf is case-sensitive.
		checkConfigPresent(CONFIG_KEY_URL,config.get(CONFIG_KEY_URL));
		try{
			new URL(config.get(CONFIG_KEY_URL));
		}catch (Exception e) {
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_URL)+" is not a valid url",e);
		}
		checkConfigPresent("authentication-type",config.get("authentication-type"));
		try{			
			AuthenticationType.valueOf(config.get("authentication-type"));
		}catch(Exception e){
			// Builds the list of allowed names as "|NAME1|NAME2|" for the error message.
			StringBuffer b = new StringBuffer("|");
			for(AuthenticationType t : AuthenticationType.values()){
				b.append(t.name()).append("|");
			}
			throw new InvalidConfigurationException("value "+config.get("authentication-type")+" is not a valid authenticationtype, one of "+b.toString(),e);
		}
	}	
}
