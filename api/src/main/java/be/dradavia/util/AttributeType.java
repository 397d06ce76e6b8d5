package be.dradavia.util;

/**
 * Type of a target system attribute.
 */
public enum AttributeType {
	STRING, PASSWORD, INTEGER, BOOLEAN, MAP
}
