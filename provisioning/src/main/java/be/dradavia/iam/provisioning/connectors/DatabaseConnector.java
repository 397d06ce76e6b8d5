/*
 * Provides a provisioning connector that keeps identity records in a relational table over one
 * JDBC connection, with multivalued attributes stored in side tables driven by per-attribute SQL
 * templates from the config map. The constructor loads the driver, opens the connection, builds
 * the find, create, update and delete statements from the single-valued attributes and, unless
 * disabled, creates missing tables. create and update bind values by position in the iteration
 * order of the inherited attribute map, then rewrite the related rows through templates whose
 * ${id} and ${name} placeholders prepareTemplateStatement turns into bound parameters. The two
 * find methods and findIds read rows back, with searches composed as a where clause plus sorting
 * and paging. ping checks the shared connection and reopens it when it is no longer valid.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.util.DatabaseConnectorUtil;
import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.dradavia.util.AttributeType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.SortCriterium;
import be.dradavia.util.StringUtils;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * a Database connector
 */
public class DatabaseConnector extends Connector {
	
	
	/**
	 * Regex forms of the ${value} and ${id} placeholder text, with the dollar sign and braces
	 * escaped for use in pattern methods.
	 */
	private static final String VALUE_PLACEHOLDER_REGEX = "\\$\\{value\\}";
	private static final String ID_PLACEHOLDER_REGEX = "\\$\\{id\\}";
	/**
	 * Padded with spaces on both sides so it can be concatenated straight between a table name and
	 * a column name when composing the statements.
	 */
	private static final String WHERE = " where ";
	private String QUERY_TEST = "select 1";
	
	
	private static final Logger logger = LogManager.getLogger(DatabaseConnector.class);
	/**
	 * Keys read from the connector's config map. read-only is parsed with Boolean.valueOf, so only
	 * a case-insensitive "true" turns it on; table-auto-create allows table creation when it is
	 * absent, empty or "true".
	 */
	public static final String CONFIG_KEY_READONLY="read-only";
	public static final String CONFIG_KEY_JDBC_URL="jdbcUrl";
	public static final String CONFIG_KEY_USERNAME="username";
	public static final String CONFIG_KEY_PASSWORD="password";
	public static final String CONFIG_KEY_DRIVER="driver";
	public static final String CONFIG_KEY_TABLE_AUTO_CREATE="table-auto-create";
	public static final String CONFIG_KEY_TABLE_NAME="table";
	public static final String CONFIG_KEY_SCHEMA="schema";
	public static final String CONFIG_KEY_TEST_QUERY="test-query";
	/**
	 * The query-* keys replace the generated statements wholesale. A replacement for create or
	 * update must place its ? markers in the same order in which preparePreparedStatement binds
	 * the attributes, and query-find and query-delete take the id as their single parameter. The
	 * two additional-where values are appended to the SQL text as written.
	 */
	public static final String CONFIG_KEY_QUERY_FIND="query-find";
	public static final String CONFIG_KEY_QUERY_FIND_ADDITIONAL_WHERE="query-find-additional-where";
	public static final String CONFIG_KEY_QUERY_FIND_IDS_ADDITIONAL_WHERE="query-find-ids-additional-where";
	public static final String CONFIG_KEY_QUERY_CREATE="query-create";
	public static final String CONFIG_KEY_QUERY_DELETE="query-delete";
	public static final String CONFIG_KEY_QUERY_UPDATE="query-update";
	
	
	

	/**
	 * The one connection shared by every operation; ping may replace it through resetConnection,
	 * and each method reads the field afresh rather than keeping its own copy.
	 */
	private Connection connection = null;
	private String tableName=null;
	
	/**
	 * Statements generated in prepareQueries from the table name and the single-valued attributes,
	 * then possibly overridden from config; nothing changes them after construction.
	 */
	private String QUERY_DELETE = null;
	private String QUERY_CREATE = null;
	private String QUERY_UPDATE = null;
	
	private String QUERY_FIND = null;
	/**
	 * Comma-joined names of the single-valued attributes, reused as the column list when searching
	 * by criteria.
	 */
	private String selectList = null;
	private boolean readOnly=false;
	
	private final static ObjectMapper OBJECTMAPPER = new ObjectMapper();
	/**
	 * Count of multivalued attributes, filled by prepareQueries and used by update to find the
	 * position of the id parameter; the count is only right when prepareQueries has run exactly
	 * once.
	 */
	private int numberOfRelations = 0;

	
	
	/**
	 * @param config
	 * @param targetSystemAttributes
	 * @throws Exception 
	 */
	public DatabaseConnector(Map<String,String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		// Everything below relies on the inherited config, targetSystemAttributesMap and
		// primaryKeyAttribute fields.
		super(config, targetSystemAttributes);
				
		// Loading the driver class by name runs its static initialiser, which is how older JDBC
		// drivers register with DriverManager before getConnection is called; a missing class
		// aborts construction with ClassNotFoundException.
		registerDriver(config.get(CONFIG_KEY_DRIVER));
		logger.debug("constructing a new {}",DatabaseConnector.class);
		
		long start = System.currentTimeMillis();
		
		
		
		
		try {
			
			connection = DriverManager.getConnection(config.get(CONFIG_KEY_JDBC_URL), config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_PASSWORD));
			
			// The schema is optional; when set it becomes the connection's current schema, against
			// which the unqualified table names in the generated statements are resolved.
			if (config.get(CONFIG_KEY_SCHEMA)!=null){
				logger.info("setting schema {}", config.get(CONFIG_KEY_SCHEMA));
				connection.setSchema(config.get(CONFIG_KEY_SCHEMA));
			}
			logger.debug("created connection in {} ms",(System.currentTimeMillis()-start));
			
		} catch (SQLException e) {
			logger.error("can not create a connection to {}" ,config.get(CONFIG_KEY_JDBC_URL),e);
			// A failed connection is logged and rethrown, so no connector object is produced
			// without an open connection.
			throw e;
		}
		
