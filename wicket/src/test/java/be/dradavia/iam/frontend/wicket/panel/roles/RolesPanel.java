/*
 * Shows a roles collection by passing its WicketEntitiesModel straight to ResourcesPanel, adding
 * nothing of its own.
 */
package be.dradavia.iam.frontend.wicket.panel.roles;

import be.dradavia.iam.frontend.wicket.model.common.WicketEntitiesModel;
import be.dradavia.iam.frontend.wicket.panel.common.ResourcesPanel;

public class RolesPanel extends ResourcesPanel<Object> {

	private static final long serialVersionUID = 1L;

	public RolesPanel(String id, WicketEntitiesModel model) {
		super(id, model);
	}
}
