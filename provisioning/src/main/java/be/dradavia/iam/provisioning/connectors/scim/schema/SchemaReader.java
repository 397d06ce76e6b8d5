/*
 * Loads a JSON list of schemas from a classpath resource beside the class and indexes it by id.
 * getInstance builds the one shared reader on its first call, and getSchema turns an unknown id
 * into a SchemaException.
 */
package be.dradavia.iam.provisioning.connectors.scim.schema;

import be.dradavia.util.Constants;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the SCIM core schemas from schemas.json beside this class, once.
 */
public class SchemaReader {

	private static SchemaReader instance = null;

	private final Map<String, Schema> schemas = new HashMap<>();

	private SchemaReader() throws Exception {
		try (InputStream in = SchemaReader.class.getResourceAsStream("schemas.json")) {
			List<Schema> list = Constants.objectMapper.readValue(in, new TypeReference<List<Schema>>() {
			});
			for (Schema schema : list) {
				schemas.put(schema.getId(), schema);
			}
		}
	}

	/**
	 * Synchronized, so threads racing on the first call parse the resource only once.
	 */
	public static synchronized SchemaReader getInstance() throws Exception {
		if (instance == null) {
			instance = new SchemaReader();
		}
		return instance;
	}

	public Schema getSchema(String id) throws SchemaException {
		Schema schema = schemas.get(id);
		if (schema == null) {
			throw new SchemaException("unknown scim schema [" + id + "]");
		}
		return schema;
	}
}
