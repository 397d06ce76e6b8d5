/*
 * Wraps a supplied text field in a panel so it can stand where a panel component is expected; the
 * one-argument constructor adds no child.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;

public class TextfieldWrapperPanel extends Panel
{
	private static final long serialVersionUID = 6142522085425832227L;

	public TextfieldWrapperPanel(String id)
	{
		super(id);
	}
	
	public TextfieldWrapperPanel(String id,TextField<String> textField)
	{
        super(id);
        
        add(textField);
	}
}
