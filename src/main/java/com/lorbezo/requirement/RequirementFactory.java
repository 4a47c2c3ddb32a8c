/*
 * Hands out new, empty tree elements through the shared eINSTANCE; it keeps no state, so each call
 * returns a fresh object.
 */
package com.lorbezo.requirement;

/**
 * Creates the elements of traceability trees
 */
public class RequirementFactory {

	public static final RequirementFactory eINSTANCE = new RequirementFactory();

	public Section createSection() {
		return new Section();
	}

	public Document createDocument() {
		return new Document();
	}

	public CoverLink createCoverLink() {
		return new CoverLink();
	}
}
