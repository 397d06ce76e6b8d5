/*
 * Checked exception for rejected settings, built from a message alone or from a message with its
 * underlying cause.
 */
package be.dradavia.iam.provisioning.connectors.util.exceptions;

public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
