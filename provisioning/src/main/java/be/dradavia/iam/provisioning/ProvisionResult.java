/*
 * Holds the outcome of one provisioning run or ping: status, local and remote state, chosen
 * action, error code and detail, and timings in milliseconds. The start time is stamped when the
 * object is constructed. setFinished derives the total time from that start, so the start must be
 * settled before setFinished runs. Status and the two error fields are also public fields, and
 * their setters write those same fields.
 */
package be.dradavia.iam.provisioning;

import be.dradavia.util.Action;
import be.dradavia.util.State;

import java.util.Date;

public class ProvisionResult {
	public ProvisionStatus status;
	private State localState;
	private State remoteState;
	private Action action;
	/**
	 * Defaults to construction time, so timeTotal covers everything from creating the result to
	 * setFinished.
	 */
	private Date started = new Date();
	private Date finished = null;
	/**
	 * Only written by setFinished or setTimeTotal; stays 0 while the result is unfinished.
	 */
	private long timeTotal;
	private long timeConnectorFind;
	private long timeConnectorOperation;
	public String errorCode;
	public String errorDetail;
	
	public ProvisionResult(){
		
	}
	
	public ProvisionResult(ProvisionStatus provisionStatus) {
		status = provisionStatus;
	}

	public State getLocalState() {
		return localState;
	}

	public void setLocalState(State localState) {
		this.localState = localState;
	}

	public State getRemoteState() {
		return remoteState;
	}

	public void setRemoteState(State remoteState) {
		this.remoteState = remoteState;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public ProvisionStatus getStatus() {
		return status;
	}

	public void setStatus(ProvisionStatus status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public Date getFinished() {
		return finished;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
		// Epoch millisecond difference, e.g. started 1000 and finished 1250 give 250; a null
		// finished throws NullPointerException here.
		this.timeTotal = this.finished.getTime() - this.started.getTime();
	}

	public Date getStarted() {
		return started;
	}

	public void setStarted(Date started) {
		// Does not recompute timeTotal; call setFinished afterwards for the total to reflect the
		// new start.
		this.started = started;
	}

	public long getTimeTotal() {
		return timeTotal;
	}

	public void setTimeTotal(long timeTotal) {
		this.timeTotal = timeTotal;
	}

	public long getTimeConnectorFind() {
		return timeConnectorFind;
	}

	public void setTimeConnectorFind(long timeConnectorFind) {
		this.timeConnectorFind = timeConnectorFind;
	}

	public long getTimeConnectorOperation() {
		return timeConnectorOperation;
	}

	public void setTimeConnectorOperation(long timeConnectorOperation) {
		this.timeConnectorOperation = timeConnectorOperation;
	}

	
	
	
}
