/*
 * Loads the bundle once at class load, then fills the keyed pattern with MessageFormat. An unknown
 * key does not throw; it yields the key followed by the arguments, as in "KEY [a, b]".
 */
package com.lorsaza.management.common.userlog;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the user-log messages, from UserLogMessages.properties beside this class, with
 * {0}, {1}... filled from the arguments.
 */
public final class UserLogMessages {

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(UserLogMessages.class.getName());

	private UserLogMessages() {
	}

	public static String get(String key, String[] args) {
		try {
			return MessageFormat.format(MESSAGES.getString(key), (Object[]) args);
		} catch (MissingResourceException e) {
			return key + " " + java.util.Arrays.toString(args);
		}
	}
}
