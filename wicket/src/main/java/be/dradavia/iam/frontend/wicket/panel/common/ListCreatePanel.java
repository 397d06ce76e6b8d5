/*
 * Edits a list of strings held by the given model. A ListView shows each entry with a link that
 * removes it, and a nested form appends the typed text. Both change the list inside the model in
 * place, so the change reaches the object the model is bound to.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Edits a list of strings: each entry with a remove link, and a field with an add button that
 * appends a non-empty value.
 */
public class ListCreatePanel<T> extends Panel {

	private static final long serialVersionUID = 1L;

	public ListCreatePanel(String id, IModel<List<String>> model) {
		super(id, model);
		add(new ListView<String>("entries", model) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<String> item) {
				item.add(new Label("value", item.getModel()));
				item.add(new Link<Void>("remove") {

					private static final long serialVersionUID = 1L;

					@Override
					public void onClick() {
						// Removes by the row's position, not by value, so with [a, a] only the
						// clicked row's entry goes.
						model.getObject().remove(item.getIndex());
					}
				});
			}
		});
		Form<Void> form = new Form<Void>("addForm");
		TextField<String> newValue = new TextField<String>("newValue", Model.of(""));
		form.add(newValue);
		form.add(new Button("add") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onSubmit() {
				// Text that StringUtils.isEmpty accepts changes nothing. A null list is first
				// replaced by a new ArrayList, so the model must support setObject.
				if (!StringUtils.isEmpty(newValue.getModelObject())) {
					if (model.getObject() == null) {
						model.setObject(new ArrayList<String>());
					}
					model.getObject().add(newValue.getModelObject());
					newValue.setModelObject("");
				}
			}
		});
		add(form);
	}
}
