/*
 * Holds an element's id, type, short description and icon as plain strings, plus two lists that
 * are created once and never replaced. Trees are built by adding to the lists that getChildren and
 * getCoverLinks return, so child and link order is insertion order. Icon has no getter and is read
 * only by toString.
 */
package com.lorbezo.requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a traceability tree: it holds child elements and the cover links to the
 * requirements it covers
 */
public class HierarchicalElement {

	private String id;
	private String icon;
	private String shortDescription;
	private String type;
	/**
	 * Final and returned as is by getChildren, so every caller shares this one list and any change
	 * to it changes the tree.
	 */
	private final List<HierarchicalElement> children = new ArrayList<HierarchicalElement>();
	private final List<CoverLink> coverLinks = new ArrayList<CoverLink>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<HierarchicalElement> getChildren() {
		return children;
	}

	public List<CoverLink> getCoverLinks() {
		return coverLinks;
	}

	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", type=" + type + ", icon=" + icon + "]";
	}
}
