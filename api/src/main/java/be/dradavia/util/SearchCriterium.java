/*
 * An immutable key, operation and value for a connector search; the two-argument constructor means
 * EQUALS.
 */
package be.dradavia.util;

public class SearchCriterium {

	private final String key;
	private final SearchOperation searchOperation;
	private final Object value;

	public SearchCriterium(final String key, final Object value) {
		this(key, SearchOperation.EQUALS, value);
	}

	public SearchCriterium(final String key, final SearchOperation searchOperation, final Object value) {
		this.key = key;
		this.searchOperation = searchOperation;
		this.value = value;
	}

	public String getKey() { return key; }

	public SearchOperation getSearchOperation() { return searchOperation; }

	public Object getValue() { return value; }

	@Override
	public String toString() {
		// Parts are separated by spaces: key "uid", EQUALS and value "x" print as "uid EQUALS x".
		return key + " " + searchOperation + " " + value;
	}
}
