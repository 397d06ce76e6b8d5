/*
 * A mutable holder filled through setters. The list fields start empty rather than null, while
 * name and connectorConfiguration stay null until they are set.
 */
package be.dradavia.util.provisioning;

import java.util.ArrayList;
import java.util.List;

/**
 * A system objects are provisioned to: its connector, its attributes and the decisions that
 * override the built-in action table.
 */
public class TargetSystem {

	private String name;
	private ConnectorConfiguration connectorConfiguration;
	private List<TargetSystemAttribute> targetSystemAttributes = new ArrayList<>();
	/**
	 * False unless it is set explicitly.
	 */
	private boolean updateIfIdentical;
	/**
	 * Starts empty, so a system without its own rows adds no overrides.
	 */
	private List<ProvisionDecision> provisionDecisions = new ArrayList<>();

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public ConnectorConfiguration getConnectorConfiguration() { return connectorConfiguration; }

	public void setConnectorConfiguration(ConnectorConfiguration connectorConfiguration) { this.connectorConfiguration = connectorConfiguration; }

	/**
	 * Getters return the live lists, so changes made through them alter this object.
	 */
	public List<TargetSystemAttribute> getTargetSystemAttributes() { return targetSystemAttributes; }

	public void setTargetSystemAttributes(List<TargetSystemAttribute> targetSystemAttributes) { this.targetSystemAttributes = targetSystemAttributes; }

	public boolean isUpdateIfIdentical() { return updateIfIdentical; }

	public void setUpdateIfIdentical(boolean updateIfIdentical) { this.updateIfIdentical = updateIfIdentical; }

	public List<ProvisionDecision> getProvisionDecisions() { return provisionDecisions; }

	public void setProvisionDecisions(List<ProvisionDecision> provisionDecisions) { this.provisionDecisions = provisionDecisions; }
}
