/*
 * Shows a HAL collection as a list of labels. The same WicketEntitiesModel backs the panel and its
 * ListView, so one load serves both. Each entity is labelled by ChoiceRendererUtil's default
 * renderer.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.iam.frontend.wicket.model.common.WicketEntitiesModel;
import be.dradavia.iam.frontend.wicket.util.wicket.ChoiceRendererUtil;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.springframework.hateoas.EntityModel;

/**
 * Lists the entities of a collection by their default display value.
 */
public class ResourcesPanel<T> extends Panel {

	private static final long serialVersionUID = 1L;

	public ResourcesPanel(String id, WicketEntitiesModel model) {
		super(id, model);
		add(new ListView<EntityModel<?>>("entities", model) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<EntityModel<?>> item) {
				// An entity without a name key shows its whole content as text; a null name shows
				// as the word null.
				item.add(new Label("name", String.valueOf(ChoiceRendererUtil.getDefaultchoiceRenderer().getDisplayValue(item.getModelObject()))));
			}
		});
	}

	public WicketEntitiesModel getCustomModel() {
		return (WicketEntitiesModel) getDefaultModel();
	}
}
