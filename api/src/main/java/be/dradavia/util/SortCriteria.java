/*
 * Keeps sort keys in the order given, copied into a growable list that getCriteria exposes live.
 */
package be.dradavia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SortCriteria {

	private final List<SortCriterium> criteria;

	public SortCriteria(final SortCriterium... criteria) {
		this.criteria = new ArrayList<>(Arrays.asList(criteria));
	}

	public List<SortCriterium> getCriteria() { return criteria; }
}
