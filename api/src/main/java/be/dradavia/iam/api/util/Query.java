package be.dradavia.iam.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JSON body of a search or count request: criteria joined by the operator, AND by default.
 */
public class Query {

	private QueryOperator operator = QueryOperator.AND;
	private List<Criterium> criteria = new ArrayList<>();

	public Query() {
	}

	public Query(final Criterium... criteria) {
		this.criteria.addAll(Arrays.asList(criteria));
	}

	public void addCriterium(final Criterium criterium) {
		criteria.add(criterium);
	}

	public QueryOperator getOperator() { return operator; }

	public void setOperator(final QueryOperator operator) { this.operator = operator; }

	public List<Criterium> getCriteria() { return criteria; }

	public void setCriteria(final List<Criterium> criteria) { this.criteria = criteria; }

	@Override
	public String toString() {
		return "Query [" + operator + " " + criteria + "]";
	}
}
