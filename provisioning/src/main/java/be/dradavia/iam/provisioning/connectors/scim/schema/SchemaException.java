/*
 * Checked exception whose only state is the message handed to Exception.
 */
package be.dradavia.iam.provisioning.connectors.scim.schema;

public class SchemaException extends Exception {

	private static final long serialVersionUID = 3660386292469578153L;

	public SchemaException(String s) {
		super(s);
	}
}
