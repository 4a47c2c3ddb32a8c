package com.lorbezo.requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * A requirement: its id and the texts that state it
 */
public class Requirement extends HierarchicalElement {

	private final List<Text> texts = new ArrayList<Text>();

	public List<Text> getTexts() {
		return texts;
	}
}
