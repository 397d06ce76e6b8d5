/*
 * Checked exception that carries only a message, with no cause attached.
 */
package be.dradavia.iam.provisioning.connectors.util.exceptions;

public class AlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyExistsException(String message) {
		super(message);
	}
}
