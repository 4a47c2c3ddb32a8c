package com.lorbezo.requirement;

/**
 * Opens the artifact element that a path of ids names
 */
public interface INavigator {

	void navigate(String[] ids, String referencedId, String hint);
}
