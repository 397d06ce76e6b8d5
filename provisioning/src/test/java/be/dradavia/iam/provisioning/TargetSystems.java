/*
 * Test helpers that build target systems and attributes in memory and lease connectors from the
 * shared ConnectorPool. Each system gets a pool size of 1 and a random name prefixed by its
 * connector type.
 */
package be.dradavia.iam.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import be.dradavia.iam.provisioning.connectors.Connector;
import be.dradavia.iam.provisioning.connectors.ConnectorConnection;
import be.dradavia.iam.provisioning.connectors.ConnectorPool;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.provisioning.ConnectorConfiguration;
import be.dradavia.util.provisioning.TargetSystem;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds target systems for the tests, each under a name of its own so the pool keeps them apart.
 */
public class TargetSystems {

	public static TargetSystemAttribute attribute(String name, AttributeType type, boolean primaryKey) {
		TargetSystemAttribute attribute = new TargetSystemAttribute(name, type);
		attribute.setPrimaryKey(primaryKey);
		return attribute;
	}

	public static TargetSystem of(ConnectorType type, Map<String, String> config, TargetSystemAttribute... attributes) {
		ConnectorConfiguration configuration = new ConnectorConfiguration();
		configuration.setConnectorType(type);
		configuration.setConfiguration(config);
		configuration.setPoolSize(1);
		TargetSystem targetSystem = new TargetSystem();
		targetSystem.setName(type + "-" + UUID.randomUUID());
		targetSystem.setConnectorConfiguration(configuration);
		// Copied into an ArrayList so tests can add attributes after the system is built.
		targetSystem.setTargetSystemAttributes(new ArrayList<>(List.of(attributes)));
		return targetSystem;
	}

	/**
	 * The pooled connector of a target system, handed back to the pool at once.
	 */
	public static Connector connector(TargetSystem targetSystem) throws Exception {
		// Closing before returning frees the single pooled slot, so later provision calls on the
		// same system can lease it again. The tests go on calling the returned connector directly.
		ConnectorConnection connection = ConnectorPool.getInstance().getConnectorForTargetSystem(targetSystem);
		connection.close();
		return connection.getConnector();
	}

	/**
	 * Passes the error detail as the failure message, so a failed provisioning shows why it
	 * failed.
	 */
	public static void assertResult(ProvisionResult result, Action action) {
		assertEquals(ProvisionStatus.SUCCESS, result.getStatus(), result.getErrorDetail());
		assertEquals(action, result.getAction());
	}
}
