package be.dradavia.iam.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.hateoas.Link;

class LinkUtilTest {

	@Test
	void filterSelfKeepsTheOtherLinks() {
		Link roles = Link.of("http://localhost/identity/1/roles", "roles");
		assertEquals(List.of(roles), LinkUtil.filterSelf(List.of(Link.of("http://localhost/identity/1"), roles)));
		assertNull(LinkUtil.filterSelf(null));
	}
}
