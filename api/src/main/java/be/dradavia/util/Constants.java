package be.dradavia.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class Constants {

	/**
	 * One shared mapper; ObjectMapper is thread-safe once configured.
	 */
	public static final ObjectMapper objectMapper = new ObjectMapper();
}
