/*
 * Forms a tree of conditions: the flat criterium list plus nested SearchCriteria groups, and each
 * group carries its own operator.
 */
package be.dradavia.util;

import be.dradavia.iam.api.util.QueryOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Criteria joined by one operator, AND unless set to OR; grouped criteria are joined by it too.
 */
public class SearchCriteria {

	private final List<SearchCriterium> criteria;
	private final List<SearchCriteria> groupedCriteria = new ArrayList<>();
	private QueryOperator operator = QueryOperator.AND;

	public SearchCriteria(final SearchCriterium... criteria) {
		// Copies the varargs into an ArrayList so the list can grow; the list from Arrays.asList
		// alone is fixed-size.
		this.criteria = new ArrayList<>(Arrays.asList(criteria));
	}

	public List<SearchCriterium> getCriteria() { return criteria; }

	/**
	 * Counts only the direct criteria, not those inside groupedCriteria.
	 */
	public int size() { return criteria.size(); }

	public QueryOperator getOperator() { return operator; }

	public void setOperator(final QueryOperator operator) { this.operator = operator; }

	/**
	 * Returns the live list, and groups are added through it because there is no setter.
	 */
	public List<SearchCriteria> getGroupedCriteria() { return groupedCriteria; }

	@Override
	public String toString() {
		return "SearchCriteria [" + operator + " " + criteria + " " + groupedCriteria + "]";
	}
}
