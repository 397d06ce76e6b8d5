/*
 * Builds a response body as a plain map: HateosUtil.addLinks adds the given links, and entity
 * lists are nested in an "_embedded" map under the given type name. One constructor also stores
 * page metadata under "page", while another copies every entry of an existing map.
 */
package be.dradavia.iam.api.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.PagedModel;

public class SearchResult extends HashMap<String, Object>{

	private static final long serialVersionUID = 1L;

	public SearchResult(final String type, final PagedModel.PageMetadata m,final List<Object> entities,final Link... links) {
      put("page", m);
      HateosUtil.addLinks(this, links);
      final Map<String, Object> embedded = new HashMap<>();
      embedded.put(type, entities);
      put("_embedded", embedded);
	}
	
	public SearchResult(final String type,final List<Object> entities,final Link... links) {
	      HateosUtil.addLinks(this, links);
	      final Map<String, Object> embedded = new HashMap<>();
	      embedded.put(type, entities);
	      put("_embedded", embedded);
		}
	
	
	
	public SearchResult(final Map<String, Object> entity,final Link... links) {
		HateosUtil.addLinks(this, links);
		// Entries are copied after the links are added, so any key that addLinks also set is
		// replaced by the entity's value.
		for(final String key:entity.keySet()) {
			put(key, entity.get(key));
		}

	}
  
  

}
