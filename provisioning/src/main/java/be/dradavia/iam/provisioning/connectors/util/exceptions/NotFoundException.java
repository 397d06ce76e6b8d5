/*
 * Checked exception that holds just a message; no constructor takes a cause.
 */
package be.dradavia.iam.provisioning.connectors.util.exceptions;

public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}
}
