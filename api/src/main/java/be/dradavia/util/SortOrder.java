/*
 * Sort direction; getShortName gives the abbreviation "ASC" or "DESC".
 */
package be.dradavia.util;

public enum SortOrder {
	ASCENDING("ASC"), DESCENDING("DESC");

	private final String shortName;

	private SortOrder(final String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() { return shortName; }
}
