/*
 * Configures a resizable modal window with the w_silver CSS class. Its cookie name is derived from
 * its id, so each window id keeps its own remembered size.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;

public  class GenericModalWindow extends ModalWindow
{
	private static final long serialVersionUID = 3150224139209725731L;

	public GenericModalWindow(String id)
	{
		super(id);
		
		setResizable(true);
		
		setCookieName("generic_modal_" + id);
		
		setCssClassName("w_silver");	
		
	}
}
