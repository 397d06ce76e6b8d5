/*
 * Logs each entry of a map at debug level, one line per key, and logs nothing for a null map.
 */
package be.dradavia.util;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MapUtils {

	private static final Logger logger = LogManager.getLogger(MapUtils.class);

	/**
	 * Only delegates to dump, which already accepts maps with any value type.
	 */
	public static void dumpObjectMap(final Map<String, Object> map) {
		dump(map);
	}

	public static void dump(final Map<String, ?> map) {
		if (map != null) {
			map.forEach((key, value) -> logger.debug("key [{}] value [{}]", key, value));
		}
	}
}
