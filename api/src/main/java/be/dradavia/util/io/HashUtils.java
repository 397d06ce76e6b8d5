/*
 * Supplies SHA-256 digests and turns digest bytes into hex text.
 */
package be.dradavia.util.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	public static MessageDigest getMessageDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex, two characters a byte.
	 */
	public static String asHex(final byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		for (final byte b : bytes) {
			// %02x keeps the leading zero, so byte 0x0a becomes "0a", and a negative byte such as
			// -1 prints as "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
