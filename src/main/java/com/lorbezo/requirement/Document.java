package com.lorbezo.requirement;

/**
 * An analysed artifact that stands for a whole file or folder
 */
public class Document extends HierarchicalElement {

	private String filename;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String toString() {
		return super.toString() + "[filename=" + filename + "]";
	}
}
