package com.lorbezo.requirement;

/**
 * One text of a requirement
 */
public class Text {

	private final String value;

	public Text(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
