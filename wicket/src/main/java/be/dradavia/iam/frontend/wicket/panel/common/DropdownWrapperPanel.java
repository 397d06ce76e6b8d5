/*
 * Wraps a supplied dropdown in a panel so it can stand where a panel component is expected; the
 * one-argument constructor adds no child.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.panel.Panel;

public class DropdownWrapperPanel extends Panel
{

	private static final long serialVersionUID = 1862783768598264625L;

	public DropdownWrapperPanel(String id)
	{
		super(id);
		
	}
	
	
	
	public DropdownWrapperPanel(String id,DropDownChoice choice)
	{
        super(id);
        
        add(choice);
	}

}
