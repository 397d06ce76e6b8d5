/*
 * Feeds a Wicket repeater from the list held by an EnumerationsModel: size is the list's length,
 * iterator hands out a window of it, each enum is wrapped in a plain Model, and detaching the
 * provider detaches that model.
 */
package be.dradavia.iam.frontend.wicket.dataprovider.common;

import be.dradavia.iam.frontend.wicket.model.common.EnumerationsModel;

import java.util.Iterator;

import org.apache.wicket.markup.repeater.data.IDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Pages over the list of an EnumerationsModel.
 */
public class EnumerationListDataProvider<T extends Enum> implements IDataProvider<T> {

	private static final long serialVersionUID = 1L;

	private final EnumerationsModel model;

	public EnumerationListDataProvider(EnumerationsModel model) {
		this.model = model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<? extends T> iterator(long first, long count) {
		// The end is clamped to size(), so first 4 and count 10 over 6 items gives items 4 and 5.
		return (Iterator<T>) model.getObject().subList((int) first, (int) Math.min(size(), first + count)).iterator();
	}

	@Override
	public long size() {
		return model.getObject().size();
	}

	@Override
	public IModel<T> model(T object) {
		return Model.of(object);
	}

	@Override
	public void detach() {
		model.detach();
	}
}
