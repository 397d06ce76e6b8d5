/*
 * Loads one HAL resource over HTTP as a Spring HATEOAS EntityModel. load fetches the JSON with
 * read and splits it into content and links with toEntityModel, and WicketEntitiesModel reuses
 * both helpers. Being a LoadableDetachableModel, it fetches again on the first getObject after
 * every detach.
 */
package be.dradavia.iam.frontend.wicket.model.common;

import be.dradavia.util.Constants;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.model.LoadableDetachableModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.MediaTypes;

/**
 * One HAL resource, loaded (GET, HAL JSON) from its href again after each detach.
 */
public class ResourceModel<T> extends LoadableDetachableModel<T> {

	private static final long serialVersionUID = 1L;

	private static final TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
	};

	private final String href;

	public ResourceModel(String href) {
		this.href = href;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T load() {
		return (T) toEntityModel(read(href));
	}

	public List<Link> getLinks() {
		// Calls getObject, so this may fetch the resource first.
		return ((EntityModel<?>) getObject()).getLinks().toList();
	}

	static Map<String, Object> read(String href) {
		try {
			URLConnection connection = new URL(href).openConnection();
			connection.setRequestProperty("Accept", MediaTypes.HAL_JSON_VALUE);
			try (InputStream in = connection.getInputStream()) {
				return Constants.objectMapper.readValue(in, typeRef);
			}
		} catch (Exception e) {
			// Any failure, whether a malformed href, an HTTP error status or unparsable JSON,
			// comes out as an unchecked IllegalStateException that names the href.
			throw new IllegalStateException("can not load " + href, e);
		}
	}

	/**
	 * The content is the body without "_links"; each entry of "_links" becomes a link.
	 */
	@SuppressWarnings("unchecked")
	static EntityModel<Map<String, Object>> toEntityModel(Map<String, Object> body) {
		List<Link> links = new ArrayList<>();
		// remove takes _links out of the map itself, so the content keeps only the resource's own
		// fields.
		Map<String, Object> halLinks = (Map<String, Object>) body.remove("_links");
		if (halLinks != null) {
			// Each rel must hold one object with an href: {"self":{"href":"x"}} gives a link to x
			// with rel self.
			halLinks.forEach((rel, value) -> links.add(Link.of((String) ((Map<String, Object>) value).get("href"), rel)));
		}
		return EntityModel.of(body, links);
	}
}
