/*
 * Fixes the line separator to "\n" and the charset to UTF-8, whatever the platform defaults are.
 */
package be.dradavia.util.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOUtils {

	public static final String LINE_SEPARATOR = "\n";

	public static Charset defaultCharset() {
		return StandardCharsets.UTF_8;
	}
}
