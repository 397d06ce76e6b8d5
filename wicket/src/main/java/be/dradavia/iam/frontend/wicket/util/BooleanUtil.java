/*
 * Supplies one shared list holding TRUE then FALSE, in that order.
 */
package be.dradavia.iam.frontend.wicket.util;

import java.util.Arrays;
import java.util.List;

public class BooleanUtil {

	public final static List<Boolean> choices = Arrays.asList(new Boolean[] { Boolean.TRUE, Boolean.FALSE });

	/**
	 * Returns the same fixed-size list on every call, so add or remove throws.
	 */
	public static List<Boolean> getBooleansAsList() {
		return choices;
	}
}
