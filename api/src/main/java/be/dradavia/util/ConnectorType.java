/*
 * Each constant holds its connector class as a plain fully qualified string, so a renamed or moved
 * class breaks only when that name is resolved, not at compile time.
 */
package be.dradavia.util;

/**
 * The connector classes the provisioning engine can build; CUSTOM takes the class name from the
 * connector configuration.
 */
public enum ConnectorType {
	DATABASE("be.dradavia.iam.provisioning.connectors.DatabaseConnector"),
	FILE("be.dradavia.iam.provisioning.connectors.FileConnector"),
	LDAP("be.dradavia.iam.provisioning.connectors.LdapConnector"),
	REST("be.dradavia.iam.provisioning.connectors.RestConnector"),
	SCIM("be.dradavia.iam.provisioning.connectors.ScimConnector"),
	SSH("be.dradavia.iam.provisioning.connectors.SSHConnector"),
	MICROSOFT_GRAPH("be.dradavia.iam.provisioning.connectors.MicrosoftGraphConnector"),
	DRADAVIA_IDENTITY("be.dradavia.iam.provisioning.connectors.DradaviaIdentityConnector"),
	DRADAVIA_ENTITLEMENT_ASSIGNMENT("be.dradavia.iam.provisioning.connectors.DradaviaEntitlementAssignmentConnector"),
	DRADAVIA_ORGANISATION_ASSIGNMENT("be.dradavia.iam.provisioning.connectors.DradaviaOrganisationAssignmentConnector"),
	/**
	 * getClassName returns null for this constant, so callers must check for it and take the name
	 * from elsewhere before using it.
	 */
	CUSTOM(null);

	/**
	 * Fixed per constant at declaration and never changed afterwards.
	 */
	private final String className;

	private ConnectorType(final String className) {
		this.className = className;
	}

	public String getClassName() { return className; }
}
