package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;

import java.util.Map;

import org.springframework.hateoas.EntityModel;

/**
 * A caller's resource panel; its markup holds one placeholder for each relation it adds.
 */
public class IdentityPanel extends ResourcePanel<Map<String, Object>> {

	private static final long serialVersionUID = 1L;

	public IdentityPanel(String id, ResourceModel<EntityModel<Map<String, Object>>> model) {
		super(id, model);
	}
}
