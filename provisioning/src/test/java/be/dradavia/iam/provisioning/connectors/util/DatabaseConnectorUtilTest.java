/*
 * Checks that DatabaseConnectorUtil.composeQuery turns SearchCriteria into a SQL condition with ?
 * placeholders. The criteria are joined by their operator, and each grouped criteria is wrapped in
 * parentheses and joined by AND inside.
 */
package be.dradavia.iam.provisioning.connectors.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import be.dradavia.iam.api.util.QueryOperator;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SearchOperation;

import org.junit.jupiter.api.Test;

class DatabaseConnectorUtilTest {

	@Test
	void composesAndOrAndGroupedCriteria() {
		SearchCriteria and = new SearchCriteria(new SearchCriterium("a", "1"), new SearchCriterium("b", SearchOperation.PRESENT, null));
		// PRESENT ignores its value and becomes "is NOT NULL" with no placeholder; without
		// setOperator the join is AND.
		assertEquals("a = ? AND b is NOT NULL", DatabaseConnectorUtil.composeQuery(and, 1));

		SearchCriteria or = new SearchCriteria(new SearchCriterium("a", "1"), new SearchCriterium("t.b", SearchOperation.CONTAINS, "x"));
		or.setOperator(QueryOperator.OR);
		or.getGroupedCriteria().add(new SearchCriteria(new SearchCriterium("c", "2"), new SearchCriterium("d", SearchOperation.NOT_EQUALS, "3")));
		or.getGroupedCriteria().add(new SearchCriteria(new SearchCriterium("e", "4")));
		// CONTAINS becomes "like ?" and NOT_EQUALS "!="; the dotted key t.b is kept as given, and
		// the outer OR joins the groups too.
		assertEquals("a = ? OR t.b like ? OR ( c = ? AND d != ? ) OR ( e = ? )", DatabaseConnectorUtil.composeQuery(or, 1));
	}
}
