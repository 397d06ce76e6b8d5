/*
 * Builds form rows for a resource object. Each add method wraps one input component in a container
 * whose id is the field name plus "Row", then adds that container to the given form. Most methods
 * bind the input to the resource through a property path made of prefix plus field name.
 * addCustomRendererFieldRow parses a renderer string, a leading name optionally followed by
 * |key:value attributes, and dispatches to the matching row builder. The panel keeps no state
 * between calls, so the markup must provide the matching Row and field ids for every row a caller
 * adds.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.iam.frontend.fontawesome.Icon;
import be.dradavia.iam.frontend.wicket.model.common.BytesPropertyModel;
import be.dradavia.iam.frontend.wicket.model.common.WicketEntitiesModel;
import be.dradavia.iam.frontend.wicket.util.PasswordPolicyValidator;
import be.dradavia.iam.frontend.wicket.util.wicket.ChoiceRendererUtil;
import be.dradavia.iam.frontend.wicket.util.BooleanUtil;
import be.dradavia.util.ui.CustomRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.datetime.PatternDateConverter;
import org.apache.wicket.datetime.markup.html.form.DateTextField;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.validator.PatternValidator;
import org.springframework.hateoas.EntityModel;

public class FormPanel<T> extends Panel {

	/**
	 * Attribute key naming the integer dropdown's choices, as in values:2,4,8 or values:1-3.
	 */
	private static final String VALUES = "values";
	/**
	 * Text area height used when a text_area renderer string has no rows attribute; it is
	 * converted with Integer.parseInt before use.
	 */
	private static final String DEFAULT_ROWS = "10";
	/**
	 * Compared exactly and case-sensitively with the type attribute's value to bind a text area to
	 * a byte array.
	 */
	private static final String BYTE = "byte[]";
	private static final String TYPE = "type";
	/**
	 * Day first, then month, then a four-digit year, separated by slashes.
	 */
	private static final String DEFAULT_DATE_PATTERN = "dd/MM/yyyy";

	/**
	 * Serves both as the HTML attribute written on text areas and as the attribute key in
	 * text_area renderer strings.
	 */
	private static final String COMPONENT_ID_ROWS = "rows";

	private static final long serialVersionUID = -2017066326676226313L;

	public FormPanel(String id) {
		super(id);
	}

	public void addTextFieldRow(Form<T> form, T resource, String fieldName,
			boolean required) {
		// Delegates with an empty prefix, so the property path is the bare field name.
		addTextFieldRow(form, resource, fieldName, required, "");
	}

	public void addCheckboxRow(Form<T> form, T resource, String fieldName,
			boolean required, String prefix) {

		// The container id is the field name plus Row, e.g. activeRow for field active, and the
		// markup must nest the field id inside it.
		WebMarkupContainer checkboxRow = new WebMarkupContainer(fieldName
				+ "Row");
		// The property path is prefix + fieldName, e.g. prefix "user." and field "active" give
		// user.active on the resource.
		CheckBox checkBox = new CheckBox(fieldName, new PropertyModel(resource,
				prefix + fieldName));
		checkBox.setRequired(required);
		checkboxRow.add(checkBox);
		form.add(checkboxRow);
	}

	public void addTextFieldRow(Form<T> form, T resource, String fieldName,
			boolean required, String prefix) {
		WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName
				+ "Row");
		TextField<String> tf = new TextField<String>(fieldName, new PropertyModel(resource, prefix + fieldName));
		tf.setRequired(required);
		textFieldRow.add(tf);
		form.add(textFieldRow);
	}

	public void addTextFieldRow(Form<T> form, T resource, String fieldName, boolean required, String prefix, String validationPattern) {
		WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName
				+ "Row");
		TextField<String> tf = new TextField<String>(fieldName,
				new PropertyModel(resource, prefix + fieldName));
		// Input not matching validationPattern is rejected; an empty optional field never reaches
		// the validator, because Wicket skips validators on null input.
		tf.add(new PatternValidator(validationPattern));
		tf.setRequired(required);
		textFieldRow.add(tf);
		form.add(textFieldRow);
	}

	public void addFileUploadRow(Form<T> form, String fieldName,
			boolean required, String prefix) {
		WebMarkupContainer fileUploadRow = new WebMarkupContainer(fieldName + "Row");
		// The upload field has no model, so the uploaded file has to be read from the component
		// itself when the form is handled.
		FileUploadField fileUploadField = new FileUploadField(fieldName);
		fileUploadField.setRequired(required);
		fileUploadRow.add(fileUploadField);
		form.add(fileUploadRow);
	}

	public void addTextAreaRow(Form<T> form, T resource, String fieldName,
			boolean required, String prefix, int numberOfRows, Class<?> type) {
		WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName
				+ "Row");
		TextArea<String> textArea = null;
		// Identity comparison on the Class object sends byte arrays through BytesPropertyModel;
		// every other type uses a plain PropertyModel.
		if (type == byte[].class) {
			textArea = new TextArea<String>(fieldName,
					new BytesPropertyModel(resource, prefix + fieldName));
		} else {
			textArea = new TextArea<String>(fieldName, new PropertyModel(
					resource, prefix + fieldName));
		}
		textArea.setRequired(required);
		// Writes numberOfRows as the HTML rows attribute, e.g. 10 yields rows="10".
		textArea.add(new AttributeModifier(COMPONENT_ID_ROWS, new Model(""
				+ numberOfRows)));
		textFieldRow.add(textArea);
		form.add(textFieldRow);
	}

	public void addStringListRow(Form<T> form, T resource, String fieldName,
			boolean required, String prefix) {
		WebMarkupContainer stringListRow = new WebMarkupContainer(fieldName
				+ "Row");
		// The list property is edited through a ListCreatePanel bound to prefix + fieldName.
		ListCreatePanel<List<String>> listCreatePanel = new ListCreatePanel<List<String>>(
				fieldName, new PropertyModel(resource, prefix + fieldName));
		stringListRow.add(listCreatePanel);
		form.add(stringListRow);
	}

	public void addCustomRendererFieldRow(Form<T> form, T resource,
			String fieldName, boolean required, String prefix,
			String customRenderer) {

		// Only the leading name, matched with startsWith, selects the branch; anything after the
		// first | is read as attributes.
		if (customRenderer.startsWith(CustomRenderer.text_area.name())) {
			String defaultRows = DEFAULT_ROWS;
			Class<?> typeClass = String.class;
			// Attributes are key:value pairs with case-insensitive keys, and unknown keys are
			// ignored. E.g. text_area|rows:5|type:byte[] gives a 5-row text area bound as byte[].
			if (customRenderer.contains("|")) {
				String[] attrs = customRenderer.split("\\|");
				for (int i = 1; i < attrs.length; i++) {
					String[] parts = attrs[i].split(":");
					if (parts[0].equalsIgnoreCase(COMPONENT_ID_ROWS)) {
						// The value is kept as text until Integer.parseInt below, so a non-numeric
						// rows value fails there with NumberFormatException.
						defaultRows = parts[1];
					} else if (parts[0].equalsIgnoreCase(TYPE)
							&& parts[1].equals(BYTE)) {
						typeClass = byte[].class;
					}
				}
			}
			addTextAreaRow(form, resource, fieldName, required, prefix,
					Integer.parseInt(defaultRows), typeClass);

		} else if (customRenderer.startsWith(CustomRenderer.integer_dropdown
				.name())) {
			// Starts empty, so a renderer string with no attributes yields a dropdown without
			// choices.
			List<Integer> choices = new ArrayList<Integer>();
			if (customRenderer.contains("|")) {
				String[] attrs = customRenderer.split("\\|");

				String[] parts = null;
				for (int i = 1; i < attrs.length; i++) {
					parts = attrs[i].split(":");
					if (parts[0].equalsIgnoreCase(VALUES)) {
						// A comma list is checked before a range: values:2,4,8 gives 2, 4 and 8,
						// while values:1-3 gives 1, 2 and 3, both bounds included.
						if (parts[1].contains(",")) {
							String[] values = parts[1].split(",");
							for (int j = 0; j < values.length; j++) {
								choices.add(Integer.parseInt(values[j]));
							}
						} else if (parts[1].contains("-")) {
							String[] bounds = parts[1].split("-");
							// A range must split into exactly two bounds, otherwise the whole row
							// build fails.
							if (bounds.length != 2) {
								throw new RuntimeException(
										"incorrect customrenderer arguments, has to be two "
												+ customRenderer);
							}
							// When the lower bound exceeds the upper, e.g. 5-3, the loop adds
							// nothing.
							for (int j = Integer.parseInt(bounds[0]); j <= Integer
									.parseInt(bounds[1]); j++) {
								choices.add(j);
							}
						}
					}
				}
			}

			WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName
					+ "Row");
			// The parsed integers become the choices, and the selection is written into the
			// resource property.
			textFieldRow.add(new DropDownChoice(fieldName,new PropertyModel(resource, prefix + fieldName), choices));
			form.add(textFieldRow);
		} else if (customRenderer.startsWith(CustomRenderer.icon.name())) {
			// no need for customrenderer attrs
			List<String> choices = new ArrayList<String>();
			String name = null;
			// Every Icon constant is offered with underscores turned into dashes, e.g. A_B is
			// listed and stored as A-B.
			for (Icon icon : Icon.values()) {
				name = icon.name();
				if (name.contains("_")) {
					name = name.replaceAll("_", "-");
				}
				choices.add(name);
			}
			WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName
					+ "Row");
			textFieldRow.add(new DropDownChoice(fieldName, new PropertyModel(
					resource, prefix + fieldName), choices));
			form.add(textFieldRow);

		} else if (customRenderer.startsWith(CustomRenderer.password.name())) {
			PasswordTextField passwordTextField = new PasswordTextField(fieldName, new PropertyModel(resource, prefix + fieldName));
			// With password|pattern the pattern goes to PasswordPolicyValidator, and more than one
			// | aborts. Without an attribute, the validator's no-argument form is used.
			if (customRenderer.contains("|")) {
				String[] attrs = customRenderer.split("\\|");
				if (attrs.length != 2) {
					throw new RuntimeException("only two values separated by | are allowed. "
							+ "eg password|policy-pattern");
				}
				passwordTextField.add(new PasswordPolicyValidator(attrs[1]));
			}
			else
			{
				passwordTextField.add(new PasswordPolicyValidator());
			}
			passwordTextField.setRequired(required);
			WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName + "Row");
			textFieldRow.add(passwordTextField);
			form.add(textFieldRow);
		} else if (customRenderer.startsWith(CustomRenderer.file_size.name())) {
			//just create an invisible textfield for the row
			TextField<String> textField = new TextField<String>(fieldName);
			textField.setVisible(false);
			WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName +"Row");
			textFieldRow.add(textField);
			form.add(textFieldRow);
		}		
		else {
			// Any other renderer name aborts form construction with a RuntimeException that quotes
			// the string.
			throw new RuntimeException("custom renderer of type "
					+ customRenderer + " is not supported");
		}
	}

	public void addBooleanDropDownRow(Form<T> form, T resource, String fieldName) {
		addBooleanDropDownRow(form, resource, fieldName, "");
	}

	public void addBooleanDropDownRow(Form<T> form, T resource,
			String fieldName, String prefix) {
		WebMarkupContainer booleanDropDownRow = new WebMarkupContainer(
				fieldName + "Row");
		// Choices come from BooleanUtil.getBooleansAsList, and the selected value is written to
		// prefix + fieldName.
		booleanDropDownRow.add(new DropDownChoice(fieldName,
				new PropertyModel(resource, prefix + fieldName), BooleanUtil
						.getBooleansAsList()));
		form.add(booleanDropDownRow);
	}

	public void addDateTextFieldRow(Form<T> form, T resource, String fieldName,
			boolean required) {
		addDateTextFieldRow(form, resource, fieldName, required, "");
	}

	public void addDateTextFieldRow(Form<T> form, T resource, String fieldName,
			boolean required, String prefix) {
		WebMarkupContainer dateTextFieldRow = new WebMarkupContainer(fieldName
				+ "Row");
		// The converter's true flag applies the client's time zone difference when converting
		// between text and date.
		DateTextField dateTextField = new DateTextField(fieldName,
				new PropertyModel(resource, prefix + fieldName),
				new PatternDateConverter(DEFAULT_DATE_PATTERN, true));
		dateTextField.setRequired(required);
		dateTextFieldRow.add(dateTextField);
		form.add(dateTextFieldRow);
	}

	public void addDropdownRow(Form<T> form, T resource, String fieldName,
			DropDownChoice<?> choice) {
		WebMarkupContainer textFieldRow = new WebMarkupContainer(fieldName
				+ "Row");
		// The caller builds the dropdown and its model, and the choice's own id must match the
		// markup inside the fieldName + "Row" container.
		textFieldRow.add(choice);
		form.add(textFieldRow);
	}

	public DropDownChoice<EntityModel<?>> addCollectionDropdownRow(Form<T> form,
			String fieldName, IModel chainingModel,
			WicketEntitiesModel resourcesModel, boolean visible) {
		WebMarkupContainer row = new WebMarkupContainer(fieldName + "Row");
		// Markup ids and placeholder tags let Ajax re-render the row and the dropdown. The
		// placeholder also lets either be shown again after setVisible(false), since a hidden
		// component otherwise leaves no element to replace.
		row.setOutputMarkupId(true);
		row.setOutputMarkupPlaceholderTag(true);
		// Choices come from resourcesModel and are shown through the default choice renderer,
		// while the selection model is built from chainingModel.
		DropDownChoice<EntityModel<?>> dropdown = new DropDownChoice<EntityModel<?>>(
				fieldName, IModel.of(chainingModel), resourcesModel,
				ChoiceRendererUtil.getDefaultchoiceRenderer());
		dropdown.setOutputMarkupId(true);
		dropdown.setOutputMarkupPlaceholderTag(true);
		row.add(dropdown);
		row.setVisible(visible);
		form.add(row);
		// The dropdown is returned so the caller can add behaviours to it or target it in Ajax
		// updates.
		return dropdown;
	}

	/**
	 * adds a dropdown row without a chaining model
	 * 
	 * @param form
	 * @param fieldName
	 * @param resourcesModel
	 * @param visible
	 */
	public DropDownChoice<EntityModel<?>> addCollectionDropdownRow(Form<T> form,
			String fieldName, WicketEntitiesModel resourcesModel,
			boolean visible) {
		WebMarkupContainer row = new WebMarkupContainer(fieldName + "Row");
		row.setOutputMarkupId(true);
		row.setOutputMarkupPlaceholderTag(true);
		// Unlike the overload above, no selection model is passed, so the selection is not bound
		// to anything supplied here.
		DropDownChoice<EntityModel<?>> dropdown = new DropDownChoice<EntityModel<?>>(
				fieldName,
				resourcesModel, ChoiceRendererUtil.getDefaultchoiceRenderer());
		dropdown.setOutputMarkupId(true);
		dropdown.setOutputMarkupPlaceholderTag(true);
		row.add(dropdown);
		row.setVisible(visible);
		form.add(row);
		return dropdown;
	}

}
