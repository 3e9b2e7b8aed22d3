package com.ibm.worklight.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.worklight.config.ant.internal.LoggedTask;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Application server standard fields
 */
public abstract class AppServerTaskInterface extends LoggedTask {

	/**
	 * Abstract method to return the name of the task to call.
	 * @return The name of the task
	 */
	protected abstract String getConfigureTaskName();
	
	/**
	 * Abstract method to performs syntax checking on parameters
	 * @param operation The operation to perform
	 * @param elt The MobileFirst element label to which the name of the MobileFirst product/add-on must be appended.
	 * @throws BuildException If any parameter is incorrect
	 */
	protected abstract void syntaxCheckParameters(Operation operation, String elt) throws BuildException;

	/**
	 * Abstract method to perform syntax checking on WAR file names *for WebSphere application server*
	 * @param elt The MobileFirst element label to which the name of the MobileFirst product/add-on must be appended.
	 * @param was The WebSphere elt label to which the name of the MobileFirst product/add-on must be appended.
	 * @param appServerKind The kind of application server being installed to.
	 * @throws BuildException If any parameter is incorrect
	 */
	protected abstract void syntaxCheckWARFileNamesForWebSphere(String elt, String was, String appServerKind);

	/**
	 * Abstract method to perform syntax checking on JAR file names *for Liberty*
	 * @param elt The MobileFirst element label to which the name of the MobileFirst product/add-on must be appended.
	 * @param liberty The Liberty elt label to which the name of the MobileFirst product/add-on must be appended.
	 * @param appServerKind The kind of application server being installed to.
	 * @throws BuildException If any parameter is incorrect
	 */
	protected abstract void syntaxCheckJARFileNamesForLiberty(String elt, String liberty, String appServerKind);

	/**
	 * Abstract method to perform syntax checking on database kind.
	 * @param database The database to check
	 * @param elt The MobileFirst element label to which the name of the MobileFirst product/add-on must be appended.
	 * @throws BuildException If any parameter is incorrect
	 */
	protected abstract void syntaxCheckDataSourceKind(DataSourceParameters database, String elt);
	
	/**
	 * Abstract method to perform syntax checking on database password.
	 * @param databaseUserPassword The password to check
	 * @param database The database parameters
	 * @param dbName The database element label
	 * @param db The database element name
	 * @param mobilefirstadmin The MobileFirst element label
	 * @throws BuildException If any parameter is incorrect
	 */
	protected abstract void syntaxCheckDatabasePassword(char[] databaseUserPassword, DataSourceParameters database, String dbName, String db, String mobilefirstadmin) throws BuildException; 	

	/**
	 * Abstract method to retrieve the required database kinds.
	 * @return A list of database kinds, which must each appear no more than once.
	 */
	protected abstract String[] getRequiredDataSourceKinds();

	/**
	 * Abstract method to validate the parameters.
	 * @param operation The operation to perform
	 * @param elt The MobileFirst element name to which the name of the MobileFirst product/add-on must be appended.
	 * @throws BuildException If any parameter is incorrect
	 */
	protected abstract void validateParameters(Operation operation, String elt) throws BuildException;
		
	/**
	 * Abstract method to return the tables used to test the database of the given kind.
	 * @param dsKind The kind of datasource
	 * @return The test tables
	 */
	protected abstract String[] getTestTables(String dsKind) throws AssertionError;
		
	
	/**
	 * Abstract method to return the JNDI name for the given database.
	 * @param dbName The database kind
	 * @return the JNDI name
	 */
	protected abstract String getJNDIName(String dbName);
	/**
	 * Abstract method to actually perform the task
	 * @param operation The operation to perform
	 * @param operationLabel The label of the performed operation
	 * @param tmpdir a temporary folder for output products
	 * @throws IOException if any IO error occurs
	 */
	protected abstract void buildAndProcessItems(Operation operation, String operationLabel, File tmpdir) throws IOException;
	
	/** 
	 * Abstract method to return the name of the group of applications.
	 * @return The name of the group of applications for the specified task
	 */
	protected abstract String getApplicationsGroup();

	/** 
	 * Abstract method to return the description for the main WAR file.
	 * @return A description for the main MobileFirst WAR file
	 */
	protected abstract String getMainWARFileDescription();

	/**
	 * Abstract method to indicate whether Cloudant can substitute a relational database for the specified dsKind.
	 * @param dsKind the <code>String</code> noting the kind of datasource
	 * @return true if Cloudant can be used instead of a relational database, otherwise returns false
	 */
	protected abstract boolean supportsCloudantAsRelationalSubstitute(String dsKind);
	
	/**
	 * Abstract method to indicate whether the specified dsKind is to request a Cloudant database name.
	 * @param dsKind the <code>String</code> noting the kind of datasource
	 * @return true if the specified dsKind is to request a Cloudant database name, otherwise returns false
	 */
	protected abstract boolean requestCloudantDBName(String dsKind);
	
	/**
	 * Abstract method to indicates whether or not this task supports Liberty collectives.
	 * @return true if this task supports Liberty collectives, otherwise returns false
	 */
	protected abstract boolean hasLibertyCollectiveSupport();
	
	/**
	 * Abstract method to perform syntax checking on Liberty collective targets.
	 * @param wasLabel The WAS element label to which the name of the MobileFirst product/add-on must be appended.
	 * @param wasElt The WebSphere elt label to which the name of the MobileFirst product/add-on must be appended.
	 * @param appServerKind The kind of application server being installed to.
	 * @param targets The Liberty collective targets to check
	 * @throws BuildException If any parameter is incorrect
	 */
	protected abstract void syntaxCheckLibertyCollectiveTargets(String wasLabel, String wasElt, String appServerKind, List<WASDeploymentTarget> targets) throws BuildException;
	
}
