package be.dradavia.iam.frontend.fontawesome;

/**
 * Font Awesome icon names, with "-" written as "_".
 */
public enum Icon {
	user, users, user_plus, cog, home, envelope, lock, unlock, key, check, times, search, sign_in, sign_out, building, sitemap
}
