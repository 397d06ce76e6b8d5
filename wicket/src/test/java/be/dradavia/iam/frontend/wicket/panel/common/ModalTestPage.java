/*
 * Builds a page whose "open" Ajax link shows a GenericModalWindow holding a YesNoPanel. Choosing
 * yes runs performYesAction, which sets confirmed, a package-visible flag that a test can read
 * after clicking.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebPage;

/**
 * A caller's page that asks a question in a modal window.
 */
public class ModalTestPage extends WebPage {

	private static final long serialVersionUID = 1L;

	boolean confirmed = false;

	public ModalTestPage() {
		GenericModalWindow modal = new GenericModalWindow("modal");
		modal.setContent(new YesNoPanel(modal.getContentId(), "confirm.delete", modal) {

			private static final long serialVersionUID = 1L;

			@Override
			public void performYesAction() {
				// Only the yes action is overridden, so confirmed stays false unless yes is
				// chosen.
				confirmed = true;
			}
		});
		add(modal);
		add(new AjaxLink<Void>("open") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				modal.show(target);
			}
		});
	}
}
