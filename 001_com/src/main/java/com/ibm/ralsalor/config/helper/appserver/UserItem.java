/*
 * Holds user names with their passwords in insertion order until disabled. Disabling warns on
 * standard error about each stored user and empties the map. After that, each addUser call only
 * prints a warning.
 */
package com.ibm.ralsalor.config.helper.appserver;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Set;

public class UserItem implements Item {
	
	private LinkedHashMap<String,String> users = new LinkedHashMap<String,String>();
	private boolean enabled = true;
	
	public static class UserItemException extends Exception {
		/** SerialVersionUID */
		private static final long serialVersionUID = 1L;

		public UserItemException(String message) {
			super(message);
		}
	}
	
	@Override
	public void disable() {
		enabled = false;
		// The users are printed before the clear so that each dropped name is reported.
		for(String user : getUsers()) {
			System.err.println("WARNING: " + MessageFormat.format("You cannot add the ''{0}'' user for this application server configuration. The feature is disabled.", user));
		}
		users.clear();
	}
	
	public void addUser(String name, String password) throws UserItemException {
		if (!enabled) {
			System.err.println("WARNING: " + MessageFormat.format("You cannot add the ''{0}'' user for this application server configuration. The feature is disabled.", name));
			return;
		}

		// Adding a name again with the same password keeps the single entry, and a different
		// password throws. For example, ("a","x") then ("a","x") gives one entry, while ("a","x")
		// then ("a","y") throws.
		String previousPassword = users.get(name);
		if(previousPassword != null && !previousPassword.equals(password)) {
			throw new UserItemException(MessageFormat.format("User {0} is declared several times with different passwords.", name));
		}

		// The check stops a later call from overwriting a stored entry, including one stored with
		// a null password.
		if(!users.containsKey(name)) {
			users.put(name, password);
		}
	}
	
	/**
	 * Returns the map's live key view, so disable() clearing the map also empties any view handed
	 * out earlier.
	 */
	public Set<String> getUsers() {
		return users.keySet();
	}
	
	public String getPassword(String user) {
		return users.get(user);
	}

}
