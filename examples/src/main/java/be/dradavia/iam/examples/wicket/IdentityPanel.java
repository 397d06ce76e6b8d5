/*
 * Shows two entries of a HAL resource's content map in labels. The lambdas read the model each
 * time the labels render, so they follow the current resource, and a missing key gives a null
 * label value.
 */
package be.dradavia.iam.examples.wicket;

import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;
import be.dradavia.iam.frontend.wicket.panel.common.ResourcePanel;

import java.util.Map;

import org.apache.wicket.markup.html.basic.Label;
import org.springframework.hateoas.EntityModel;

/**
 * Shows an identity's code and name, and its organisation.
 */
public class IdentityPanel extends ResourcePanel<Map<String, Object>> {

	private static final long serialVersionUID = 1L;

	public IdentityPanel(String id, ResourceModel<EntityModel<Map<String, Object>>> model) {
		super(id, model);
		add(new Label("code", () -> getModel().getObject().getContent().get("code")));
		add(new Label("name", () -> getModel().getObject().getContent().get("name")));
	}
}
