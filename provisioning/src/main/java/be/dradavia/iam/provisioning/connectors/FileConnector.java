/*
 * Stores target system records as lines of a delimited text file whose first line names the
 * columns. An in-memory index maps each primary key value to its line number, and readFile
 * rebuilds it after every create, update and delete. Create appends a line; update and delete
 * stream the file into a temporary file in the same directory and move that over the original.
 * Lookup by id uses the index to stop at the right line, while searches read every line.
 */
package be.dradavia.iam.provisioning.connectors;

import be.dradavia.iam.provisioning.connectors.util.DeltaResult;
import be.dradavia.iam.provisioning.connectors.util.exceptions.AlreadyExistsException;
import be.dradavia.iam.provisioning.connectors.util.exceptions.NotFoundException;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SortCriteria;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileConnector extends Connector {

	private static final Logger logger = LogManager.getLogger(FileConnector.class);

	public static final String CONFIG_KEY_FILENAME = "fileName";
	public static final String CONFIG_KEY_RECORD_SEPARATOR = "separator";

	private Map<String,Integer> index = new HashMap<String,Integer>();

	/**
	 * Column names from the first line in file order; they fix each field's position for reading
	 * and writing.
	 */
	private String[] headers = null;

	private File file = null;


	public FileConnector(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
		// The base constructor has already run checkConfiguration, which creates a header-only
		// file when none exists, so there is normally a header to read.
		readFile();
	}


	/**
	 * - scan the entire file:
	 * - add every value to the index cache
	 * @throws Exception 
	 */
	private void readFile() throws Exception{
		file = new File(config.get(CONFIG_KEY_FILENAME));
		index.clear();
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(file));
			int count = 0;
			// String.split treats the separator as a regular expression.
			String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
			String[] fields = null;
			String line = null;
			while((line = br.readLine()) != null){
				if(count == 0){
					// Split without a limit, so trailing empty column names are dropped.
					headers = line.split(separator);
					count++;
					continue;
				}
				// The limit -1 keeps trailing empty fields: with ";" the line "a;b;" gives three
				// fields, not two.
				fields = line.split(separator, -1);
				index.put(fields[getLocationOfPrimaryKey()], count);
				count++;
			}
		} catch(Exception e){
			throw e;
		} finally{
			closeResource(br);
		}
	}

	/**
	 * Matches the primary key name against the headers ignoring case, rescanning on every call; it
	 * throws when the header line lacks that name.
	 */
	private int getLocationOfPrimaryKey() {
		int count = 0;
		for (String header : headers) {
			if(header.equalsIgnoreCase(primaryKeyAttribute.getName())){
				return count;
			}
			count++;
		}
		throw new RuntimeException("no primary key attribute found in headers [" + primaryKeyAttribute.getName() + "]");
	}

	@Override
	public Map<String, Object> resultToMap(Object o) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Trailing empty fields are kept; a line with fewer fields than headers throws
		// ArrayIndexOutOfBoundsException below.
		String[] fields = ((String)o).split(config.get(CONFIG_KEY_RECORD_SEPARATOR), -1);
		// Fields beyond the header count are ignored.
		int count = 0;
		for (String header : headers) {
			map.put(header, fields[count]);
			count++;
		}
		return map;
	}

	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("creating {} ", id);
		// The duplicate check uses the id argument against the index, not the key value inside the
		// map.
		if(index.containsKey(id)){
			throw new AlreadyExistsException("entry with id [" + id + "] already exists");
		}
		BufferedWriter output = null;
		try{
			// Append mode adds the record after the existing lines.
			output = new BufferedWriter(new FileWriter(file.getAbsolutePath(), true));
			StringBuffer buffer = new StringBuffer("");
			int count = 0;
			String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
			Object primaryKey = null;
			for (String header : headers) {
				// Values go in header order; a missing key appends the text null through
				// StringBuffer.append(Object).
				buffer.append(objectRepresentation.get(header));
				if(count < (headers.length - 1)){
					buffer.append(separator);
				}
				if(header.equalsIgnoreCase(primaryKeyAttribute.getName())){
					primaryKey = objectRepresentation.get(header);
				}
				count++;
			}
			output.append(buffer.toString());
			output.newLine();
			output.flush();
		}catch(Exception e){
			throw e;
		} finally{
			closeResource(output);
		}
		logger.info("creating {} done in {}ms", id, (System.currentTimeMillis() - start));
		// Re-reading puts the new line's number into the index before any later find.
		readFile();
		logger.info("total create and re-read done in {}ms", (System.currentTimeMillis() - start));
		return objectRepresentation;
	}

	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("update {} ", id);
		if(!index.containsKey(id)){
			throw new NotFoundException("entry with id [" + id + "] does not exist");
		}
		// The whole file is copied to a new temporary file beside it with matching lines replaced,
		// then moved over the original.
		File f = File.createTempFile(".dradavia_update", ".tmp", file.getAbsoluteFile().getParentFile());
		BufferedWriter bw = null;
		BufferedReader br = null;
		try{
			bw = new BufferedWriter(new FileWriter(f));
			br = new BufferedReader(new FileReader(file));
			String line;
			String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
			for(line = br.readLine();line !=null;line = br.readLine()){
				// Every line, the header included, is copied unchanged unless its primary key
				// field equals id; the replacement is built in header order.
				String[] splitted = line.split(separator);
				if(splitted[getLocationOfPrimaryKey()].equals(id)){
					StringBuffer buffer = new StringBuffer("");
					int count = 0;
					for (String header : headers) {
						buffer.append(objectRepresentation.get(header));
						if(count < (headers.length - 1)){
							buffer.append(separator);
						}
						count++;
					}
					line = buffer.toString();
					logger.info("update {} line {} ", id, line );
					bw.write(line);
				} else{
					bw.write(line);
				}
				bw.newLine();
			}
			logger.info("total update and re-read done in {}ms", (System.currentTimeMillis() - start));
		} catch(Exception e){
			throw e;
		} finally{
			closeResource(br);
			closeResource(bw);
		}
		//rename file
		Files.move(f.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		logger.info("updating {} done in {}ms", id, (System.currentTimeMillis() - start));
		// Rebuilds the index and headers from the rewritten file.
		readFile();
		logger.info("wrote file in {}ms", (System.currentTimeMillis() - start));
		return objectRepresentation;
	}

	@Override
	public boolean delete(String id) throws Exception {
		logger.debug("deleting {} ", id);
		if(index.containsKey(id)){
			long start = System.currentTimeMillis();
			File temp = File.createTempFile(".dradavia_delete", ".tmp", file.getAbsoluteFile().getParentFile());
			PrintWriter out = new PrintWriter(new FileWriter(temp));
			String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
			try (Stream<String> lines = Files.lines(file.toPath())) {
				// Keeps every line whose primary key field differs from id, so all lines carrying
				// that key are removed, not just the indexed one.
				lines.filter(line -> !line.split(separator)[getLocationOfPrimaryKey()].equals(id)).forEach(out::println);
			}

			out.flush();
			out.close();
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.info("deleting {} done in {}ms", id, (System.currentTimeMillis() - start));
			readFile();
			logger.debug("total delete and re-read done in {}ms", (System.currentTimeMillis() - start));
			return true;
		}
		// Only reached when the id is absent from the index.
		throw new NotFoundException("entry with id [" + id + "] does not exist");
	}

	@Override
	public Map<String, Object> find(String id) throws Exception {
		logger.debug("find {} ", id);
		long start = System.currentTimeMillis();
		BufferedReader br = null;
		try{
			// A missing file is recreated with only a header, so the lookup below then finds
			// nothing.
			if(!file.exists()){
				this.createInitialFile();
			}
			br = new BufferedReader(new FileReader(file));
			int count = 0;
			String line;
			// The index holds line numbers, not offsets, so lines are read until the count reaches
			// the position; position 3 returns the fourth line read.
			if(index.containsKey(id)){
				int position = index.get(id);
				if(position > 0){
					for(line = br.readLine();line !=null;line = br.readLine()){
						if(count == position){
							logger.info("found at position {} in {}ms", position, (System.currentTimeMillis() - start));
							return resultToMap(line);
						}
						count++;
					}
				}
			} else {
				logger.info("find {} index does not contain the entry", id);
			}
		} catch(Exception e){
			throw e;
		} finally{
			closeResource(br);
		}
		// Null when the id is not indexed or the indexed line no longer exists.
		return null;
	}

	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		// start, number and sortCriteria are not applied; every matching record is returned in
		// file order.
		long startTime = System.currentTimeMillis();
		BufferedReader br = null;
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		try{
			if(!file.exists()){
				this.createInitialFile();
			}
			br = new BufferedReader(new FileReader(file));
			int count = 0;
			String line;
			Map<String, Object> map;
			int foundCount = 0;
			for(line = br.readLine();line !=null;line = br.readLine()){
				if(count == 0){
					//the line with headers
				} else {
					map = resultToMap(line);
					// Null or empty criteria return every record in file order; otherwise a record
					// must match every criterium.
					if(searchCriteria != null &&  searchCriteria.getCriteria().size() > 0){
						boolean matches = true;
						for (SearchCriterium criterium : searchCriteria.getCriteria()) {
							Object o = map.get(criterium.getKey());
							// Exact, case-sensitive comparison with the String field; a criterium
							// key that is not a header matches only a null value.
							if(!Objects.equals(o, criterium.getValue())){
								matches = false;
							}
						}
						if(matches){
							result.add(map);
							foundCount++;
						}
					} else{
						result.add(map);
						foundCount++;
					}
				}
				count++;
			}
			logger.info("found {} records in {}ms", foundCount, (System.currentTimeMillis() - startTime));
		} catch(Exception e){
			throw e;
		} finally{
			closeResource(br);
		}
		return result;
	}

	/**
	 * Leaves the file untouched and returns null; archive and unarchive below do the same.
	 */
	@Override
	public Map<String, Object> disable(String id) throws Exception {
		//nothing here
		return null;
	}

	@Override
	public Map<String, Object> archive(String id) throws Exception {
		//nothing here
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) throws Exception {
		//nothing here
		return null;
	}

	/**
	 * Reports only whether the file exists.
	 */
	@Override
	public boolean ping() throws Exception {
		return file.exists();
	}

	/**
	 * Criteria and paging are ignored, and the order follows the HashMap key set, not the file.
	 */
	@Override
	public List<String> findIds(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		//no filtering: returns all ids from the index
		return new ArrayList<String>(index.keySet());
	}

	@Override
	public DeltaResult findDelta(String deltaIdentifier) throws Exception {
		// Always throws, so this connector cannot serve delta synchronisation.
		throw new Exception("delta not implemented");
	}

	/**
	 * Runs from the Connector constructor before this class's field initializers, so it relies
	 * only on config and targetSystemAttributesMap, which the base constructor has already set.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws Exception {
		checkConfigPresent(CONFIG_KEY_FILENAME, config.get(CONFIG_KEY_FILENAME));
		checkConfigPresent(CONFIG_KEY_RECORD_SEPARATOR, config.get(CONFIG_KEY_RECORD_SEPARATOR));
		try{
			File f = new File(config.get(CONFIG_KEY_FILENAME));
			if(!f.exists()){
				this.createInitialFile();
			}
		} catch(Exception e){
			throw e;
		}
	}

	/**
	 * create a new TARGET system file with a header line of the defined attributes
	 * @throws Exception 
	 */
	private void createInitialFile() throws Exception {
		File f = new File(config.get(CONFIG_KEY_FILENAME));
		// createNewFile returns false when the file already exists, so an existing file is never
		// overwritten.
		boolean created = f.createNewFile();
		if(created){
			BufferedWriter bw = null;
			try{
				bw = new BufferedWriter(new FileWriter(f));
				String separator = config.get(FileConnector.CONFIG_KEY_RECORD_SEPARATOR);
				StringBuffer buffer = new StringBuffer("");
				int count = 0;
				// Header order follows HashMap iteration, not the order of the attribute list.
				for (String key : targetSystemAttributesMap.keySet()) {
					buffer.append(targetSystemAttributesMap.get(key).getName());
					if(count < (targetSystemAttributesMap.size() - 1)){
						buffer.append(separator);
					}
					count++;
				}
				bw.write(buffer.toString());
				bw.newLine();
				bw.flush();
			} catch(Exception e){
				// No header-less file is left behind.
				f.delete();
				throw e;
			} finally{
				closeResource(bw);
			}
		}
	}

	/**
	 * close a buffer
	 * @param bw
	 */
	private void closeResource(BufferedWriter bw) {
		// Close errors are printed and swallowed, so a failing close never replaces an exception
		// already leaving the try block.
		if(bw != null){
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void closeResource(BufferedReader br) {
		// Same handling as the writer variant, for readers.
		if(br != null){
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
