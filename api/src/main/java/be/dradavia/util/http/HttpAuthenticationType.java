package be.dradavia.util.http;

/**
 * Read with valueOf from the same "authentication-type" setting as AuthenticationType.
 */
public enum HttpAuthenticationType {
	BASIC, OAUTH
}
