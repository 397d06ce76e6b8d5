package be.dradavia.iam.frontend.wicket.model.common;

import java.nio.charset.StandardCharsets;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

/**
 * Shows a byte[] property as UTF-8 text and stores text back as UTF-8 bytes; null stays null.
 */
public class BytesPropertyModel implements IModel<String> {

	private static final long serialVersionUID = 1L;

	private final PropertyModel<byte[]> bytes;

	public BytesPropertyModel(Object modelObject, String expression) {
		bytes = new PropertyModel<byte[]>(modelObject, expression);
	}

	@Override
	public String getObject() {
		byte[] value = bytes.getObject();
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	@Override
	public void setObject(String object) {
		bytes.setObject(object == null ? null : object.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void detach() {
		bytes.detach();
	}
}
