/*
 * An immutable pair of attribute name and direction; neither is checked for null.
 */
package be.dradavia.util;

public class SortCriterium {

	private final String attributeName;
	private final SortOrder sortOrder;

	public SortCriterium(final String attributeName, final SortOrder sortOrder) {
		this.attributeName = attributeName;
		this.sortOrder = sortOrder;
	}

	public String getAttributeName() { return attributeName; }

	public SortOrder getSortOrder() { return sortOrder; }
}
