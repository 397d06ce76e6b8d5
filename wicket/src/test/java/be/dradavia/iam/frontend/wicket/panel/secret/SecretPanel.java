/*
 * Reuses OrganisationPanel, name label included, for the secret relation; the test's policy denies
 * secret, so this panel is not expected to appear there.
 */
package be.dradavia.iam.frontend.wicket.panel.secret;

import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;
import be.dradavia.iam.frontend.wicket.panel.organisation.OrganisationPanel;

import java.util.Map;

import org.springframework.hateoas.EntityModel;

public class SecretPanel extends OrganisationPanel {

	private static final long serialVersionUID = 1L;

	public SecretPanel(String id, ResourceModel<EntityModel<Map<String, Object>>> model) {
		super(id, model);
	}
}
