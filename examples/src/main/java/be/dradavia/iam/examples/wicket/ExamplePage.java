/*
 * Builds one page of frontend panels: an image, a State dropdown, a text field, the Action values,
 * a yes/no modal and, when configured, an identity panel. The modal's yes action writes into the
 * answer label, and the ask link opens the modal through Ajax.
 */
package be.dradavia.iam.examples.wicket;

import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;
import be.dradavia.iam.frontend.wicket.panel.common.DropdownWrapperPanel;
import be.dradavia.iam.frontend.wicket.panel.common.EnumerationsPanel;
import be.dradavia.iam.frontend.wicket.panel.common.GenericModalWindow;
import be.dradavia.iam.frontend.wicket.panel.common.ImagePanel;
import be.dradavia.iam.frontend.wicket.panel.common.TextfieldWrapperPanel;
import be.dradavia.iam.frontend.wicket.panel.common.YesNoPanel;
import be.dradavia.util.Action;
import be.dradavia.util.State;

import java.util.Arrays;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.model.Model;

public class ExamplePage extends WebPage {

	private static final long serialVersionUID = 1L;

	public ExamplePage() {
		add(new ImagePanel("image", "images/logo.svg"));
		add(new DropdownWrapperPanel("state", new DropDownChoice<State>("dropdown", Model.of(State.PRESENT), Arrays.asList(State.values()))));
		add(new TextfieldWrapperPanel("name", new TextField<String>("textfield", Model.of("John Doe"))));
		EnumerationsPanel<Enum> actions = new EnumerationsPanel<>("actions");
		// The data view over all Action values is built by the panel and then added back into it.
		actions.add(actions.getDataView("enumerations", List.of(Action.values())));
		add(actions);

		Label answer = new Label("answer", Model.of(""));
		add(answer);
		GenericModalWindow modal = new GenericModalWindow("modal");
		// The YesNoPanel takes the modal's content id, so it becomes the modal's content, and it
		// also receives the modal itself.
		modal.setContent(new YesNoPanel(modal.getContentId(), "example.question", modal) {

			private static final long serialVersionUID = 1L;

			@Override
			public void performYesAction() {
				answer.setDefaultModelObject("You said yes.");
			}
		});
		add(modal);
		add(new AjaxLink<Void>("ask") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				modal.show(target);
			}
		});

		// ExampleServer sets this property from its second argument. Without it there is no
		// identity to load.
		String identity = System.getProperty(ExampleApplication.IDENTITY_HREF);
		if (identity == null) {
			// An EmptyPanel still fills the identity id, so the page's markup finds a component
			// either way.
			add(new EmptyPanel("identity"));
		} else {
			IdentityPanel panel = new IdentityPanel("identity", new ResourceModel<>(identity));
			// The last argument returns true for every decision, action and resource.
			panel.addRelation("identity", "organisation", panel.getModel(), false, (decision, action, resource) -> true);
			add(panel);
		}
	}
}
