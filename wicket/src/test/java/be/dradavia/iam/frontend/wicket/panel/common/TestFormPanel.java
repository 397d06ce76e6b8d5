/*
 * Builds a form panel whose first form adds one row of each FormPanel row kind, each bound to a
 * property of the given FormBean. A second form binds its dropdown through a CompoundPropertyModel
 * instead. On submit, the first form copies the upload's client file name and the password into
 * the bean, so a test can read what was posted after the request.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.iam.frontend.wicket.model.common.WicketEntitiesModel;

import java.util.List;

import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.PropertyModel;

/**
 * A caller's form panel: one row of each kind, read back into a FormBean.
 */
public class TestFormPanel extends FormPanel<FormBean> {

	private static final long serialVersionUID = 1L;

	/**
	 * identities feeds the WicketEntitiesModel of both the owner and the deputy choices;
	 * passwordRenderer lets each test pick the password row's renderer spec.
	 */
	public TestFormPanel(String id, FormBean bean, String identities, String passwordRenderer) {
		super(id);
		Form<FormBean> form = new Form<FormBean>("form") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onSubmit() {
				// the upload field has no model: the caller reads the file from it
				FileUploadField upload = (FileUploadField) get("uploadRow:upload");
				// getFileUpload is null when no file was sent, which leaves uploaded null.
				bean.uploaded = upload.getFileUpload() == null ? null : upload.getFileUpload().getClientFileName();
				// a password field clears its model once the request is over
				bean.submittedPassword = bean.password;
			}
		};
		addTextFieldRow(form, bean, "name", true);
		// The last argument, [A-Z]{3}, matches three capitals such as ABC but not abc.
		addTextFieldRow(form, bean, "code", false, "", "[A-Z]{3}");
		addCheckboxRow(form, bean, "active", false, "");
		addFileUploadRow(form, "upload", false, "");
		addTextAreaRow(form, bean, "description", false, "", 3, String.class);
		addTextAreaRow(form, bean, "data", false, "", 3, byte[].class);
		addStringListRow(form, bean, "tags", false, "");
		addBooleanDropDownRow(form, bean, "enabled");
		addDateTextFieldRow(form, bean, "birth", false);
		addDropdownRow(form, bean, "colour", new DropDownChoice<String>("colour", new PropertyModel<String>(bean, "colour"), List.of("red", "green")));
		// The owner model is given explicitly here, unlike the deputy model in the second form.
		addCollectionDropdownRow(form, "owner", new PropertyModel<>(bean, "owner"), new WicketEntitiesModel(identities), true);
		addCustomRendererFieldRow(form, bean, "notes", false, "", "text_area|rows:5|type:byte[]");
		addCustomRendererFieldRow(form, bean, "level", false, "", "integer_dropdown|values:1,5,10");
		// This uses the same renderer as level, but with the spec 1-3 in place of a list of
		// values.
		addCustomRendererFieldRow(form, bean, "rank", false, "", "integer_dropdown|values:1-3");
		addCustomRendererFieldRow(form, bean, "icon", false, "", "icon");
		addCustomRendererFieldRow(form, bean, "password", false, "", passwordRenderer);
		// In source the escaped pattern is \d{4}, which means four digits such as 1234.
		addCustomRendererFieldRow(form, bean, "pin", false, "", "password|\\d{4}");
		addCustomRendererFieldRow(form, bean, "size", false, "", "file_size");
		add(form);

		// a dropdown without a model of its own takes the form's compound model
		Form<FormBean> compound = new Form<FormBean>("compound", new CompoundPropertyModel<FormBean>(bean));
		addCollectionDropdownRow(compound, "deputy", new WicketEntitiesModel(identities), true);
		add(compound);
	}
}
