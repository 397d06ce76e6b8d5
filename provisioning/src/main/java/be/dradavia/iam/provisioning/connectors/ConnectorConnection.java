/*
 * Wraps one Connector with lease bookkeeping: open marks it taken, stamps timeLeased and
 * increments timesLeased, and close frees it and stamps timeFreed. ConnectorPool hands out only
 * connections whose isLeased is false, and it opens them before returning them.
 */
package be.dradavia.iam.provisioning.connectors;

public class ConnectorConnection {

	private Connector connector = null;
	private boolean leased = false;
	private long timeLeased;
	private long timeFreed;
	private int timesLeased = 0;
	
	public ConnectorConnection(Connector connector){
		this.connector = connector;
	}

	public synchronized void open(){
		this.leased = true;
		this.timeLeased = System.currentTimeMillis();
		timesLeased++;
	}
	
	/**
	 * Callers must call close after use; otherwise getFreeConnection skips this connection for as
	 * long as its pool lives.
	 */
	public synchronized void close(){
		this.leased = false;
		this.timeFreed = System.currentTimeMillis();
	}
	
	public Connector getConnector() {
		return connector;
	}

	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public boolean isLeased() {
		return leased;
	}

	public void setLeased(boolean leased) {
		this.leased = leased;
	}

	public long getTimeLeased() {
		return timeLeased;
	}

	public void setTimeLeased(long timeLeased) {
		this.timeLeased = timeLeased;
	}

	public long getTimeFreed() {
		return timeFreed;
	}

	public void setTimeFreed(long timeFreed) {
		this.timeFreed = timeFreed;
	}

	public int getTimesLeased() {
		return timesLeased;
	}

	public void setTimesLeased(int timesLeased) {
		this.timesLeased = timesLeased;
	}
	
}
