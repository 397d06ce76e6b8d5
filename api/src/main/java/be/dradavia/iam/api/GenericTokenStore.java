/*
 * Declares a single accessor through which implementations supply a TokenResponse.
 */
package be.dradavia.iam.api;

import be.dradavia.iam.api.util.TokenResponse;

public interface GenericTokenStore {
	TokenResponse getTokenResponse();
}