		tableName = config.get(CONFIG_KEY_TABLE_NAME);
		// A configured test query applies to this instance only.
		if (config.get(CONFIG_KEY_TEST_QUERY)!=null)
			QUERY_TEST=  config.get(CONFIG_KEY_TEST_QUERY);		
		
		if (config.get(CONFIG_KEY_READONLY)!=null){
			readOnly = Boolean.valueOf(config.get(CONFIG_KEY_READONLY));
			logger.info("readonly set to {}",readOnly);
		}
		
		logger.info("using table {} for syncing",tableName);
		// prepareQueries needs tableName and also counts the multivalued attributes, so it must
		// run before any create, update, delete or find call.
		prepareQueries();
		
		String autoCreate = config.get(CONFIG_KEY_TABLE_AUTO_CREATE) ;
		// Auto-creation is the default: a missing or empty value, or "true" in any case, checks
		// and creates tables; any other value such as "false" leaves the schema untouched.
		if (StringUtils.isEmpty(autoCreate) || autoCreate.equalsIgnoreCase("true"))
			checkIfTableExists(tableName);
	}

	/**
	 * Inspects the database metadata and creates what is missing. When the main table exists, only
	 * the side tables of multivalued attributes are checked and created together with their
	 * numbered indexes; when it does not, the main table is built from the single-valued
	 * attributes, followed by its indexes and any missing side tables. Every error, including the
	 * RuntimeException for a missing _table entry, ends in the outer catch and is only logged, so
	 * construction continues.
	 */
	private void checkIfTableExists(String tableName) {
		try{
			
			DatabaseMetaData metaData = connection.getMetaData();
			ResultSet tables = metaData.getTables(null, null, tableName, null);
			logger.info("tables {} ",tables);
			// A row in the metadata result means a table with that name is visible; the catalog
			// and schema arguments are null, so the lookup is not narrowed to the configured
			// schema.
			if (tables.next())
			{
				logger.info("table {} is existing",tableName);
				List<String> createQueries = new ArrayList<String>();
				//check if all multivalued tables are existing
				for (String key : targetSystemAttributesMap.keySet()) {
					TargetSystemAttribute attribute = targetSystemAttributesMap.get(key);
					if (attribute.isMultiValued()){
						//check if the table exists for this key
						String createTableStatement = config.get(key+"_table");
						// Each multivalued attribute needs a full create statement in the config
						// under its name plus _table, for example groups_table for an attribute
						// named groups.
						if (StringUtils.isEmpty(createTableStatement))
							throw new RuntimeException("the attribute "+key+" is defined as multivalued but no create table query found in the property "+key+"_table");
						// The side table name is taken as the third space-separated word: "create
						// table user_groups (uid int, grp text)" gives user_groups, so the
						// statement must have exactly one space between each of its first three
						// words.
						String table = createTableStatement.split(" ")[2];// ugly way of finding the table
						// The metadata result set is closed and replaced for each side-table
						// lookup; the last one is closed after both branches.
						tables.close();
						tables = metaData.getTables(null, null, table, null);
						if (!tables.next()){
							logger.info("have to create table {} {}",table,createTableStatement);
							createQueries.add(createTableStatement);
							
							//add indexes for this table
							int count = 1;
							// Index statements are read from the keys key_index_1, key_index_2 and
							// so on, stopping at the first missing number, so a gap hides all
							// later ones; they are queued only when the side table itself is being
							// created.
							while (config.get(key+"_index_"+count)!=null){
								String createQuery = config.get(key+"_index_"+count);
								createQueries.add(createQuery);
								count++;
							}
							
							
						}
					}
				}
				
				if (!createQueries.isEmpty()){
					Statement stmt = null;
					try {
						stmt = connection.createStatement();
						int result = 0;
						for (String createQuery : createQueries) {
							// Each create statement runs on its own, so one failure is logged and
							// the remaining statements still run.
							try{
								result = stmt.executeUpdate(createQuery);
								logger.info("createquery {} executed with result {}",createQuery,result);
							}catch(Exception e){
								logger.error("createQuery {} could not be executed!",createQuery,e);
							}
							
						}
					} catch (Exception e) {
						logger.error("could not get connection",e);
					}
					finally {
						if (stmt != null) { stmt.close(); }
					}
				}
			} else
			{
				logger.info("table {} is not existing",tableName);
				List<String> indexQueries = new ArrayList<>();
				List<String> createQueries = new ArrayList<>();
				// Example with id (INTEGER, primary key) and name (STRING) on PostgreSQL: the loop
				// yields "create table users (id int PRIMARY KEY ,name TEXT,", and the trailing
				// comma is cut below, giving "create table users (id int PRIMARY KEY ,name TEXT)".
				StringBuilder createTableQuery = new StringBuilder("create table ").append(tableName).append(" ").append("(");
				for (String key : targetSystemAttributesMap.keySet()) {
					logger.info("KEY {}",key);
					TargetSystemAttribute attribute = targetSystemAttributesMap.get(key);
					if (!attribute.isMultiValued()){
						// Throws for attribute types or databases that convertTypeToDBType does
						// not map, which abandons the whole check through the outer catch.
						String type = convertTypeToDBType(attribute);
						
						String unique = attribute.isPrimaryKey() ? " PRIMARY KEY " : "" ;
						createTableQuery.append(key+" "+type+unique);
						
						
						if (attribute.isIndexed()){
							// The index is named idx_ plus the table and attribute name, e.g.
							// idx_users_email on the email column; PostgreSQL wants it unique
							// in the schema.
							indexQueries.add("create index idx_"+tableName+"_"+attribute.getName()+" on "+tableName+" ("+attribute.getName()+")");
						}
						createTableQuery.append(",");
					}else
					{
						//check if the table exists for this key
						String createTableStatement = config.get(key+"_table");
						if (StringUtils.isEmpty(createTableStatement)){
							tables.close();
							throw new RuntimeException("the attribute "+key+" is defined as multivalued but no create table query found in the property "+key+"_table");
						}
						String table = createTableStatement.split(" ")[2];// ugly way of finding the table
						tables.close();
						tables = metaData.getTables(null, null, table, null);
						if (!tables.next()){
							logger.info("have to create table {} {}",table,createTableStatement);
							createQueries.add(createTableStatement);
						}
					}
				}
				logger.info("-------------------");
				// Drops the comma left after the last column before closing the parenthesis.
				createTableQuery = new StringBuilder(createTableQuery.substring(0, createTableQuery.length()-1)) ;
				createTableQuery.append(")");
				logger.info("createTableQuery {}",createTableQuery);
				Statement stmt = null;
			    try {
			        stmt = connection.createStatement();
			        int result = stmt.executeUpdate(createTableQuery.toString());
			        // For a DDL statement executeUpdate returns 0, so 0 is taken as success.
			        // Indexes run first, then the side tables, all on the same statement, and the
			        // first failure skips the rest.
			        if (result==0)
			        {
			        	logger.info("table {} created succesfully, starting with indexes {}",tableName,indexQueries.size());
			        	
			        	for (String indexQuery : indexQueries) {
			        		 result = stmt.executeUpdate(indexQuery);
							logger.info("indexquery {} executed with result {}",indexQuery,result);
						}
			        	
			        	for (String createQuery : createQueries) {
			       		 result = stmt.executeUpdate(createQuery);
							logger.info("createquery {} executed with result {}",createQuery,result);
						}
			        }
			        else
			        	logger.error("table {} could not be created!",tableName);
			        
			        
			    } catch (Exception e) {
			        logger.error("table {} could not be created!", tableName,e);
			    } finally {
			        if (stmt != null) { stmt.close(); }
			    }
			}
			tables.close();
		}catch (Exception e) {
			logger.error("error check table check",e);
		}
	}

	/**
	 * Picks the column type from the JDBC URL text. A URL containing "postgres" maps STRING and
	 * PASSWORD to TEXT and INTEGER to int; one containing "mysql" maps key or indexed strings to
	 * VARCHAR(255), since MySQL cannot index a plain TEXT column without a prefix length, and
	 * other strings to TEXT(1000). Any other combination of URL and type throws.
	 */
	private String convertTypeToDBType(TargetSystemAttribute attribute) throws Exception {
		AttributeType attributeType = attribute.getAttributeType();
		String jdbcUrl = config.get(CONFIG_KEY_JDBC_URL);
		if (jdbcUrl.indexOf("postgres")!=-1)
		{
			if (attributeType.equals(AttributeType.STRING) | attributeType.equals(AttributeType.PASSWORD))
				return "TEXT";
			else if (attributeType.equals(AttributeType.INTEGER))
				return "int";
		}else
		if (jdbcUrl.indexOf("mysql")!=-1)
		{
			if (attributeType.equals(AttributeType.STRING)|attributeType.equals(AttributeType.PASSWORD))
			{
				if (attribute.isPrimaryKey() || attribute.isIndexed())
					return "VARCHAR(255)";
				return "TEXT(1000)";
			}else if (attributeType.equals(AttributeType.INTEGER))
				return "int";
			
			
		}
		throw new Exception("attributetype "+attributeType+" not supported");
		
	}

	

	private void registerDriver(String driverClassName) throws Exception {
		logger.info("registering driver {}",driverClassName);
		Class.forName(driverClassName);
		logger.info("registering driver {} done",driverClassName);
	}
	
	
	/**
	 * Builds the four statements in one pass over the attribute values, so their column order is
	 * the map's iteration order, the same order preparePreparedStatement binds in. Example with id
	 * (primary key), name, email and a multivalued groups: select list "id,name,email", insert
	 * "insert into users (id,name,email ) VALUES ( ?,?,? )", update "update users SET name =
	 * ?,email = ? where id = ?", and numberOfRelations ends at 1.
	 */
	private void prepareQueries() {
		QUERY_DELETE = "delete from "+tableName+WHERE+primaryKeyAttribute.getName()+" = ?";
		logger.info("deletequery composed {}",QUERY_DELETE);
		StringBuilder selectStringBuilder = new StringBuilder("");
		StringBuilder insertStringBuilder = new StringBuilder("");
		StringBuilder updateStringBuilder = new StringBuilder("");
		
		boolean first =true;
		String separator=",";
		for (TargetSystemAttribute attr : targetSystemAttributesMap.values()) {
			if (!attr.isMultiValued()){
				// The first single-valued attribute gets no leading separator; the update list
				// checks its own length instead, because the primary key is left out of it and may
				// be the attribute that came first.
				if (!first)
				{
					selectStringBuilder.append(separator+attr.getName());
					
					if (!attr.isPrimaryKey())
						updateStringBuilder.append(new StringBuilder().append(updateStringBuilder.length() > 0 ? separator : "").append(attr.getName()).append(" ").append("=").append(" ").append("?").toString());
					insertStringBuilder.append(separator+"?");
				}else
				{
					first = false;
					selectStringBuilder.append(attr.getName());
					if (!attr.isPrimaryKey())
						updateStringBuilder.append(new StringBuilder().append(attr.getName()).append(" ").append("=").append(" ").append("?").toString());
					insertStringBuilder.append("?");
				}
			}else{
				//related field
				numberOfRelations++;
				
			}
		}
		
		this.selectList= selectStringBuilder.toString();
		
		QUERY_FIND= "select "+selectStringBuilder.toString() +" from "+tableName+WHERE+primaryKeyAttribute.getName()+" = ?";
		
		
		logger.info("findquery composed [{}]",QUERY_FIND);
		
		//insert into table (a,b,c) values (?,?,?)
		QUERY_CREATE = "insert into "+tableName+" ("+selectStringBuilder.toString() +" ) VALUES ( "+insertStringBuilder.toString()+" )" ;
		logger.info("create query composed [{}]",QUERY_CREATE);
		
		QUERY_UPDATE = "update "+tableName+" SET "+updateStringBuilder.toString() +WHERE+primaryKeyAttribute.getName()+" = ?"; 
		logger.info("QUERY_UPDATE query composed [{}]",QUERY_UPDATE);
		
		
		
		
		
		// Configured statements replace the generated ones entirely; the additional where text is
		// appended after that, so it also extends a configured query-find.
		if (config.containsKey(CONFIG_KEY_QUERY_FIND))
			QUERY_FIND = config.get(CONFIG_KEY_QUERY_FIND);
		
		if (config.containsKey(CONFIG_KEY_QUERY_DELETE))
			QUERY_DELETE = config.get(CONFIG_KEY_QUERY_DELETE);
		
		if (config.containsKey(CONFIG_KEY_QUERY_UPDATE))
			QUERY_UPDATE = config.get(CONFIG_KEY_QUERY_UPDATE);
		
		if (config.containsKey(CONFIG_KEY_QUERY_CREATE))
			QUERY_CREATE = config.get(CONFIG_KEY_QUERY_CREATE);
		
		if (config.containsKey(CONFIG_KEY_QUERY_FIND_ADDITIONAL_WHERE))
			QUERY_FIND = QUERY_FIND+" "+config.get(CONFIG_KEY_QUERY_FIND_ADDITIONAL_WHERE);
				
	}

	/**
	 * Reads the current row of a ResultSet, which the caller must already have advanced with
	 * next(), taking each single-valued attribute by its column name; multivalued ones are filled
	 * in separately by the find methods. Any failure, such as a missing column, becomes an
	 * IllegalStateException.
	 */
	@Override
	public Map<String, Object> resultToMap(Object row) {
		ResultSet resultSet = (ResultSet)row;
		try {
			Map<String, Object> map =new HashMap<>();
			for (TargetSystemAttribute targetSystemAttribute : targetSystemAttributesMap.values()) {
				if (targetSystemAttribute.isMultiValued())
					continue;
				
				map.put(targetSystemAttribute.getName(), resultSet.getObject(targetSystemAttribute.getName()));
			}
			return map;
		} catch (Exception e) {
			logger.error("can not map result {}",e);
			throw new IllegalStateException("can not map result", e);
		}
	}

	/**
	 * Inserts one row with every single-valued attribute, primary key included, and when exactly
	 * one row was inserted rewrites the related rows. The id argument feeds only the relation
	 * templates and the log; the key column value comes from the map. The input map is returned as
	 * it came in.
	 */
	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception {
		if (readOnly)
			throw new Exception("targetsystem is read-only, can not create");
		
		PreparedStatement ps = null;
		try{
			long start = System.currentTimeMillis();
			ps= connection.prepareStatement(QUERY_CREATE);
			int count=1;
			preparePreparedStatement(objectRepresentation, ps, count,true);
			int result =ps.executeUpdate();
			logger.info("record with id {} created with result {} in {} ms",id,result, (System.currentTimeMillis()-start));
			// The statement returned by deleteAndCreateRelations replaces ps so that the finally
			// block closes the last one opened.
			if (result ==1){
				//got created, check if there are relations as well
				ps = deleteAndCreateRelations(id, objectRepresentation, ps, start);
			}
		}catch(SQLException e){
			throw e;
		}finally{
			closeResources(ps, null);
		}
		return objectRepresentation;
	}


	


	/**
	 * Updates the non-key columns of the row whose key equals id, then rewrites the related rows.
	 * With the example in prepareQueries, name and email take positions 1 and 2, and the id
	 * position is 4 attributes minus 1 relation = 3.
	 */
	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
		if (readOnly)
			throw new Exception("targetsystem is read-only, can not update");
		
		PreparedStatement ps = null;
		try{
			long start = System.currentTimeMillis();
			ps= connection.prepareStatement(QUERY_UPDATE);
			logger.info("query {}",QUERY_UPDATE);
			int count=1;
			
			preparePreparedStatement(objectRepresentation, ps, count, false);
			// The id follows the SET list, which holds every single-valued attribute but the key.
			int idPosition = targetSystemAttributesMap.size()-numberOfRelations;
			logger.info("number of the primary key in ps {}",idPosition);
			// Only INTEGER and STRING keys are bound; an INTEGER id that is not numeric throws
			// NumberFormatException before the update runs.
			if (primaryKeyAttribute.getAttributeType().equals(AttributeType.INTEGER))
				ps.setInt(idPosition, Integer.parseInt(id));
			else
			if (primaryKeyAttribute.getAttributeType().equals(AttributeType.STRING))
				ps.setString(idPosition, id);
			
			int result =ps.executeUpdate();
			logger.info("record with id {} updated with result {} in {} ms",id,result, (System.currentTimeMillis()-start));
			// Anything other than exactly one changed row, including no row for that id, is an
			// error, so the relations are rewritten only after a single match.
			if (result !=1){
				throw new Exception(result+" records updated and expected 1!");
			}
			if (result ==1){
				ps = deleteAndCreateRelations(id, objectRepresentation, ps, start);
			}
		}catch(SQLException e){
			throw e;
		}finally{
			closeResources(ps, null);
		}
		return objectRepresentation;
	}

	/**
	 * deletes and re-inserts the rows of the multivalued attributes
	 * using the configured _delete and _insert queries
	 * @param id
	 * @param objectRepresentation
	 * @param ps
	 * @param start
	 * @return
	 * @throws SQLException
	 */
	private PreparedStatement deleteAndCreateRelations(String id, Map<String, Object> objectRepresentation,
			PreparedStatement ps, long start) throws SQLException {
		// For each multivalued attribute, runs its _delete template with ${id} and then its
		// _insert template once per list element. A null list leaves only the delete, so an absent
		// value clears the relations. Each statement is closed before the next is prepared, and
		// the last one is returned for the caller to close. The value must be a List, and an
		// attribute without a _delete entry fails with NullPointerException from new String(null).
		for (String key : targetSystemAttributesMap.keySet()) {
			
			
			if (targetSystemAttributesMap.get(key).isMultiValued())
					{
				//delete all existing ones
				List<Object>	subValues = (List<Object>)objectRepresentation.get(key);
				
				String deleteQuery = new String(config.get(key+"_delete"));
				closeResources(ps, null);
				ps=prepareTemplateStatement(deleteQuery, id, null, false);
				int result =ps.executeUpdate();
				if (subValues!=null) {
					
					for (Object object : subValues) {
						logger.info("object {} {}",object,object instanceof String);
						String query = new String(config.get(key+"_insert"));
						logger.info("query {}",query);
						closeResources(ps, null);
						// A map element fills the template's named placeholders from its own keys,
						// and any name it lacks becomes the literal false; a scalar element is
						// offered only as ${value}, and other placeholders stay as written.
						if ((object instanceof Map))
						{
							logger.info("it's a map");
							Map<String,Object> subMap = (Map)object;
							//not set is just replaced by false (for inserts)
							ps= prepareTemplateStatement(query, id, subMap, true);
						}else{
							ps= prepareTemplateStatement(query, id, Collections.singletonMap("value", object), false);
						}
						result = ps.executeUpdate();
						logger.info("sub record with created with result {} in {} ms",result, (System.currentTimeMillis()-start));
					}
				}
			}
		}
		return ps;
	}

	/**
	 * Turns a SQL template into a prepared statement by replacing each ${name} with a ? and
	 * binding its value. ${id} takes the id argument, converted to Integer when the key type is
	 * INTEGER and the placeholder is not quoted; other names come from values. A placeholder
	 * wrapped in single quotes loses the quotes and is bound as a string. Names absent from values
	 * become " false " when replaceMissing is set and otherwise remain as literal text.
	 */
	private PreparedStatement prepareTemplateStatement(String template, String id, Map<String, Object> values, boolean replaceMissing) throws SQLException {
		StringBuilder sql = new StringBuilder();
		List<Object> parameters = new ArrayList<>();
		List<Boolean> quoted = new ArrayList<>();
		int pos = 0;
		int begin;
		// Example: "insert into user_groups values (${id}, '${value}')" with id "42", an INTEGER
		// key and value "admins" becomes "insert into user_groups values (?, ?)", with 42 bound
		// through setObject and "admins" through setString.
		while ((begin = template.indexOf("${", pos)) != -1) {
			int end = template.indexOf("}", begin);
			// A ${ with no closing brace stops the scan, and the rest of the template is appended
			// unchanged.
			if (end == -1)
				break;
			String name = template.substring(begin + 2, end);
			boolean isId = "id".equals(name);
			if (!isId && (values == null || !values.containsKey(name))) {
				sql.append(template, pos, begin).append(replaceMissing ? " false " : template.substring(begin, end + 1));
				pos = end + 1;
				continue;
			}
			// The opening quote has to lie at or after pos, so the closing quote of the previous
			// placeholder cannot be taken for this one's opening quote.
			boolean isQuoted = begin - 1 >= pos && template.charAt(begin - 1) == '\'' && end + 1 < template.length() && template.charAt(end + 1) == '\'';
			Object value = isId ? id : values.get(name);
			if (isId && !isQuoted && primaryKeyAttribute.getAttributeType().equals(AttributeType.INTEGER))
				value = Integer.valueOf(Integer.parseInt(id));
			sql.append(template, pos, isQuoted ? begin - 1 : begin).append("?");
			pos = isQuoted ? end + 2 : end + 1;
			parameters.add(value);
			quoted.add(isQuoted);
		}
		sql.append(template.substring(pos));
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		for (int i = 0; i < parameters.size(); i++) {
			Object value = parameters.get(i);
			// Null and quoted values go through setString, so a null is sent as a string-typed
			// NULL; everything else keeps its Java type through setObject.
			if (value == null || quoted.get(i))
				ps.setString(i + 1, value == null ? null : value.toString());
			else
				ps.setObject(i + 1, value);
		}
		return ps;
	}

	/**
	 * @param objectRepresentation
	 * @param ps
	 * @param countParam
	 * @param includePrimaryKey 
	 * @throws SQLException
	 * @throws JsonProcessingException
	 */
	private void preparePreparedStatement(Map<String, Object> objectRepresentation, PreparedStatement ps,
			int countParam, boolean includePrimaryKey) throws SQLException, JsonProcessingException {
		// Binds single-valued attributes from position countParam upward in map order, skipping
		// the key when includePrimaryKey is false. A null or absent INTEGER is bound as -1 and a
		// null STRING or PASSWORD as SQL NULL; PASSWORD values pass through
		// hashPasswordIfNecessary first. For other types no value is bound, but the position still
		// advances, keeping later positions aligned with the generated statement.
		int count = countParam;
		logger.info("objectRepresentation {}",objectRepresentation.keySet());
		logger.info("targetSystemAttributesMap {}",targetSystemAttributesMap);
		for (TargetSystemAttribute attr : targetSystemAttributesMap.values()) {
			
			
			
			logger.debug("attr{} includePrimary {} isPrimary {}",attr.getName(),includePrimaryKey,attr.isPrimaryKey());
			if (attr.isMultiValued())
				continue;
			
			if (!includePrimaryKey && attr.isPrimaryKey())
			{
				continue;
			}
			
			if (objectRepresentation.get(attr.getName())!=null){
				logger.info("preparedStatement {} {}",attr.getAttributeType(),attr.getName());
				
				if (attr.getAttributeType().equals(AttributeType.INTEGER)){
					// INTEGER values are parsed from their string form, so "7" and 7 both bind as
					// 7, and non-numeric text throws NumberFormatException.
					ps.setInt(count, Integer.parseInt(objectRepresentation.get(attr.getName()).toString()));
				}else
				if (attr.getAttributeType().equals(AttributeType.STRING)|attr.getAttributeType().equals(AttributeType.PASSWORD)){
					if (attr.isMultiValued())
						ps.setString(count, OBJECTMAPPER.writeValueAsString(objectRepresentation.get(attr.getName())));
					else
					{
						if (attr.getAttributeType().equals(AttributeType.PASSWORD)){
							String pw = hashPasswordIfNecessary(objectRepresentation.get(attr.getName()).toString());
							logger.info("hashed pw for {}",attr.getName());
							ps.setString(count, pw);
						} else {
							ps.setString(count, objectRepresentation.get(attr.getName()).toString());
						}
					}
				}
			}else {
				if (attr.getAttributeType().equals(AttributeType.INTEGER))
					ps.setInt(count, -1);
				else{
					if (attr.getAttributeType().equals(AttributeType.STRING)|attr.getAttributeType().equals(AttributeType.PASSWORD))
					{
						ps.setString(count, null);
					}
				}
			}
			
			count++;
		}
	}



	/**
	 * Removes the related rows through each multivalued attribute's _delete template first, then
	 * the main row by key. Returns true whenever no exception occurs, even if no row matched the
	 * id.
	 */
	@Override
	public boolean delete(String id) throws Exception {
		if (readOnly)
			throw new Exception("targetsystem is read-only, can not delete");
		PreparedStatement ps = null;
		try{
			long start = System.currentTimeMillis();
			for (String key : targetSystemAttributesMap.keySet()) {
				
				
				if (targetSystemAttributesMap.get(key).isMultiValued())
						{
					//delete all existing ones
					
					
					String deleteQuery = new String(config.get(key+"_delete"));
					ps=prepareTemplateStatement(deleteQuery, id, null, false);
					int result =ps.executeUpdate();
					logger.info("deleted {} {}",result,key);
					closeResources(ps, null);
					
				}
			}
			// The main row goes last, so a failure in a relation delete leaves the main row in
			// place.
			ps= connection.prepareStatement(QUERY_DELETE);
			if (primaryKeyAttribute.getAttributeType().equals(AttributeType.INTEGER))
				ps.setInt(1, Integer.parseInt(id));
			else
			if (primaryKeyAttribute.getAttributeType().equals(AttributeType.STRING))
				ps.setString(1, id);
			
			int result =ps.executeUpdate();
			
			logger.info("record with id {} deleted with result {} in {} ms",id,result, (System.currentTimeMillis()-start));
			return true;
		}catch(SQLException e){
			throw e;
		}finally{
			closeResources(ps, null);
		}
	}

	/**
	 * Disable, archive and unarchive do nothing here and return null.
	 */
	@Override
	public Map<String, Object> disable(String id) throws Exception {
		return null;
	}

	/**
	 * Looks up one record by key: the main row through QUERY_FIND, returning null when none
	 * matches, then each multivalued attribute through its _select template with ${id}. A second
	 * main row makes it throw, which matters when query-find or an additional where clause can
	 * match more than one row.
	 */
	@Override
	public Map<String, Object> find(String id) throws Exception {
		logger.debug("find by id {}",id);
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		try{
			long start = System.currentTimeMillis();
			logger.info("query {}",QUERY_FIND);
			ps= connection.prepareStatement(QUERY_FIND);
			if (primaryKeyAttribute.getAttributeType().equals(AttributeType.INTEGER))
				ps.setInt(1, Integer.parseInt(id));
			else
			if (primaryKeyAttribute.getAttributeType().equals(AttributeType.STRING))
				ps.setString(1, id.toString());
			
			resultSet = ps.executeQuery();
			logger.info("find for id {} found in {} ms",id, (System.currentTimeMillis()-start));
			if (!resultSet.next()){
				return null;
				
			}
			
			Map<String, Object> result = resultToMap(resultSet);
			
			for (String key : targetSystemAttributesMap.keySet()) {
				TargetSystemAttribute attribute = targetSystemAttributesMap.get(key);
				if (attribute.isMultiValued())
				{
					logger.info("getting subattributes for multivalued field {}",key);
					List<Object> values = new ArrayList<>();
					String findQuery = new String(config.get(key+"_select"));
					logger.info("getting subattributes for multivalued query {}",findQuery);
					
					PreparedStatement subPs = prepareTemplateStatement(findQuery, id.toString(), null, false);
					ResultSet subResultSet = subPs.executeQuery();
					ResultSetMetaData meta = subResultSet.getMetaData();
					int ncols = meta.getColumnCount();
					while (subResultSet.next()){
						
						// For a MAP attribute each side row becomes a map from column label to
						// value, leaving out empty values and the literal ":0"; for other types
						// only the first column of each row is kept.
						if (attribute.getAttributeType().equals(AttributeType.MAP)) {
							Map<String, Object> m = new HashMap<>();
						    for (int colno = 1; colno <= ncols; colno++) {
						        String label = meta.getColumnLabel(colno);
						        Object thisKeyValue = subResultSet.getObject(colno);
								    if (!StringUtils.isEmpty(thisKeyValue) && !thisKeyValue.equals(":0"))//skip empty and ":0" values
										m.put(label, thisKeyValue);
							    }

						
							values.add(m);
					   
						}else
							values.add(subResultSet.getObject(1));
					}
					closeResources(subPs, subResultSet);
					result.put(key, values);
				}
			}
			
			
			// The cursor is still on the first row, so this next() tells whether the query matched
			// more than one.
			if (resultSet.next())
				throw new Exception("multiple entries found for "+id+" narrow the query");
			
			return result;
		
		}catch(SQLException e){
			throw e;
		}finally{
			closeResources(ps, resultSet);
		}
	}

	/**
	 * @param ps
	 * @param resultSet
	 */
	private void closeResources(PreparedStatement ps, ResultSet resultSet) {
		if (ps != null) {
	        try {
	        	ps.close();
	        } catch (SQLException e) { e.printStackTrace(); }
	    }
		
		if (resultSet != null) {
	        try {
	        	resultSet.close();
	        } catch (SQLException e) { e.printStackTrace(); }
	    }
	}

	/**
	 * Runs a criteria search over the single-valued columns and, for each row found, loads the
	 * multivalued attributes through the _select templates using the row's own key value, so a
	 * page of n rows costs n extra queries per multivalued attribute.
	 */
	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start,int number, SortCriteria sortCriteria) throws Exception {
		logger.debug("find by searchcriteria [{}] start [{}] number [{}] sortcriteria [{}]",searchCriteria,start,number,sortCriteria);
		
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		
		try{
			long startTime = System.currentTimeMillis();
			StringBuilder sb = new StringBuilder("select "+selectList +" from "+tableName) ;
			
			ps = constructQueryAndStatement(searchCriteria, sb, start, number, sortCriteria);
			
			
			resultSet = ps.executeQuery();
			
			List<Map<String, Object>> resultList = new ArrayList<>();
			
			while (resultSet.next()) {
				Map<String, Object> result = resultToMap(resultSet);
				// The key value is passed on through toString for the related lookups, so a row
				// whose key column is null fails with NullPointerException.
				Object id = result.get(primaryKeyAttribute.getName()) ;
				
				
			 
				for (String key : targetSystemAttributesMap.keySet()) {
					TargetSystemAttribute attribute = targetSystemAttributesMap.get(key);
					if (attribute.isMultiValued())
					{
						logger.info("getting subattributes for multivalued field {}",key);
						List<Object> values = new ArrayList<>();
						String findQuery = new String(config.get(key+"_select"));
						logger.info("getting subattributes for multivalued query {}",findQuery);
						ResultSet subResultSet = null;
						PreparedStatement subPs = null;
						try{
							subPs=prepareTemplateStatement(findQuery, id.toString(), null, false);
							subResultSet = subPs.executeQuery();
							ResultSetMetaData meta = subResultSet.getMetaData();
							int ncols = meta.getColumnCount();
							while (subResultSet.next()){
								
								if (attribute.getAttributeType().equals(AttributeType.MAP)) {
									Map<String, Object> m = new HashMap<>();
								    for (int colno = 1; colno <= ncols; colno++) {
								        String label = meta.getColumnLabel(colno);
								        Object thisKeyValue = subResultSet.getObject(colno);
								      
										  
					
								        
								        if (!StringUtils.isEmpty(thisKeyValue) && !thisKeyValue.equals(":0"))//skip empty and ":0" values
								        	m.put(label, thisKeyValue);
								    }
								    values.add(m);
							   
								}else
									values.add(subResultSet.getObject(1));
							  
							}
							result.put(key, values);
						}finally{
							closeResources(subPs,subResultSet);
						}
					}
				}
				resultList.add(result);
			}
			
			logger.debug("find for searchCriteria {} found {} in {} ms",searchCriteria,resultList.size(), (System.currentTimeMillis()-startTime));
			return resultList;
		}catch(SQLException e){
			throw e;
		}finally{
			closeResources(ps, resultSet);
		}
	}

	/**
	 * Appends the where, order by, limit and offset clauses to the given select and binds the
	 * search values. Example with a search, sorting on name then id, number 10 and start 20: "
	 * where  1=1  AND ( ... ) ORDER BY name, id LIMIT 10 OFFSET 20", each sort name followed by
	 * its order's short name. Sort attribute names go into the SQL text as given, not as
	 * parameters.
	 */
	private PreparedStatement constructQueryAndStatement(SearchCriteria searchCriteria, StringBuilder queryBuilder, int start, int number,
			SortCriteria sortCriteria) throws SQLException, Exception {
		// The always-true 1=1 lets every later condition start with AND, whether or not any
		// condition comes before it.
		String whereClause=" where  1=1 ";
		
		// The extra where text is appended right after 1=1 with no separator, so it has to bring
		// its own leading space and AND.
		if (config.containsKey(CONFIG_KEY_QUERY_FIND_IDS_ADDITIONAL_WHERE))
			whereClause = whereClause+config.get(CONFIG_KEY_QUERY_FIND_IDS_ADDITIONAL_WHERE);
		queryBuilder.append(whereClause);
		
		if (searchCriteria!=null && searchCriteria.size()>0)
			{
			queryBuilder.append(" AND (");
			logger.info("where query {} ",whereClause);
			queryBuilder.append(DatabaseConnectorUtil.composeQuery(searchCriteria,1));
			queryBuilder.append(" )");
			}
		
		if (sortCriteria!=null && sortCriteria.getCriteria().size()>0)
		{
			queryBuilder.append(" ").append("ORDER BY ");
			int count =0;
			
			for (SortCriterium criterium : sortCriteria.getCriteria()) {
				queryBuilder.append(criterium.getAttributeName());
				queryBuilder.append(" ").append(criterium.getSortOrder().getShortName());
				count++;
				if (count<sortCriteria.getCriteria().size())
					queryBuilder.append(",");
			}
		}
		// LIMIT is added only when number is positive; 0 or less returns all matches. A positive
		// start skips that many rows (MariaDB takes OFFSET alone only in its ROWS form).
		if (number>0){
			logger.info("limit posed {}",number);
			queryBuilder.append(" LIMIT "+number);
		}
		// With number 0 and start 20 this yields " OFFSET 20 ROWS"; with number 10 it yields "
		// LIMIT 10 OFFSET 20".
		if (start>0)
			queryBuilder.append(" OFFSET "+start+(number>0 ? "" : " ROWS"));
		
		
		String query = queryBuilder.toString();
		
		
		
		logger.info("find query constructed {} ",query);
		PreparedStatement ps= connection.prepareStatement(query);
		if (searchCriteria!=null && searchCriteria.size()>0)
			DatabaseConnectorUtil.addAttributesToPreparedStatement(ps,this.targetSystemAttributesMap,searchCriteria,0);
		
		
		return ps;
	}

	

	
	
	

	@Override
	public Map<String, Object> archive(String id) throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) throws Exception {
		return null;
	}

	
	/**
	 * Reports whether the connection works, replacing it once when it does not; the second check
	 * decides the result, so a failed reconnect returns false.
	 */
	@Override
	public boolean ping() throws Exception {
		boolean valid = isConnectionValid();
		
		if (!valid){
			resetConnection();
		}
		return isConnectionValid();
	}
	
	/**
	 * Closes the current connection, ignoring close errors, and opens a new one with the same URL,
	 * credentials and schema as the constructor. A failed reopen is only logged, leaving the field
	 * on the old closed connection, or on a new one without its schema if setSchema failed.
	 */
	private void resetConnection() {
		
		try{
			if (connection!=null){
				try{
					logger.error("closing connection");
					connection.close();
				}catch(Exception e){
					logger.error("closing connection failed",e);
				}
				
			}
			
			connection = DriverManager.getConnection(config.get(CONFIG_KEY_JDBC_URL), config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_PASSWORD));
			if (config.get(CONFIG_KEY_SCHEMA)!=null)
				connection.setSchema(config.get(CONFIG_KEY_SCHEMA));
			logger.info("successfully recovered from connection loss, pheeeeeeeuw");
		}catch(Exception e){
			logger.error("can not reset connection",e);
		}
		
	}

	/**
	 * Asks the driver with a 5-second timeout; drivers that throw SQLFeatureNotSupportedException
	 * for isValid are probed by running QUERY_TEST instead. Any other exception, including one
	 * from a null connection, counts as invalid.
	 */
	private boolean isConnectionValid(){
		
		try{
			return connection.isValid(5);
		}catch(SQLFeatureNotSupportedException notSupported){
			logger.debug("connection isValid() not implemented, trying something else");
			PreparedStatement ps =null;
			try {
				 ps= connection.prepareStatement(QUERY_TEST);
				ps.executeQuery();
				return true;
				
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (ps != null) {
			        try {
			        	ps.close();
			        } catch (SQLException e) { e.printStackTrace(); }
			    }
			}
			
			
		}catch(Exception e){
			logger.debug("connection isValid() not implemented, trying something else");
			
		}
		
		return false;
		
	}

	/**
	 * Checks a config map before use: the URL, username, password, driver and table keys must each
	 * be non-empty, checked in that order with the first gap thrown, and the driver class must
	 * load from the classpath.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws Exception {
		if (StringUtils.isEmpty(config.get(CONFIG_KEY_JDBC_URL))){
			logger.error("can not find key {} in config",CONFIG_KEY_JDBC_URL);
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_JDBC_URL)+" is empty");
		}
		if (StringUtils.isEmpty(config.get(CONFIG_KEY_USERNAME))){
			logger.error("can not find key {} in config",CONFIG_KEY_USERNAME);
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_USERNAME)+" is empty");
		}
		if (StringUtils.isEmpty(config.get(CONFIG_KEY_PASSWORD))){
			logger.error("can not find key {} in config",CONFIG_KEY_PASSWORD);
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_PASSWORD)+" is empty");
		}
		if (StringUtils.isEmpty(config.get(CONFIG_KEY_DRIVER))){
			logger.error("can not find key {} in config",CONFIG_KEY_DRIVER);
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_DRIVER)+" is empty");
		}
		if (StringUtils.isEmpty(config.get(CONFIG_KEY_TABLE_NAME))){
			logger.error("can not find key {} in config",CONFIG_KEY_TABLE_NAME);
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_TABLE_NAME)+" is empty");
		}
		
		try{
			Class.forName(config.get(CONFIG_KEY_DRIVER));
		}catch(ClassNotFoundException e){
			logger.error("can not find  driverclass [{}] specified in config",config.get(CONFIG_KEY_DRIVER));
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_DRIVER)+" is not found on the classpath, put it in the extensions directory, or specify the correct name");
		}
		
	}
	
	
	/**
	 * Same search as the criteria find, but selects only the key column and returns each key as a
	 * string, with no related-row lookups.
	 */
	@Override
	public List<String> findIds(SearchCriteria searchCriteria, int start,int number, SortCriteria sortCriteria) throws Exception {
		
		
		
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		
		try{
			long startTime = System.currentTimeMillis();
			StringBuilder sb = new StringBuilder("select "+primaryKeyAttribute.getName() +" from "+tableName) ;
			logger.info("query for finding ids {}",sb.toString());
			ps = constructQueryAndStatement(searchCriteria, sb, start, number, sortCriteria);
			
			
			resultSet = ps.executeQuery();
			
			List<String> resultList = new ArrayList<>();
			
			while (resultSet.next()) {
				resultList.add(resultSet.getString(primaryKeyAttribute.getName()));
			}
			
			logger.info("findids for searchCriteria {} found {} in {} ms",searchCriteria,resultList.size(), (System.currentTimeMillis()-startTime));
			return resultList;
		}catch(SQLException e){
			throw e;
		}finally{
			closeResources(ps, resultSet);
		}
	}

	/**
	 * Delta searches are not supported; every call throws.
	 */
	@Override
	public DeltaResult findDelta(String deltaIdentifier) throws Exception {
		throw new Exception("delta not implemented");
	}



	

	
}
