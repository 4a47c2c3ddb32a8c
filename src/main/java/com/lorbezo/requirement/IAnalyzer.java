package com.lorbezo.requirement;

import org.eclipse.core.resources.IResource;

/**
 * Analyses the resources of one kind of artifact into traceability trees
 */
public interface IAnalyzer {

	/**
	 * Returns the tree of the resource, or null when this analyzer does not handle it
	 */
	HierarchicalElement extractHierarchicalElement(IResource resource);

	String getDefaultArguments();
}
