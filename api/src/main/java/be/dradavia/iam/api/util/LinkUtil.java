package be.dradavia.iam.api.util;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.hateoas.Link;

public class LinkUtil {

	/**
	 * The links whose rel is not "self"; null for null.
	 */
	public static List<Link> filterSelf(final List<Link> links) {
		if (links == null) {
			return null;
		}
		return links.stream().filter(link -> !link.hasRel(IanaLinkRelations.SELF)).collect(Collectors.toList());
	}
}
