/*
 * Adds links in place to a map the caller owns, replacing anything already stored under "_links".
 */
package be.dradavia.iam.api.util;

import java.util.HashMap;
import java.util.Map;

import org.springframework.hateoas.Link;

public class HateosUtil {

	/**
	 * Puts the links under "_links" as {rel: {"href": href}}.
	 */
	public static void addLinks(final Map<String, Object> map, final Link... links) {
		final Map<String, Object> linkMap = new HashMap<>();
		for (final Link link : links) {
			// Links that share a rel overwrite each other, so only the last one with that rel is
			// kept.
			linkMap.put(link.getRel().value(), Map.of("href", link.getHref()));
		}
		map.put("_links", linkMap);
	}
}
