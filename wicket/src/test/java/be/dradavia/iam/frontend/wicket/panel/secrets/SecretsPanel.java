/*
 * Shows a secrets collection through ResourcesPanel unchanged; the test's policy denies secrets,
 * so an EmptyPanel is expected there instead.
 */
package be.dradavia.iam.frontend.wicket.panel.secrets;

import be.dradavia.iam.frontend.wicket.model.common.WicketEntitiesModel;
import be.dradavia.iam.frontend.wicket.panel.common.ResourcesPanel;

public class SecretsPanel extends ResourcesPanel<Object> {

	private static final long serialVersionUID = 1L;

	public SecretsPanel(String id, WicketEntitiesModel model) {
		super(id, model);
	}
}
