/*
 * Shows one organisation resource. Its name label reads the content map through a lambda, so the
 * value comes from the model when the panel renders, giving "Sales" for the served organisation.
 */
package be.dradavia.iam.frontend.wicket.panel.organisation;

import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;
import be.dradavia.iam.frontend.wicket.panel.common.ResourcePanel;

import java.util.Map;

import org.apache.wicket.markup.html.basic.Label;
import org.springframework.hateoas.EntityModel;

/**
 * A caller's panel for the "organisation" relation, found by ClassInstanciator's naming rule.
 */
public class OrganisationPanel extends ResourcePanel<Map<String, Object>> {

	private static final long serialVersionUID = 1L;

	public OrganisationPanel(String id, ResourceModel<EntityModel<Map<String, Object>>> model) {
		super(id, model);
		// The lambda reads the model on each render, not once at construction.
		add(new Label("name", () -> getModel().getObject().getContent().get("name")));
	}
}
