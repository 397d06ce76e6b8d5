/*
 * Confirmation panel for a modal window. onInitialize adds a message label read from the resource
 * key given at construction, plus a form holding a Yes link and a No Ajax link. Yes triggers a
 * full request that calls performYesAction, which does nothing here, so a subclass must override
 * it for Yes to have an effect. No closes the supplied modal window within the Ajax response. The
 * children are built in onInitialize, after the constructor has stored the key and the window.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.StringResourceModel;

public class YesNoPanel extends Panel {
	private static final String FORM = "form";
	private static final long serialVersionUID = 314117754880014563L;

	private static final String KEY_MESSAGE = "yesNoMessage";
	private static final String KEY_NOBUTTON = "noButton";
	private static final String KEY_YESBUTTON = "yesButton";

	private String messageKey = null;
	private ModalWindow modalWindow = null;

	public YesNoPanel(String id, String messageKey, ModalWindow modalWindow) {
		super(id);
		this.messageKey = messageKey;
		this.modalWindow = modalWindow;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Label(KEY_MESSAGE, new StringResourceModel(messageKey)));
		
		Form form = new Form(FORM);
		Link<String> yesLink = new Link<String>(KEY_YESBUTTON)
		{
			private static final long serialVersionUID = 5573479047350642963L;
			
			@Override
			public void onClick()
			{
				performYesAction();
			}
		};
		form.add(yesLink);
		
		AjaxLink<String> noLink = new AjaxLink<String>(KEY_NOBUTTON)
		{
			private static final long serialVersionUID = -6224695233848043709L;
			
			@Override
			public void onClick(AjaxRequestTarget target)
			{
				performNoAction(target);
			}
		};
		form.add(noLink);
		add(form);
	}

	public void performYesAction() {
		
	}
	
	public void performNoAction(AjaxRequestTarget target) {
		// Requires the constructor to have received a non-null modalWindow; close needs the Ajax
		// target to send the closing script to the browser.
		modalWindow.close(target);
	}
}
