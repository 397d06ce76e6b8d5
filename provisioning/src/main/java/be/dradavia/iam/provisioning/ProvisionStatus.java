/*
 * Outcome recorded on a ProvisionResult: success or failure.
 */
package be.dradavia.iam.provisioning;

public enum ProvisionStatus {
	SUCCESS, FAIL
}
