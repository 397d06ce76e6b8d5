/*
 * Holds enum constants as a Wicket model: the constructor copies the given list, but setObject
 * keeps the passed list itself.
 */
package be.dradavia.iam.frontend.wicket.model.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.model.IModel;

public class EnumerationsModel implements IModel<List<Enum>> {

	private static final long serialVersionUID = 1L;

	private List<Enum> enums;

	public EnumerationsModel(List<Enum> enums) {
		this.enums = new ArrayList<Enum>(enums);
	}

	@Override
	public List<Enum> getObject() {
		return enums;
	}

	@Override
	public void setObject(List<Enum> object) {
		this.enums = object;
	}
}
