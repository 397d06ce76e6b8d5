package be.dradavia.iam.provisioning.connectors.rest;

import be.dradavia.iam.provisioning.connectors.Connector;
import be.dradavia.iam.provisioning.connectors.util.HttpClient;
import be.dradavia.util.http.HttpAuthenticationType;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Base of the connectors that talk JSON over HTTP: builds their HttpClient from the settings
 * "url", "authentication-type", "identity", "credential" and "tokenUrl".
 */
public abstract class RestConnectorBase extends Connector {

	protected static TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
	};

	protected HttpClient httpClient = null;

	public RestConnectorBase(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
		// HttpClient puts the protocol in front of the endpoint itself.
		URL url = new URL(config.get("url"));
		httpClient = new HttpClient(url.getAuthority() + url.getPath(), "https".equalsIgnoreCase(url.getProtocol()),
				HttpAuthenticationType.valueOf(config.get("authentication-type")), config.get("identity"),
				config.get("credential"), config.get("tokenUrl"));
	}
}
