/*
 * Renders a list of enum constants as labels. getDataView wraps the list in a data provider and
 * returns a DataView that shows each constant's name() in a "name" label. The constructors add no
 * children, so the returned view must be added by the caller to be shown.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.iam.frontend.wicket.dataprovider.common.EnumerationListDataProvider;
import be.dradavia.iam.frontend.wicket.model.common.EnumerationsModel;

import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.markup.repeater.data.IDataProvider;

public class EnumerationsPanel<T> extends Panel
{
	private static final String NAME = "name";
	private static final long serialVersionUID = 4393427992271062106L;
	
	public EnumerationsPanel(String id)
	{
		super(id);
	}
	
	public EnumerationsPanel(String id,List<Enum> enums)
	{
		super(id);
	}
	
	public DataView<Enum> getDataView(String id,List<Enum> enums)
	{
		IDataProvider<Enum> dataProvider = new EnumerationListDataProvider<Enum>(new EnumerationsModel(enums));
		
		// Visibility is set on this panel, not on the view, so an empty list hides the whole
		// panel.
		setVisible(dataProvider.size() > 0);
		
		DataView<Enum> view = new DataView<Enum>(id,dataProvider)
		{

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(Item<Enum> item)
			{
				item.add(new Label(NAME,item.getModelObject().name()));
			}
			
		};
		
		return view;
	}

}
