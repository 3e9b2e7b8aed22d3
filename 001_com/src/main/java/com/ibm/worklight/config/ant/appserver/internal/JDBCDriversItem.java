/*
 * Collects the JDBC driver files needed by a set of web applications' data sources. It maps each
 * destination file to its single source for copying, and lists every location a driver name may
 * occupy for deletion. The constructor does all the work; the getters return the internal
 * collections themselves, in first-seen order.
 */
package com.ibm.worklight.config.ant.appserver.internal;

import com.ibm.ralsalor.config.helper.appserver.DataSourceItem;
import com.ibm.ralsalor.config.helper.appserver.Item;
import com.ibm.ralsalor.config.helper.appserver.WebApplicationItem;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;

public class JDBCDriversItem implements Item
{
	/**
	 * Keyed on destination, so two different sources for one destination raise a conflict, while
	 * the same source seen twice is kept once.
	 */
	private final LinkedHashMap<File,File> driverFilesToInstall = new LinkedHashMap<File,File>();
	/**
	 * Holds the driver name under every driver dir of the data source, not only the first one used
	 * for copying.
	 */
	private final LinkedHashSet<File> driverFilesToUninstall = new LinkedHashSet<File>();
	
	public JDBCDriversItem(WebApplicationItem[] webapps) {
		// When both the admin and config DBMS kinds are present, config data sources are skipped
		// and their drivers come from the admin ones.
		boolean adminAndConfigWebApps = hasAdminAndConfigWebApps(webapps);
		for (WebApplicationItem webapp : webapps) {
			for (DataSourceItem ds : webapp.getDataSources()) {
				// Exclude JDBC driver files for MobileFirstConfig DB type when both MobileFirstAdmin and MobileFirstConfig data sources exist:
				// the MobileFirstAdmin DB type drivers are installed for both these databases.
				if (adminAndConfigWebApps && "MobileFirstConfig".equals(ds.getDBMSKind()))
					continue;
				for (File file : ds.getDriverPath()) {
					// Copies go only to the first driver dir, so getDriverDir must return at least
					// one entry.
					File driverDir = ds.getDriverDir()[0]; // this is the primary copy target of driver files
					File destinationFile = new File(driverDir, file.getName());
					File otherFile = driverFilesToInstall.get(destinationFile);
					if (otherFile != null) {
						// Example: /x/a.jar and /y/a.jar both mapping to dir/a.jar throw a
						// BuildException; /x/a.jar listed twice is accepted.
						if (!file.equals(otherFile))
							throw new BuildException("Conflict among JDBC drivers: cannot copy both "+otherFile+" and "+file+" to the same destination "+destinationFile);
					}
					else {
						driverFilesToInstall.put(destinationFile, file);
					}
					for (File driverDir1 : ds.getDriverDir()) {
						File destinationFile1 = new File(driverDir1, file.getName());
						driverFilesToUninstall.add(destinationFile1);
					}
				}
			}
		}
	}
	
	/**
	 * Entries are destination-to-source pairs in first-seen order.
	 */
	public Collection<Map.Entry<File,File>> getFilesToCopy() {
		return driverFilesToInstall.entrySet();
	}
	
	public Collection<File> getFilesToDelete() {
		return driverFilesToUninstall;
	}
	
	/**
	 * Gathers all DBMS kinds across every web app, so the two kinds may come from different apps.
	 */
	private boolean hasAdminAndConfigWebApps(WebApplicationItem[] webapps) {
		Set<String> dbmsKinds = new HashSet<String>();
		for (WebApplicationItem webapp : webapps) {
			for (DataSourceItem ds : webapp.getDataSources()) {
				dbmsKinds.add(ds.getDBMSKind());
			}
		}
		return dbmsKinds.contains("MobileFirstAdmin") && dbmsKinds.contains("MobileFirstConfig");
	}
}
