/*
 * The HTTP request methods a caller can choose from.
 */
package be.dradavia.util.http;

public enum HttpMethod {
	GET, POST, PUT, PATCH, DELETE
}
