/*
 * One row of a decision table: the Action to take for a given pair of local and remote State. The
 * no-argument constructor and setters allow filling it field by field.
 */
package be.dradavia.util.provisioning;

import be.dradavia.util.Action;
import be.dradavia.util.State;

/**
 * The action to take for one pair of local and remote state.
 */
public class ProvisionDecision {

	private State localState;
	private State remoteState;
	private Action action;

	public ProvisionDecision() {
	}

	/**
	 * Nothing is validated here, so any Action can be paired with any two States, nulls included.
	 */
	public ProvisionDecision(State localState, State remoteState, Action action) {
		this.localState = localState;
		this.remoteState = remoteState;
		this.action = action;
	}

	public State getLocalState() { return localState; }

	public void setLocalState(State localState) { this.localState = localState; }

	public State getRemoteState() { return remoteState; }

	public void setRemoteState(State remoteState) { this.remoteState = remoteState; }

	public Action getAction() { return action; }

	public void setAction(Action action) { this.action = action; }
}
