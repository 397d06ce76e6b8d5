/*
 * Describes one attribute of a target system: its name, value type and flags. By default a new
 * attribute is a single-valued, non-key, unindexed STRING that is readable and writable.
 */
package be.dradavia.util.provisioning;

import be.dradavia.util.AttributeType;

public class TargetSystemAttribute {

	private String name;
	/**
	 * LdapConnector handles only STRING and PASSWORD for scalar values and skips other types when
	 * reading and writing.
	 */
	private AttributeType attributeType = AttributeType.STRING;
	private boolean primaryKey;
	private boolean multiValued;
	private boolean readable = true;
	private boolean writable = true;
	private boolean indexed;

	public TargetSystemAttribute() {
	}

	/**
	 * Leaves every flag at its field default, so readable and writable stay true.
	 */
	public TargetSystemAttribute(String name, AttributeType attributeType) {
		this.name = name;
		this.attributeType = attributeType;
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public AttributeType getAttributeType() { return attributeType; }

	public void setAttributeType(AttributeType attributeType) { this.attributeType = attributeType; }

	public boolean isPrimaryKey() { return primaryKey; }

	public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }

	public boolean isMultiValued() { return multiValued; }

	public void setMultiValued(boolean multiValued) { this.multiValued = multiValued; }

	public boolean isReadable() { return readable; }

	public void setReadable(boolean readable) { this.readable = readable; }

	public boolean isWritable() { return writable; }

	public void setWritable(boolean writable) { this.writable = writable; }

	public boolean isIndexed() { return indexed; }

	public void setIndexed(boolean indexed) { this.indexed = indexed; }

	@Override
	public String toString() {
		// For example, name "uid" with STRING prints as "uid(STRING)".
		return name + "(" + attributeType + ")";
	}
}
