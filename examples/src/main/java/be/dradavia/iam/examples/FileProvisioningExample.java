/*
 * Sets up a FILE connector configuration and a target system with a primary-key login attribute
 * and a mail attribute, then passes each of two user maps to one ProvisionTask with State.PRESENT
 * and prints the action, status and any error detail.
 */
package be.dradavia.iam.examples;

import be.dradavia.iam.provisioning.ProvisionResult;
import be.dradavia.iam.provisioning.ProvisionTask;
import be.dradavia.util.AttributeType;
import be.dradavia.util.ConnectorType;
import be.dradavia.util.State;
import be.dradavia.util.provisioning.ConnectorConfiguration;
import be.dradavia.util.provisioning.TargetSystem;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.util.List;
import java.util.Map;

/**
 * Provisions two accounts to a file target system and prints the results. The file is the first
 * argument, accounts.txt when none is given.
 */
public class FileProvisioningExample {

	public static void main(String[] args) throws Exception {
		ConnectorConfiguration configuration = new ConnectorConfiguration();
		configuration.setConnectorType(ConnectorType.FILE);
		// The file name falls back to accounts.txt when no argument is given, and fields are
		// separated by semicolons.
		configuration.setConfiguration(Map.of("fileName", args.length > 0 ? args[0] : "accounts.txt", "separator", ";"));
		configuration.setPoolSize(1);

		TargetSystemAttribute login = new TargetSystemAttribute("login", AttributeType.STRING);
		login.setPrimaryKey(true);
		TargetSystem targetSystem = new TargetSystem();
		targetSystem.setName("accounts-file");
		targetSystem.setConnectorConfiguration(configuration);
		targetSystem.setTargetSystemAttributes(List.of(login, new TargetSystemAttribute("mail", AttributeType.STRING)));

		// Each key is a target system attribute name and each value a key of the user map, so
		// login takes userName and mail takes email.
		Map<String, String> mapping = Map.of("login", "userName", "mail", "email");
		ProvisionTask task = new ProvisionTask();
		for (String userName : List.of("jdoe", "asmith")) {
			ProvisionResult result = task.provision(State.PRESENT, Map.of("userName", userName, "email", userName + "@example.org"), mapping, targetSystem);
			System.out.println(userName + ": " + result.getAction() + " " + result.getStatus()
					+ (result.getErrorDetail() == null ? "" : " " + result.getErrorDetail()));
		}
	}
}
