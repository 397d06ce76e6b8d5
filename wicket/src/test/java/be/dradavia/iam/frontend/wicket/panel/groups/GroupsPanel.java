/*
 * Shows a groups collection by passing its WicketEntitiesModel straight to ResourcesPanel, adding
 * nothing of its own.
 */
package be.dradavia.iam.frontend.wicket.panel.groups;

import be.dradavia.iam.frontend.wicket.model.common.WicketEntitiesModel;
import be.dradavia.iam.frontend.wicket.panel.common.ResourcesPanel;

public class GroupsPanel extends ResourcesPanel<Object> {

	private static final long serialVersionUID = 1L;

	public GroupsPanel(String id, WicketEntitiesModel model) {
		super(id, model);
	}
}
