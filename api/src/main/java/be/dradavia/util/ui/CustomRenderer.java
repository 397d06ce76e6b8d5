package be.dradavia.util.ui;

/**
 * Names of the custom renderers a form row can be given, optionally followed by |key:value
 * attributes.
 */
public enum CustomRenderer {
	text_area, integer_dropdown, icon, password, file_size
}
