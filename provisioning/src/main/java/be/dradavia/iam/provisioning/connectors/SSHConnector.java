/*
 * Manages Linux user accounts on a remote host over SSH with JSch: create, update, delete and
 * disable become useradd, usermod or userdel commands, and find rebuilds an account map from
 * /etc/passwd, the groups output and the account's /etc/shadow line. Command templates carry
 * ${name} placeholders that parseCommand fills with single-quoted values from the object map.
 * Writes and the shadow lookup go through runSudoCommand, which feeds the configured password to
 * sudo on stdin over a pty; plain reads go through executeCommand, which only collects stdout.
 * Every method taking an id first rejects ids listed in the comma-separated reservedLogins entry.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.StringUtils;
import be.dradavia.util.io.IOUtils;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHConnector extends Connector {
	private static final Logger logger = LogManager.getLogger(SSHConnector.class);
	public static final String CONFIG_KEY_TIMEOUT_IN_SECONDS="timeoutInSeconds";
	public static final String CONFIG_KEY_HOST="host";
	public static final String CONFIG_KEY_PORT="port";
	public static final String CONFIG_KEY_USERNAME="username";
	public static final String CONFIG_KEY_PASSWORD="password";
	public static final String CONFIG_KEY_RESERVED_LOGINS="reservedLogins";
	/**
	 * ping treats the host as reachable when the first output line starts with "ehlo".
	 */
	public final static String pingCommand = "echo ehlo";
	/**
	 * openssl passwd -6 turns ${password} into a SHA-512 crypt hash for useradd -p, and ${groups}
	 * receives a comma-joined list.
	 */
	public final static String createCommand = "sudo useradd -m -p $(openssl passwd -6 ${password}) -G ${groups} ${login}";
	public final static String updateCommand = "sudo usermod -p $(openssl passwd -6 ${password}) -G ${groups} ${login}";
	public final static String deleteCommand = "sudo userdel -f ${login}";
	public final static String disableCommand = "sudo usermod -L ${login}";
	public final static String enableCommand = "sudo usermod -U ${login}";
	/**
	 * find reads this line and reports the account as locked when the password field starts with
	 * "!", the marker usermod -L writes.
	 */
	public final static String checkLockCommand = "sudo grep ^${login}: /etc/shadow";
	/**
	 * Chosen by update when the map has no password, so only group membership changes.
	 */
	public final static String userModGroupsCommand = "sudo usermod -G ${groups} ${login}";
	/**
	 * Overridden by timeoutInSeconds; applied in milliseconds as the session timeout of
	 * executeCommand only, runSudoCommand sets none.
	 */
	private int defaultTimeoutInSeconds=60;

	public SSHConnector(Map<String,String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
		long start=System.currentTimeMillis();
		logger.debug("constructing a new {}",SSHConnector.class);
		// A non-integer value throws NumberFormatException from the constructor;
		// checkConfiguration reports the same case as InvalidConfigurationException.
		if(config.get(CONFIG_KEY_TIMEOUT_IN_SECONDS)!=null)
			defaultTimeoutInSeconds = Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT_IN_SECONDS));
		logger.debug("constructing a new {} done in {} ms",SSHConnector.class,System.currentTimeMillis()-start);
	}

	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception {
		logger.debug("create {} objectRepesentation {}",id,objectRepresentation);
		try{
			// The map needs "login", "password" and "groups"; the input map is returned as is, not
			// re-read from the host.
			checkReservedLogins(id);
			String cmd = parseCommand(objectRepresentation,createCommand);
			logger.info("create {}",cmd);
			runSudoCommand(config.get(CONFIG_KEY_USERNAME),config.get(CONFIG_KEY_PASSWORD),config.get(CONFIG_KEY_HOST),cmd);
			return objectRepresentation;
		}catch(Exception e){
			logger.error(e);
			throw e;
		}		
	}

	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
		logger.debug("update {} objectRepesentation {}",id,objectRepresentation);
		try{
			checkReservedLogins(id);
			// Example: {"login":"bob","groups":["dev"]} has no password and gives "sudo usermod -G
			// 'dev' 'bob'"; adding a password selects updateCommand, which also resets the
			// password.
			String cmd = parseCommand(objectRepresentation,objectRepresentation.get("password")==null?userModGroupsCommand:updateCommand);
			logger.info("create {}",cmd);
			runSudoCommand(config.get(CONFIG_KEY_USERNAME),config.get(CONFIG_KEY_PASSWORD),config.get(CONFIG_KEY_HOST),cmd);
			return objectRepresentation;
		}catch(Exception e){
			logger.error(e);
			throw e;
		}
	}

	@Override
	public boolean delete(String id) throws Exception {
		logger.debug("delete {}",id);
		// Checked before the try; true means the SSH exchange finished, since the remote exit
		// status is not part of the result.
		checkReservedLogins(id);
		try{
			Map<String,Object> or = new HashMap<String,Object>();
			or.put("login",id);
			String cmd = parseCommand(or,deleteCommand);
			logger.info("cmd {}",cmd);
			runSudoCommand(config.get(CONFIG_KEY_USERNAME),config.get(CONFIG_KEY_PASSWORD),config.get(CONFIG_KEY_HOST),cmd);
			return true;
		}catch (Exception e) {
			throw e;
		}
	}

	@Override
	public Map<String, Object> disable(String id) throws Exception {
		// reserved logins that can not be disabled
		checkReservedLogins(id);
		logger.debug("disable {}",id);
		checkReservedLogins(id);
		try{
			Map<String,Object> or = new HashMap<String,Object>();
			or.put("login",id);
			String cmd = parseCommand(or,disableCommand);
			logger.info("cmd {}",cmd);
			runSudoCommand(config.get(CONFIG_KEY_USERNAME),config.get(CONFIG_KEY_PASSWORD),config.get(CONFIG_KEY_HOST),cmd);
			// Returns a fresh lookup so the "locked" flag reflects the shadow entry after usermod
			// -L.
			return find(id);
		}catch (Exception e) {
			throw e;
		}
	}

	@Override
	public Map<String, Object> find(String id) throws Exception {
		logger.debug("find entry {}",id);
		checkReservedLogins(id);
		try{
			// The pattern is single-quoted so the shell passes it whole to grep; empty output
			// means the login is absent and find returns null.
			String result = executeCommand("cat /etc/passwd | grep "+quoteArgument("^"+id+":"));
			if(StringUtils.isEmpty(result))
				return null;
			// passwd lines are name:pw:uid:gid:gecos:home:shell, so
			// "alice:x:1001:1001::/home/alice:/bin/bash" gives home "/home/alice" and shell
			// "/bin/bash".
			String[] chopped = result.trim().split(":");
			Map<String,Object> map = new HashMap<String,Object>();
			map.put(primaryKeyAttribute.getName(),chopped[0]);
			map.put("home",chopped[5]);
			map.put("shell",chopped[6]);
			String groups = executeCommand("groups "+quoteArgument(id));
			// "alice : alice sudo" splits at ":" into " alice sudo", which trims and splits into
			// ["alice","sudo"].
			map.put("groups",Arrays.asList(groups.split(":")[1].trim().split(" ")));
			// check if account is locked or not
			Map<String,Object> or = new HashMap<String,Object>();
			or.put("login",id);
			String cmd = parseCommand(or,checkLockCommand);
			String lockStatus = runSudoCommand(config.get(CONFIG_KEY_USERNAME),config.get(CONFIG_KEY_PASSWORD),config.get(CONFIG_KEY_HOST),cmd);
			// Only the last line of the pty output is inspected, so earlier lines are ignored; a
			// trailing "\r" left by the split does not affect startsWith.
			String[] lockStatusResponse = lockStatus.split("\n");
			logger.debug("lockStatusResponse size {}",lockStatusResponse.length);
			String lockStatusLine = lockStatusResponse[lockStatusResponse.length-1];
			logger.info("lockStatusLine {}",lockStatusLine);
			boolean isLocked = lockStatusLine.startsWith(id+":"+"!"); 
			map.put("locked",isLocked);
			logger.info("isLocked {}",isLocked);
			return map;
		}catch (Exception e) {
			throw e;
		}
	}

	@Override
	public List<Map<String, Object>> find(SearchCriteria criteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		logger.debug("find entries by criteria {}",criteria);
		try{
			// Criteria searches return null; the same holds for findIds below.
			return null;
		}catch(Exception e){
			logger.error("can not search on criteria {} ",criteria,e);
			throw e;
		}
	}

	/**
	 * Matching is exact and case-sensitive with no trimming, so "root, admin" reserves " admin"
	 * but not "admin".
	 */
	private void checkReservedLogins(String id) throws Exception {
		String reservedLogins = config.get(CONFIG_KEY_RESERVED_LOGINS);
		String[] list = reservedLogins.split(",");
		for(String s : list){
			if(id.equals(s))
				throw new Exception("user "+s+" is not creatable/modifiable");
		}
	}

	@Override
	public Map<String, Object> archive(String id) throws Exception {
		checkReservedLogins(id);
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) throws Exception {
		checkReservedLogins(id);
		return null;
	}

	@Override
	public DeltaResult findDelta(String deltaIdentifier) throws Exception {
		throw new Exception("delta not implemented");
	}

	@Override
	public boolean ping() throws Exception {
		try{
			// Output is split on IOUtils.LINE_SEPARATOR; any exception is printed and the result
			// is false.
			String r = executeCommand(pingCommand);
			String[] items = r.split(IOUtils.LINE_SEPARATOR);
			if(items.length>0 && items[0].startsWith("ehlo"))
				return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}	

	@Override
	public void checkConfiguration(Map<String, String> config) throws Exception {
		List<String> emptyFields = new ArrayList<String>();
		if(StringUtils.isEmpty(config.get(CONFIG_KEY_HOST))){
			logger.error("can not find key {} in config",CONFIG_KEY_HOST);
			emptyFields.add(CONFIG_KEY_HOST);
		}else if(StringUtils.isEmpty(config.get(CONFIG_KEY_PORT))){
			logger.error("can not find key {} in config",CONFIG_KEY_PORT);
			emptyFields.add(CONFIG_KEY_PORT);
		}else if(StringUtils.isEmpty(config.get(CONFIG_KEY_USERNAME))){
			logger.error("can not find key {} in config",CONFIG_KEY_USERNAME);
			emptyFields.add(CONFIG_KEY_USERNAME);
		}else if(StringUtils.isEmpty(config.get(CONFIG_KEY_PASSWORD))){
			logger.error("can not find key {} in config",CONFIG_KEY_PASSWORD);
			emptyFields.add(CONFIG_KEY_PASSWORD);
		}else if(StringUtils.isEmpty(config.get(CONFIG_KEY_RESERVED_LOGINS))){
			logger.error("can not find key {} in config, adding root to the default",CONFIG_KEY_RESERVED_LOGINS);
			config.put(CONFIG_KEY_RESERVED_LOGINS,"root");
		}
		if(!emptyFields.isEmpty())
			throw new InvalidConfigurationException("invalid configuration -> empty fields "+emptyFields.toString());
		if(config.get(CONFIG_KEY_TIMEOUT_IN_SECONDS)!=null){
			try{
				Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT_IN_SECONDS));
			}catch(Exception e){
				throw new InvalidConfigurationException("the value for the timeout ["+config.get(CONFIG_KEY_TIMEOUT_IN_SECONDS)+"] is not a valid integer ");
			}
		}
	}

	@Override
	public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		logger.debug("findIds by criteria {}",searchCriteria);
		try{
			return null;
		}catch(Exception e){
			logger.error("findIds can not search on criteria {} ",searchCriteria,e);
			throw e;
		}
	}

	@Override
	public Map<String, Object> resultToMap(Object o) {
		return null;
	}
	
	
	/**
	 * Opens a new session per call with unknown host keys accepted, prefixes the command with
	 * "sudo -S -p ''" so sudo reads the password from stdin without a prompt, and returns all
	 * output received over the pty.
	 */
	public String runSudoCommand(String user,String password,String host,String command) throws Exception {
		validateCommand(command);
		// This local Properties shadows the connector's config field, which is why the port is
		// read through this.config.
		Properties config = new Properties();
	    config.put("StrictHostKeyChecking", "no");
	    JSch jsch = new JSch();
	    Session session = null;
	    try {
	    	session = jsch.getSession(user, host, Integer.parseInt(this.config.get(CONFIG_KEY_PORT)));
	    	session.setPassword(password);
	    	session.setConfig(config);
	    	session.connect();
	    	Channel channel = session.openChannel("exec");   	    	
	    	((ChannelExec) channel).setCommand("sudo -S -p '' " + command);
	    	channel.setInputStream(null);
	    	OutputStream out = channel.getOutputStream();
	    	((ChannelExec) channel).setErrStream(System.err);
	    	InputStream in = channel.getInputStream();
	    	((ChannelExec)channel).setPty(true);
	    	channel.connect();
	    	// Written after channel.connect so sudo -S finds the password on stdin.
	    	out.write((password + "\n").getBytes());
	    	out.flush();
	    	byte[] tmp = new byte[1024];
	    	StringBuffer sb = new StringBuffer("");
	    	while (true) {    	    	
	    		while (in.available() > 0) {
	    			int i = in.read(tmp, 0, 1024);
	    			if (i < 0) break;
	    			sb.append(new String(tmp, 0, i));
	    		}
	    		if (channel.isClosed()) {
	    			// When the channel has closed but bytes remain, the loop drains them before
	    			// returning so the tail of the output is kept.
	    			if (in.available() > 0) continue;
	    			System.out.println("Exit status: " + channel.getExitStatus());
	    			channel.disconnect();
	    			session.disconnect();
	    			return sb.toString();
	    		}    	    	
	    	}    	    
	    } catch (Exception e) {
	    	logger.error("can not run the command on {}", host, e);
	    	throw e;
	    } finally {
	    	// Also runs on the normal path, after the session was already disconnected before
	    	// returning.
	    	if (session != null)
	    		session.disconnect();
	    }
	}
	
	
	
	/**
	 * Opens a new session with the configured credentials, waits in 100 ms steps until the channel
	 * disconnects, and returns stdout decoded with the platform charset; stderr goes to System.err
	 * and is not returned.
	 */
	private String executeCommand(String command) throws Exception {
		validateCommand(command);
		Session session =null;
		ChannelExec channel = null;
		try{
			session = new JSch().getSession(config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_HOST), Integer.parseInt(config.get(CONFIG_KEY_PORT)));
			session.setPassword(config.get(CONFIG_KEY_PASSWORD));
			session.setConfig("StrictHostKeyChecking", "no");
			session.setTimeout(defaultTimeoutInSeconds*1000);			
			session.connect();
			logger.debug("command {}",command);
			channel=(ChannelExec)session.openChannel("exec");
			channel.setCommand(command+IOUtils.LINE_SEPARATOR);
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			channel.setOutputStream(responseStream);
			channel.setErrStream(System.err);
			channel.connect();
			while (channel.isConnected()){
				// wait for the remote command to finish
				Thread.sleep(100);
			}
			return new String(responseStream.toByteArray());
		}finally{
			if(session!=null)
				session.disconnect();
			if(channel!=null)
				channel.disconnect();
		}
	}
	
	/**
	 * The check runs on the finished command, so a ";" inside a quoted value, such as a password,
	 * also makes the operation fail.
	 */
	private void validateCommand(String command) throws Exception {
		// protect from command injection
		if(command.contains(";"))
			throw new Exception("Character ; is not allowed");
	}

	// wraps a value in single quotes so the shell passes it as one literal argument
	private String quoteArgument(String value){
		// Example: it's becomes 'it'\''s', closing the quote, adding an escaped quote and
		// reopening.
		return "'"+value.replace("'","'\\''")+"'";
	}

	/**
	 * Replaces each ${key} present in the map with its single-quoted value: Strings as is, Lists
	 * joined with commas, anything else as unquoted null; keys absent from the map stay in the
	 * command literally. quoteReplacement keeps "$" and "\" in values from being read as group
	 * references.
	 */
	private String parseCommand(Map<String,Object> objectRepresentation,String command){
		Pattern pattern = Pattern.compile("\\$\\{(.+?)\\}");
		Matcher matcher = pattern.matcher(command);
		StringBuffer buffer = new StringBuffer("");
		while (matcher.find()) {
			String key = matcher.group(1);			
			if(objectRepresentation.containsKey(key)){
				Object o = objectRepresentation.get(key);
				String replacement=null;
				if(o instanceof String){
					replacement=(String)objectRepresentation.get(key);
				}else if(o instanceof List){
					@SuppressWarnings("unchecked")
					List<String> groups = (List<String>) objectRepresentation.get(key);
					replacement = String.join(",",groups);
				}
				matcher.appendReplacement(buffer, replacement!=null?Matcher.quoteReplacement(quoteArgument(replacement)):"null");
			}				
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
