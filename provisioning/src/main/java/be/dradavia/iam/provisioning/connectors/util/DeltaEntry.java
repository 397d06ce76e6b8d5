package be.dradavia.iam.provisioning.connectors.util;

import be.dradavia.util.Action;

import java.util.Map;

/**
 * One change found in a target system: what happened and the object it happened to.
 */
public class DeltaEntry {

	private final Action action;
	private final Map<String, Object> objectRepresentation;

	public DeltaEntry(Action action, Map<String, Object> objectRepresentation) {
		this.action = action;
		this.objectRepresentation = objectRepresentation;
	}

	public Action getAction() {
		return action;
	}

	public Map<String, Object> getObjectRepresentation() {
		return objectRepresentation;
	}

	@Override
	public String toString() {
		return "DeltaEntry [action=" + action + ", objectRepresentation=" + objectRepresentation + "]";
	}
}
