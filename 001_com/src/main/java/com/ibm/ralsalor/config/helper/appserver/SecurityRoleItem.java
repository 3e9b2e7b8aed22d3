package com.ibm.ralsalor.config.helper.appserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The security roles of a web application, the users mapped to each role, and the roles that all
 * authenticated users have.
 */
public class SecurityRoleItem implements Item {

	private final LinkedHashMap<String, List<String>> usersOfRole = new LinkedHashMap<String, List<String>>();
	private final Set<String> allAuthenticatedRoles = new HashSet<String>();

	public SecurityRoleItem(String[] roles) {
		for (String role : roles) {
			usersOfRole.put(role, new ArrayList<String>());
		}
	}

	/**
	 * Maps the user to the role, adding the role when it is not known yet.
	 */
	public void addUserToRole(String user, String role) {
		List<String> users = usersOfRole.get(role);
		if (users == null) {
			users = new ArrayList<String>();
			usersOfRole.put(role, users);
		}
		if (!users.contains(user)) {
			users.add(user);
		}
	}

	public void allowAllAuthenticatedUsers(String role) {
		if (!usersOfRole.containsKey(role)) {
			usersOfRole.put(role, new ArrayList<String>());
		}
		allAuthenticatedRoles.add(role);
	}

	public boolean isAllAuthenticatedUsers(String role) {
		return allAuthenticatedRoles.contains(role);
	}

	public String[] getRoles() {
		return usersOfRole.keySet().toArray(new String[0]);
	}

	public String[] getUsersForRole(String role) {
		List<String> users = usersOfRole.get(role);
		return users == null ? new String[0] : users.toArray(new String[0]);
	}

	/**
	 * @return The roles of the user, separated by commas, as in the roles attribute of a Tomcat
	 *         user.
	 */
	public String getRoles(String user) {
		StringBuilder result = new StringBuilder();
		for (String role : usersOfRole.keySet()) {
			if (usersOfRole.get(role).contains(user)) {
				if (result.length() > 0) {
					result.append(',');
				}
				result.append(role);
			}
		}
		return result.toString();
	}

}
