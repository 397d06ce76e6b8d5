/*
 * Holds one mutable search condition. The no-argument constructor and setters let it be filled
 * field by field, and the two-argument constructor keeps the EQUALS default.
 */
package be.dradavia.iam.api.util;

/**
 * One condition of a Query: key, operator (EQUALS unless set) and value.
 */
public class Criterium {

	private String key;
	private SearchCriteriaOperator operator = SearchCriteriaOperator.EQUALS;
	private Object value;

	public Criterium() {
	}

	public Criterium(final String key, final Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() { return key; }

	public void setKey(final String key) { this.key = key; }

	public SearchCriteriaOperator getOperator() { return operator; }

	public void setOperator(final SearchCriteriaOperator operator) { this.operator = operator; }

	public Object getValue() { return value; }

	public void setValue(final Object value) { this.value = value; }

	@Override
	public String toString() {
		// No separators are added between the parts. An operator set to null through setOperator
		// makes this call throw NullPointerException.
		return key + operator.getValue() + value;
	}
}
