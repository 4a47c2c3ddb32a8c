package com.lorbezo.requirement.java.analyzer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * Hyperlink on a requirement id of a @covers tag; opening it runs the action
 */
public class CoverLinkHyperlink implements IHyperlink {

	private final IRegion region;
	private final IAction action;

	public CoverLinkHyperlink(IRegion region, IAction action) {
		this.region = region;
		this.action = action;
	}

	public IRegion getHyperlinkRegion() {
		return region;
	}

	public String getTypeLabel() {
		return null;
	}

	public String getHyperlinkText() {
		return "Open requirement " + action.getText();
	}

	public void open() {
		action.run();
	}
}
