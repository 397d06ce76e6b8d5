/*
 * Turns a SearchCriteria tree into the condition text of a SQL query and then binds its values to
 * a PreparedStatement. composeQuery writes each criterion as key, operator and, for three-part
 * operations, a '?' placeholder. It joins them with the criteria's operator and recurses into
 * grouped criteria inside parentheses. addAttributesToPreparedStatement walks the same tree in the
 * same order, direct criteria first and then groups, binding one value per placeholder at 1-based
 * positions. Both must be called on the same SearchCriteria so placeholder positions and bound
 * values line up.
 */
package be.dradavia.iam.provisioning.connectors.util;

import be.dradavia.util.AttributeType;
import be.dradavia.util.SearchCriteria;
import be.dradavia.util.SearchCriterium;
import be.dradavia.util.SearchOperation;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseConnectorUtil {

	private static final Logger logger = LogManager.getLogger(DatabaseConnectorUtil.class);

	/**
	 * compose a query for a search operation. the returning string does not
	 * have a WHERE clause in it, so at least one search criterium have to be
	 * specified
	 * 
	 * @param searchCriteria
	 * @param count
	 * @return the composed query
	 */
	public static String composeQuery(SearchCriteria searchCriteria, int count) {
		final StringBuilder sb = new StringBuilder();

		SearchCriterium criterium = null;
		for (int i = 0; i < searchCriteria.getCriteria().size(); i++) {
			criterium = searchCriteria.getCriteria().get(i);
			logger.info("criterium {}", criterium);
			// A criterion with a null key is skipped entirely, adding neither text nor a
			// placeholder.
			if (criterium.getKey() != null) {
				final int lastIndexOfDot = criterium.getKey().lastIndexOf(".");
				String modifiedKey = null;
				if (lastIndexOfDot < 0) {
					// do not modify the key
					modifiedKey = criterium.getKey();
				} else {
					// Splitting at the last dot and rejoining with a dot gives back the same key,
					// e.g. 'u.name' becomes 'u' and 'name', then 'u.name' again.
					final String firstPart = (criterium.getKey().substring(0, lastIndexOfDot));
					final String secondPart = (criterium.getKey().substring(lastIndexOfDot + 1, criterium.getKey().length()));
					logger.debug("firstp {} lastp {}", firstPart, secondPart);
					modifiedKey = firstPart + "." + secondPart;
				}
				sb.append(modifiedKey);
				sb.append(searchOperationToString(criterium.getSearchOperation()));
				// Only three-part operations get a placeholder; the binding method uses the same
				// getParts() == 3 test, so placeholders and bound values agree in number.
				if (criterium.getSearchOperation().getParts() == 3) {
					sb.append("?");
					count++;
				}
				// The separator follows every criterion except the last, judged against
				// searchCriteria.size().
				if (i < searchCriteria.size() - 1) {
					sb.append(" ").append(searchCriteria.getOperator().toString()).append(" ");
				}
			}
		}
		for (int i = 0; i < searchCriteria.getGroupedCriteria().size(); i++) {
			final SearchCriteria sc = searchCriteria.getGroupedCriteria().get(i);
			// A group is preceded by the operator whenever any text exists already, e.g. with
			// operators printing as AND and OR: 'name = ? AND ( a = ? OR b like ? )'.
			if (i > 0 || sb.length() > 0) {
				sb.append(" " + searchCriteria.getOperator() + " ");
			}
			sb.append("( " + composeQuery(sc, count) + " )");
			count += 100;
		}
		return sb.toString();
	}

	/**
	 * CONTAINS, STARTS_WITH and ENDS_WITH all map to ' like ', and their '%' wildcards are added
	 * to the value at bind time; any other operation throws UnsupportedOperationException.
	 */
	private static Object searchOperationToString(SearchOperation searchOperation) {
		if (searchOperation.equals(SearchOperation.EQUALS)) {
			return " = ";
		}
		if (searchOperation.equals(SearchOperation.NOT_EQUALS)) {
			return " != ";
		}
		if (searchOperation.equals(SearchOperation.PRESENT)) {
			return " is NOT NULL";
		}
		if (searchOperation.equals(SearchOperation.CONTAINS) || searchOperation.equals(SearchOperation.STARTS_WITH) || searchOperation.equals(SearchOperation.ENDS_WITH)) {
			return " like ";
		}
		throw new UnsupportedOperationException("searchoperation [" + searchOperation + "] has not yet been implemented");
	}

	/**
	 * add all appropiate attribute values of this search criterium to the
	 * {@link PreparedStatement}
	 * 
	 * @param ps
	 * @param targetSystemAttributesMap
	 * @param searchCriteria
	 * @param count
	 *            the amount of parameters bound until now
	 * @return the amount of parameters bound after this criteria
	 */
	public static int addAttributesToPreparedStatement(final PreparedStatement ps, final Map<String, TargetSystemAttribute> targetSystemAttributesMap, final SearchCriteria searchCriteria, int count)
			throws SQLException, Exception {
		SearchCriterium criterium = null;
		TargetSystemAttribute targetSystemAttribute = null;
		int currentCount = count;
		for (int i = 0; i < searchCriteria.getCriteria().size(); i++) {
			criterium = searchCriteria.getCriteria().get(i);
			if (criterium.getSearchOperation().getParts() == 3) {
				// do not add present operation
				targetSystemAttribute = targetSystemAttributesMap.get(criterium.getKey());
				if (targetSystemAttribute == null) {
					// A key missing from the map stops the whole binding with
					// IllegalArgumentException.
					throw new IllegalArgumentException("searchcriterium " + criterium.getKey() + " is not a valid search criterium");
				}
				// Positions are 1-based: with count 0 the first value is bound at position 1.
				addTargetSystemToPreparedStatement(targetSystemAttribute, ps, ++currentCount, criterium);
			}
		}
		for (int i = 0; i < searchCriteria.getGroupedCriteria().size(); i++) {
			// Each group continues numbering from the running count, in the same group order
			// composeQuery uses.
			currentCount = addAttributesToPreparedStatement(ps, targetSystemAttributesMap, searchCriteria.getGroupedCriteria().get(i), currentCount);
		}
		return currentCount;
	}

	private static void addTargetSystemToPreparedStatement(TargetSystemAttribute targetSystemAttribute, PreparedStatement ps, int position, SearchCriterium criterium) throws SQLException, Exception {
		if (targetSystemAttribute.getAttributeType().equals(AttributeType.INTEGER)) {
			// The value must be a String holding a number, otherwise the cast or parseInt throws.
			ps.setInt(position, Integer.parseInt((String) criterium.getValue()));
		} else if (targetSystemAttribute.getAttributeType().equals(AttributeType.STRING)) {
			String value = (String) criterium.getValue();
			final SearchOperation sop = criterium.getSearchOperation();
			if (sop.equals(SearchOperation.CONTAINS)) {
				// E.g. for the value 'ab', CONTAINS binds '%ab%', STARTS_WITH binds 'ab%' and
				// ENDS_WITH binds '%ab'; other operations bind the value unchanged.
				value = "%" + value + "%";
			} else if (sop.equals(SearchOperation.STARTS_WITH)) {
				value = value + "%";
			} else if (sop.equals(SearchOperation.ENDS_WITH)) {
				value = "%" + value;
			}
			ps.setString(position, value);
		} else {
			throw new Exception("attributetype not supported " + targetSystemAttribute.getAttributeType());
		}
	}
}
