/*
 * The outcome of a policy check, passed to PolicyEvaluator.evaluate.
 */
package be.dradavia.util;

public enum Decision {
	ALLOW, DENY
}
