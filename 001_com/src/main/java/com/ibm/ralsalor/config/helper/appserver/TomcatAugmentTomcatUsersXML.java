/*
 * Reads the users XML file named by args[0] through DecentXMLHelper, has
 * TomcatAugmentUsersAndRoles add or remove users and roles under the task name
 * "installapplicationcenter" and the "appcenter" id, then writes the document back over the same
 * file. Read and edit failures are rethrown unchanged, while any write failure is wrapped in
 * ConfigurationWriteException.
 */
package com.ibm.ralsalor.config.helper.appserver;

import de.pdark.decentxml.Document;

import java.io.File;

public class TomcatAugmentTomcatUsersXML {

	/**
	 * Both the add and the remove paths pass this same id together with the same task name.
	 */
	private static final String APPCENTER_INSTALL_ID = "appcenter";

	/**
	 * Adds the Application Center users and roles to the users XML file given as args[0].
	 */
	public static void mainInstallApplicationCenter(String[] args, UserItem userItem, SecurityRoleItem roles) throws Exception, ConfigurationWriteException {

		// Read the file.
		File filename = new File(args[0]);
		Document document = null;
		try {
			document = DecentXMLHelper.readXMLFile(filename);
			addElementsForAppCenter(document, userItem, roles);
		} catch (Exception e) {
			throw e;
		}
		// Reached only when reading and editing succeeded, because any failure above is rethrown,
		// so the file is not rewritten after a failed read or edit.
		try {
			DecentXMLHelper.writeXMLFile(document, filename);
		} catch (Exception e) {
			throw new ConfigurationWriteException(e);
		}
	}
	
	/**
	 * Only args[0] is used, and no user or role items are needed.
	 */
	public static void mainUninstallApplicationCenter(String[] args) throws Exception, ConfigurationWriteException {

		// Read the file.
		File filename = new File(args[0]);
		Document document = null;
		try {
			document = DecentXMLHelper.readXMLFile(filename);
			removeElementsForAppCenter(document);
		} catch (Exception e) {
			throw e;
		}
		try {
			DecentXMLHelper.writeXMLFile(document, filename);
		} catch (Exception e) {
			throw new ConfigurationWriteException(e);
		}
	}	

	private static void addElementsForAppCenter(Document doc, UserItem userItem, SecurityRoleItem roles) throws Exception {
		TomcatAugmentUsersAndRoles usersAndRolesConfig = new TomcatAugmentUsersAndRoles();  

		try {
			usersAndRolesConfig.addUsersAndRolesElements(doc, userItem, roles, "installapplicationcenter", APPCENTER_INSTALL_ID);
		} catch (Exception e) {
			throw e;
		}
	}
	
	private static void removeElementsForAppCenter(Document doc) throws Exception {
		TomcatAugmentUsersAndRoles usersAndRolesConfig = new TomcatAugmentUsersAndRoles();  

		try {
			usersAndRolesConfig.removeAppCenterUsersAndRolesElements(doc, "installapplicationcenter", APPCENTER_INSTALL_ID);
		} catch (Exception e) {
			throw e;
		}
	}	

}
