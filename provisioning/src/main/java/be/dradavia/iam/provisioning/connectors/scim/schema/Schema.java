package be.dradavia.iam.provisioning.connectors.scim.schema;

/**
 * A SCIM schema: its id (a URN) and its resource name, e.g. "User".
 */
public class Schema {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
