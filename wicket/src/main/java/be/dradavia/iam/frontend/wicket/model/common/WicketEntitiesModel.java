/*
 * Reads a HAL collection with ResourceModel.read and joins every list under _embedded into one
 * list of EntityModels built by ResourceModel.toEntityModel. When there is no _embedded, the list
 * is empty.
 */
package be.dradavia.iam.frontend.wicket.model.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.model.LoadableDetachableModel;
import org.springframework.hateoas.EntityModel;

/**
 * The entities of a HAL collection, whatever the key under "_embedded", loaded from its href again
 * after each detach.
 */
public class WicketEntitiesModel extends LoadableDetachableModel<List<EntityModel<?>>> {

	private static final long serialVersionUID = 1L;

	private final String href;

	public WicketEntitiesModel(String href) {
		this.href = href;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<EntityModel<?>> load() {
		List<EntityModel<?>> entities = new ArrayList<>();
		Map<String, Object> embedded = (Map<String, Object>) ResourceModel.read(href).get("_embedded");
		if (embedded != null) {
			for (Object list : embedded.values()) {
				// Each value under _embedded must be a JSON array. With two keys, say users and
				// groups, their entities follow one another in the order the map iterates them.
				for (Object entity : (List<Object>) list) {
					entities.add(ResourceModel.toEntityModel((Map<String, Object>) entity));
				}
			}
		}
		return entities;
	}

	public int getCount() {
		return getObject().size();
	}
}
