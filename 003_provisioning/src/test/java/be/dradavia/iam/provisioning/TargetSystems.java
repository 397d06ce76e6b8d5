package be.dradavia.iam.provisioning;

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
		targetSystem.setTargetSystemAttributes(new ArrayList<>(List.of(attributes)));
		return targetSystem;
	}
}
