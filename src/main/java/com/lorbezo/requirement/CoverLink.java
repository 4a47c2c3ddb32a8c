package com.lorbezo.requirement;

/**
 * A link from an analysed section to the requirement it covers; unresolved while no requirement
 * of the referenced id is defined
 */
public class CoverLink {

	private String referencedId;
	private boolean unresolved;

	public String getReferencedId() {
		return referencedId;
	}

	public void setReferencedId(String referencedId) {
		this.referencedId = referencedId;
	}

	public boolean isUnresolved() {
		return unresolved;
	}

	public void setUnresolved(boolean unresolved) {
		this.unresolved = unresolved;
	}

	public String toString() {
		return "CoverLink[" + referencedId + (unresolved ? ", unresolved]" : "]");
	}
}
