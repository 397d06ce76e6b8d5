/*
 * Enumerates the comparison operators a search criterion can use, each paired with a short symbol
 * string.
 */
package be.dradavia.iam.api.util;

public enum SearchCriteriaOperator {

	EQUALS("="),
	NOT_EQUALS("!="),
	LIKE("~"),
	LESS_THEN("<"),
	LESS_THEN_EQUALS("<="),
	GREATER_THEN(">"),
	GREATER_THEN_EQUALS(">=");
	
	private final String value;
	
	/**
	 * Each constant stores its symbol here once, and getValue returns it unchanged.
	 */
	private SearchCriteriaOperator(final String newValue) {
		this.value = newValue;
	}

	public String getValue() { return value; }
}
