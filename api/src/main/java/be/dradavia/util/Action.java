package be.dradavia.util;

/**
 * What provisioning does with one object in a target system.
 */
public enum Action {
	CREATE, READ, UPDATE, DELETE, ARCHIVE, DISABLE, DO_NOTHING, UNCERTAIN
}
