/*
 * Shows one context-relative image, under child id imgid, from the path given to the two-argument
 * constructor; the one-argument constructor adds no image.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import org.apache.wicket.markup.html.image.ContextImage;
import org.apache.wicket.markup.html.panel.Panel;

public class ImagePanel extends Panel
{
	private static final String IMGID = "imgid";
	private static final long serialVersionUID = 109788532325281959L;

	public ImagePanel(String id)
	{
		super(id);
	}
	
	public ImagePanel(String id,String imgRef)
	{
		super(id);
		
		add(new ContextImage(IMGID, imgRef));
	}
}
