package be.dradavia.iam.api.util;

/**
 * What a GenericTokenStore hands out; nothing reads a member of it yet.
 */
public class TokenResponse {
}
