/*
 * Mutable holder pairing a list of DeltaEntry items with an identifier string; the list starts
 * empty, so getEntries returns a list until setEntries replaces it.
 */
package be.dradavia.iam.provisioning.connectors.util;

import java.util.ArrayList;
import java.util.List;

public class DeltaResult {

	private List<DeltaEntry> entries = new ArrayList<>();
	private String deltaIdentifier;

	public List<DeltaEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<DeltaEntry> entries) {
		this.entries = entries;
	}

	public String getDeltaIdentifier() {
		return deltaIdentifier;
	}

	public void setDeltaIdentifier(String deltaIdentifier) {
		this.deltaIdentifier = deltaIdentifier;
	}

	@Override
	public String toString() {
		return "DeltaResult [entries=" + entries + ", deltaIdentifier=" + deltaIdentifier + "]";
	}

}
