package be.dradavia.util;

/**
 * Operation of a SearchCriterium; parts is 3 for key, operation and value, 2 when no value is
 * taken.
 */
public enum SearchOperation {
	EQUALS(3), NOT_EQUALS(3), PRESENT(2), CONTAINS(3), STARTS_WITH(3), ENDS_WITH(3);

	private final int parts;

	private SearchOperation(final int parts) {
		this.parts = parts;
	}

	public int getParts() { return parts; }
}
