package be.dradavia.util;

/**
 * Tells whether a decision holds for an action on a resource; the caller of a panel hands one in.
 */
public interface PolicyEvaluator {
	boolean evaluate(Decision decision, Action action, String resource);
}
