/*
 * The two URL schemes for HTTP connections.
 */
package be.dradavia.util.http;

public enum HttpProtocol {
	HTTP, HTTPS
}
