package be.dradavia.util;

public class StringUtils {

	/**
	 * True for null and for a value whose text is "".
	 */
	public static boolean isEmpty(final Object value) {
		return value == null || value.toString().isEmpty();
	}
}
