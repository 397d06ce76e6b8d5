/*
 * Holds one ConnectorConnection as an element of a ConnectorPool list for one target system.
 */
package be.dradavia.iam.provisioning.connectors;

public class ConnectionPoolEntry{

	private ConnectorConnection connectorConnection = null;
	
	public ConnectionPoolEntry(ConnectorConnection connectorConnection){
		this.connectorConnection = connectorConnection;
	}

	public ConnectorConnection getConnectorConnection() {
		return connectorConnection;
	}
	
	
}
