/*
 * Mutable settings for building and pooling one connector: which connector class to use, its
 * key-value configuration, and the pool size and lifetime.
 */
package be.dradavia.util.provisioning;

import be.dradavia.util.ConnectorType;

import java.util.HashMap;
import java.util.Map;

public class ConnectorConfiguration {

	private ConnectorType connectorType;
	/**
	 * Needed for CUSTOM, whose ConnectorType carries a null class name.
	 */
	private String customConnectorClassName;
	/**
	 * Starts empty rather than null, though setConfiguration can still replace it with null.
	 */
	private Map<String, String> configuration = new HashMap<>();
	/**
	 * Stays 0 when never set.
	 */
	private int poolSize;
	/**
	 * In seconds.
	 */
	private long maxPoolValidity;

	public ConnectorType getConnectorType() { return connectorType; }

	public void setConnectorType(ConnectorType connectorType) { this.connectorType = connectorType; }

	public String getCustomConnectorClassName() { return customConnectorClassName; }

	public void setCustomConnectorClassName(String customConnectorClassName) { this.customConnectorClassName = customConnectorClassName; }

	public Map<String, String> getConfiguration() { return configuration; }

	public void setConfiguration(Map<String, String> configuration) { this.configuration = configuration; }

	public int getPoolSize() { return poolSize; }

	public void setPoolSize(int poolSize) { this.poolSize = poolSize; }

	public long getMaxPoolValidity() { return maxPoolValidity; }

	public void setMaxPoolValidity(long maxPoolValidity) { this.maxPoolValidity = maxPoolValidity; }
}
