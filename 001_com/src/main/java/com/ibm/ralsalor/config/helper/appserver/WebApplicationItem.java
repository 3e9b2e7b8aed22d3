package com.ibm.ralsalor.config.helper.appserver;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A web application (WAR file) to install on an application server, with its context root, its
 * JNDI properties (defaults and the ones given by the user), library, data sources and security
 * roles.
 */
public class WebApplicationItem implements Item {

	/**
	 * Class loading order of the web application.
	 */
	public enum ClassLoaderMode {
		PARENT_FIRST,
		PARENT_LAST
	}

	private final File warFile;
	private final String warFileName;
	private final String contextRoot;
	private final String name;
	private final String description;
	private final String[] aliases;
	private final int startingWeight;
	private final JNDIPropertyItem[] jndiPropertiesDefaults;
	private final File jndiPropertiesDefaultsJythonFile;
	private final JNDIPropertyItem[] jndiProperties;
	private final File jndiPropertiesJythonFile;
	private final String jndiPrefixOverride;
	private final LibraryItem library;
	private final DataSourceItem[] dataSources;
	private final SecurityRoleItem securityRoleItem;
	private final ClassLoaderMode wasLibertyClassLoaderMode;

	public WebApplicationItem(File warFile, String warFileName, String contextRoot, String name,
			String description, String[] aliases, int startingWeight,
			JNDIPropertyItem[] jndiPropertiesDefaults, File jndiPropertiesDefaultsJythonFile,
			JNDIPropertyItem[] jndiProperties, File jndiPropertiesJythonFile,
			String jndiPrefixOverride, LibraryItem library, DataSourceItem[] dataSources,
			SecurityRoleItem securityRoleItem, ClassLoaderMode wasLibertyClassLoaderMode) {
		this.warFile = warFile;
		this.warFileName = warFileName;
		this.contextRoot = contextRoot;
		this.name = name;
		this.description = description;
		this.aliases = aliases;
		this.startingWeight = startingWeight;
		this.jndiPropertiesDefaults = jndiPropertiesDefaults;
		this.jndiPropertiesDefaultsJythonFile = jndiPropertiesDefaultsJythonFile;
		this.jndiProperties = jndiProperties;
		this.jndiPropertiesJythonFile = jndiPropertiesJythonFile;
		this.jndiPrefixOverride = jndiPrefixOverride;
		this.library = library;
		this.dataSources = dataSources;
		this.securityRoleItem = securityRoleItem;
		this.wasLibertyClassLoaderMode = wasLibertyClassLoaderMode;
	}

	/**
	 * @return The application id for a context root: the context root without its leading '/'.
	 */
	public static String makeIDFromContextRoot(String contextRoot) {
		return contextRoot.startsWith("/") ? contextRoot.substring(1) : contextRoot;
	}

	public File getWarFile() {
		return warFile;
	}

	public String getWarFileName() {
		return warFileName;
	}

	public String getContextRoot() {
		return contextRoot;
	}

	public String getDescription() {
		return description;
	}

	public JNDIPropertyItem[] getJNDIPropertiesDefaults() {
		return jndiPropertiesDefaults;
	}

	public File getJNDIPropertiesDefaultsJythonFile() {
		return jndiPropertiesDefaultsJythonFile;
	}

	public JNDIPropertyItem[] getJNDIProperties() {
		return jndiProperties;
	}

	public File getJNDIPropertiesJythonFile() {
		return jndiPropertiesJythonFile;
	}

	public String getJndiPrefixOverride() {
		return jndiPrefixOverride;
	}

	public LibraryItem getLibrary() {
		return library;
	}

	public DataSourceItem[] getDataSources() {
		return dataSources;
	}

	public SecurityRoleItem getSecurityRoleItem() {
		return securityRoleItem;
	}

	public ClassLoaderMode getWASLibertyClassLoaderMode() {
		return wasLibertyClassLoaderMode;
	}

	/**
	 * A minimal update rewrites the JNDI properties given by the user and leaves the rest of the
	 * configuration as installed.
	 */
	public boolean hasPropertyToOverrideInMinimalUpdate() {
		return jndiProperties != null && jndiProperties.length > 0;
	}

	public Iterator<JNDIPropertyItem> propertiesToOverrideInMinimalUpdateIterator() {
		return Arrays.asList(jndiProperties == null ? new JNDIPropertyItem[0] : jndiProperties).iterator();
	}

}
