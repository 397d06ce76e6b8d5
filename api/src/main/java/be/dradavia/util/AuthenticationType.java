package be.dradavia.util;

/**
 * Read with valueOf from the "authentication-type" setting of a connector.
 */
public enum AuthenticationType {
	BASIC, OAUTH
}
