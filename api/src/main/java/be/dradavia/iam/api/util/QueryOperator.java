/*
 * Defines exactly two constants, AND and OR, named after logical operators.
 */
package be.dradavia.iam.api.util;

public enum QueryOperator {
	AND,OR
}
