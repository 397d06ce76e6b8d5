package be.dradavia.util;

/**
 * State of an object, locally or in a target system.
 */
public enum State {
	PRESENT, ABSENT, DISABLED
}
