package com.ibm.mfp.admin.ant;

import com.ibm.mfp.admin.ant.types.AdapterElement;
import com.ibm.mfp.admin.ant.types.AppElement;
import com.ibm.mfp.admin.ant.types.AppVersionElement;
import com.ibm.mfp.admin.ant.types.DeleteAdapterElement;
import com.ibm.mfp.admin.ant.types.DeleteAppElement;
import com.ibm.mfp.admin.ant.types.DeleteAppVersionElement;
import com.ibm.mfp.admin.ant.types.DeleteKeystoreElement;
import com.ibm.mfp.admin.ant.types.DeleteRuntimeElement;
import com.ibm.mfp.admin.ant.types.DeployAdapterElement;
import com.ibm.mfp.admin.ant.types.DeployAppElement;
import com.ibm.mfp.admin.ant.types.DeployKeystoreElement;
import com.ibm.mfp.admin.ant.types.DeviceElement;
import com.ibm.mfp.admin.ant.types.ListAdaptersElement;
import com.ibm.mfp.admin.ant.types.ListAppsElement;
import com.ibm.mfp.admin.ant.types.ListDevicesElement;
import com.ibm.mfp.admin.ant.types.ListFarmMembersElement;
import com.ibm.mfp.admin.ant.types.ListRuntimesElement;
import com.ibm.mfp.admin.ant.types.MFPAdmChild;
import com.ibm.mfp.admin.ant.types.RemoveDeviceElement;
import com.ibm.mfp.admin.ant.types.RemoveFarmMemberElement;
import com.ibm.mfp.admin.ant.types.SetConfidentialClientsElement;
import com.ibm.mfp.admin.ant.types.SetConfidentialClientsRuleElement;
import com.ibm.mfp.admin.ant.types.SetUserConfigElement;
import com.ibm.mfp.admin.ant.types.ShowAdapterElement;
import com.ibm.mfp.admin.ant.types.ShowAppElement;
import com.ibm.mfp.admin.ant.types.ShowAppVersionElement;
import com.ibm.mfp.admin.ant.types.ShowConfidentialClientsElement;
import com.ibm.mfp.admin.ant.types.ShowDiagnosticsElement;
import com.ibm.mfp.admin.ant.types.ShowGlobalConfigElement;
import com.ibm.mfp.admin.ant.types.ShowInfoElement;
import com.ibm.mfp.admin.ant.types.ShowKeystoreElement;
import com.ibm.mfp.admin.ant.types.ShowRuntimeElement;
import com.ibm.mfp.admin.ant.types.ShowUserConfigElement;
import com.ibm.mfp.admin.ant.types.ShowVersionsElement;
import com.ibm.mfp.admin.ant.types.UnlockElement;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTClient;
import com.ibm.mfp.admin.textui.MFPAdm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task <mfpadm>: its connection attributes are checked and resolved once, then each nested
 * element runs its command against the server over a single shared connection.
 */
public class MFPAdmTask extends Task {

	private String url;
	private String secure;
	private String user;
	private String password;
	private String passwordFile;
	private String timeout;
	private String connectTimeout;
	private String socketTimeout;
	private String connectionRequestTimeout;
	private String lockTimeout;
	private String developerMode;
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the secure
	 */
	public String getSecure() {
		return secure;
	}

	/**
	 * @param secure the secure to set
	 */
	public void setSecure(String secure) {
		this.secure = secure;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * @return the passwordFile
	 */
	public String getPasswordFile() {
		return passwordFile;
	}

	/**
	 * @param passwordFile the passwordFile to set
	 */
	public void setPasswordFile(String passwordFile) {
		this.passwordFile = passwordFile;
	}
	
	/**
	 * @return the timeout
	 */
	public String getTimeout() {
		return timeout;
	}

	/**
	 *  @param timeout The timeout to set
	 */
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * @return the connectTimeout
	 */
	public String getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @param connectTimeout the connectTimeout to set
	 */
	public void setConnectTimeout(String connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * @return the socketTimeout
	 */
	public String getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * @param socketTimeout the socketTimeout to set
	 */
	public void setSocketTimeout(String socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * @return the connectionRequestTimeout
	 */
	public String getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}

	/**
	 * @param connectionRequestTimeout the connectionRequestTimeout to set
	 */
	public void setConnectionRequestTimeout(String connectionRequestTimeout) {
		this.connectionRequestTimeout = connectionRequestTimeout;
	}

	/**
	 * @return the lockTimeout
	 */
	public String getLockTimeout() {
		return lockTimeout;
	}

	/**
	 * @param lockTimeout the lockTimeout to set
	 */
	public void setLockTimeout(String lockTimeout) {
		this.lockTimeout = lockTimeout;
	}

	/**
	 * @return the developerMode
	 */
	public String getDeveloperMode() {
		return this.developerMode;
	}

	/**
	 * @param developerMode The developerMode to set
	 */
	public void setDeveloperMode(String developerMode) {
		this.developerMode = developerMode;
	}

	private List<MFPAdmChild> children = new ArrayList<MFPAdmChild>();
	/**
	 * Set by validate() from either the password file or the password attribute; stays null until
	 * then.
	 */
	private String actualPassword; // password when executing the task
	
	public List<MFPAdmChild> getChildren() {
		// Read-only view; elements enter only through the add overloads.
		return Collections.unmodifiableList(children);
	}
	
	/**
	 * Ant picks the add overload by the nested element's type, so each accepted element type needs
	 * its own overload here.
	 */
	public void add(ShowInfoElement element) {
		children.add(element);
	}
	
	public void add(ShowGlobalConfigElement element) {
		children.add(element);
	}
	
	public void add(ShowDiagnosticsElement element) {
		children.add(element);
	}
	
	public void add(ShowVersionsElement element) {
		children.add(element);
	}

	public void add(UnlockElement element) {
		children.add(element);
	}

	public void add(ListRuntimesElement element) {
		children.add(element);
	}
	
	public void add(ShowRuntimeElement element) {
		children.add(element);
	}
	
	public void add(DeleteRuntimeElement element) {
		children.add(element);
	}
	
	public void add(ShowUserConfigElement element) {
		children.add(element);
	}
	
	public void add(SetUserConfigElement element) {
		children.add(element);
	}
	
	public void add(ShowConfidentialClientsElement element) {
		children.add(element);
	}

	public void add(SetConfidentialClientsElement element) {
		children.add(element);
	}
	
	public void add(SetConfidentialClientsRuleElement element) {
		children.add(element);
	}
	
	public void add(ListFarmMembersElement element) {
		children.add(element);
	}
	
	public void add(RemoveFarmMemberElement element) {
		children.add(element);
	}
	
	public void add(ListAdaptersElement element) {
		children.add(element);
	}
	
	public void add(DeployAdapterElement element) {
		children.add(element);
	}
	
	public void add(ShowAdapterElement element) {
		children.add(element);
	}
	
	public void add(DeleteAdapterElement element) {
		children.add(element);
	}
	
	public void add(AdapterElement element) {
		children.add(element);
	}
	
	public void add(ListAppsElement element) {
		children.add(element);
	}
	
	public void add(DeployAppElement element) {
		children.add(element);
	}
	
	public void add(ShowAppElement element) {
		children.add(element);
	}
	
	public void add(DeleteAppElement element) {
		children.add(element);
	}
	
	public void add(ShowAppVersionElement element) {
		children.add(element);
	}
	
	public void add(DeleteAppVersionElement element) {
		children.add(element);
	}
	
	public void add(AppElement element) {
		children.add(element);
	}
	
	public void add(AppVersionElement element) {
		children.add(element);
	}

	public void add(ListDevicesElement element) {
		children.add(element);
	}

	public void add(RemoveDeviceElement element) {
		children.add(element);
	}

	public void add(DeviceElement element) {
		children.add(element);
	}

	public void add(DeployKeystoreElement element) {
		children.add(element);
	}

	public void add(ShowKeystoreElement element) {
		children.add(element);
	}

	public void add(DeleteKeystoreElement element) {
		children.add(element);
	}

	@Override
	public void execute() throws BuildException {
		// The three phases run over every child in turn, so a syntax or validation error in any
		// child, even the last one, stops the build before any command reaches the server.
		syntaxCheck();
		validate();
		executeCommands();
	}
	
	private boolean usesServer() {
		// True as soon as any nested element exists; with none, the attributes are never checked
		// and the task does nothing.
		return (getChildren().size() > 0);
	}
	
	/**
	 * Check for syntax errors.
	 * Throws BuildException if error occurs.
	 * Checks the attributes of this element, then lets each child check itself.
	 * Returns if no error occurs.
	 */
	private void syntaxCheck() throws BuildException {
		// the parameters are needed only if there is at least one child
		// (if there are zero children, the task does nothing)
		if (usesServer()) {
			if (getUrl() == null) {
				throw new BuildException(MessageFormat.format("Element {0} lacks an attribute ''{1}''.",  //$NON-NLS-1$
						"<mfpadm>", //$NON-NLS-1$
						"url")); //$NON-NLS-1$
			}
			if ((!getUrl().startsWith("http://")) //$NON-NLS-1$
					&& (!getUrl().startsWith("https://"))) { //$NON-NLS-1$
				throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' should start with {2} or {3}: {4}",  //$NON-NLS-1$
						"<mfpadm>", //$NON-NLS-1$
						"url", //$NON-NLS-1$
						"http://", //$NON-NLS-1$
						"https://", //$NON-NLS-1$
						getUrl()));
			}
			// Only the exact lowercase strings are accepted; "TRUE" is rejected here even though
			// Boolean.parseBoolean would read it as true.
			if ((getSecure() != null)
					&& (!getSecure().equals("false")) //$NON-NLS-1$
					&& (!getSecure().equals("true"))) { //$NON-NLS-1$
				throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' should be one of {2}, {3}: {4}",  //$NON-NLS-1$
						"<mfpadm>", //$NON-NLS-1$
						"secure", //$NON-NLS-1$
						"false", //$NON-NLS-1$
						"true", //$NON-NLS-1$
						getSecure()));
			}
			// An absent secure attribute counts as secure mode, so user and a password source are
			// required unless secure="false" is given.
			if (getDefaultedSecure()) {
				// in secure mode, require user and password
				if (getUser() == null) {
					throw new BuildException(MessageFormat.format("Element {0} specifies secure mode but lacks an attribute ''{1}''.",  //$NON-NLS-1$
							"<mfpadm>", //$NON-NLS-1$
							"user")); //$NON-NLS-1$
				}
				if ((getPassword() == null) && (getPasswordFile() == null)) {
					throw new BuildException(MessageFormat.format("Element {0} specifies secure mode but lacks an attribute ''{1}'' or ''{2}''.",  //$NON-NLS-1$
							"<mfpadm>", //$NON-NLS-1$
							"password", //$NON-NLS-1$
							"passwordfile")); //$NON-NLS-1$
				}
			}
			// Password and password file are mutually exclusive even when secure is false.
			if ((getPassword() != null) && (getPasswordFile() != null)) {
				throw new BuildException(MessageFormat.format("Element {0} cannot have both attributes ''{1}'' and ''{2}''.",  //$NON-NLS-1$
						"<mfpadm>", //$NON-NLS-1$
						"password", //$NON-NLS-1$
						"passwordfile")); //$NON-NLS-1$
			}
			
			if ((getDeveloperMode() != null)
					&& (!getDeveloperMode().equals("false")) //$NON-NLS-1$
					&& (!getDeveloperMode().equals("true"))) { //$NON-NLS-1$
				throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' should be one of {2}, {3}: {4}",  //$NON-NLS-1$
						"<mfpadm>", //$NON-NLS-1$
						"developerMode", //$NON-NLS-1$
						"false", //$NON-NLS-1$
						"true", //$NON-NLS-1$
						getDeveloperMode()));
			}
		}
		for (MFPAdmChild element : getChildren()) {
			element.syntaxCheck(this);
		}
	}
	
	/**
	 * Deal with the default value of getSecure()
	 * @return true if users must log in
	 */
	private boolean getDefaultedSecure() {
		// Absent means true; after syntaxCheck() the string can only be "true" or "false".
		return ((getSecure() != null) ? Boolean.parseBoolean(getSecure()) : true); 
	}

	/**
	 * Absent means false; after syntaxCheck() the string can only be "true" or "false".
	 */
	public boolean getDefaultedDeveloperMode() {
		return ((getDeveloperMode() != null) ? Boolean.parseBoolean(getDeveloperMode()) : false);
	}

	/**
	 * Check for semantic errors, such as a missing user or password or an
	 * unreadable password file, then lets each child validate itself.
	 * Throws BuildException if error occurs.
	 * Returns if no error occurs.
	 */
	private void validate() throws BuildException {
		// A user is required whenever there is a child, even with secure="false", which
		// syntaxCheck() does not enforce.
		if (usesServer() && (getUser() == null)) {
			throw new BuildException(MessageFormat.format("A user name is required, but the element {0} lacks an attribute ''{1}''.",  //$NON-NLS-1$
					"<mfpadm>", //$NON-NLS-1$
					"user")); //$NON-NLS-1$
		}

		// now find out what the password is and store it
		if (getPasswordFile() != null) {
			String file = getPasswordFile();
			if (!new File(file).exists()) {
				throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' is invalid: file {2} does not exist.",  //$NON-NLS-1$
						"<mfpadm>", //$NON-NLS-1$
						"passwordfile", //$NON-NLS-1$
						file));
			}
			Properties fileContents = new Properties();
			try {
				// The file is decoded with the platform default charset, not the ISO-8859-1 that
				// Properties.load(InputStream) would assume, so non-ASCII passwords depend on the
				// machine's encoding.
				Reader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), Charset.defaultCharset());
				try {
					fileContents.load(reader);
				} finally {
					try {
						reader.close();
					} catch (IOException ignore) {}
				}
			} catch (IOException e) {
				throw new BuildException(MessageFormat.format("Cannot read {0}: {1}",  //$NON-NLS-1$
						file,
						e.toString()), e);
			}
			// A line "password=" yields an empty string, not null, and so passes this check.
			actualPassword = fileContents.getProperty("password"); //$NON-NLS-1$
			if (actualPassword == null) {
				throw new BuildException(MessageFormat.format("File {0} does not contain an assignment for property ''{1}''.",  //$NON-NLS-1$
						file,
						"password")); //$NON-NLS-1$
			}
			// the password from the file may be encoded, so we must open it if necessary
			actualPassword = MFPAdm.openSesame(actualPassword, file);
		} else if (getPassword() != null) {
			actualPassword = getPassword();
			// the password from the attribute may be encoded, so we must open it if necessary
			actualPassword = MFPAdm.openSesame(actualPassword, getLocation().getFileName());
		} else if (usesServer()) {
			// if we get here, secure must be false
			throw new BuildException(MessageFormat.format("A password is required, but the element {0} lacks an attribute ''{1}'' or ''{2}''.",  //$NON-NLS-1$
					"<mfpadm>", //$NON-NLS-1$
					"password", //$NON-NLS-1$
					"passwordfile")); //$NON-NLS-1$
		}
		for (MFPAdmChild element : getChildren()) {
			element.validate(this);
		}
	}

	/**
	 * Return the password that the task must use for connecting to the Admin Service.
	 * Valid only after validate() has run successfully.
	 * @return the password, or null if none was determined
	 */
	private String getActualPassword() {
		return actualPassword;
	}
	
	/**
	 * A null or empty attribute gives -1. Otherwise any text Double.parseDouble accepts is
	 * returned, e.g. "30" gives 30.0 and "2.5" gives 2.5; negatives, "NaN" and "Infinity" also
	 * pass, while a blank " " throws and becomes a BuildException.
	 */
	private strictfp double getTimeoutValue() {
		String timeout = getTimeout();
		if ((timeout == null) || (timeout.equals(""))) { //$NON-NLS-1$
			return -1;
		}
		try {
			return Double.parseDouble(timeout);
		} catch (Exception e) {
			throw new BuildException(MessageFormat.format(
					"Element {0}, attribute ''{1}'' is invalid: {2}",  //$NON-NLS-1$
					"<mfpadm>",  //$NON-NLS-1$
					"timeout", //$NON-NLS-1$
					timeout));
		}
	}
	
	private strictfp double getConnectTimeoutValue() {
		String timeout = getConnectTimeout();
		if ((timeout == null) || (timeout.equals(""))) { //$NON-NLS-1$
			return -1;
		}
		try {
			return Double.parseDouble(timeout);
		} catch (Exception e) {
			throw new BuildException(MessageFormat.format(
					"Element {0}, attribute ''{1}'' is invalid: {2}",  //$NON-NLS-1$
					"<mfpadm>",  //$NON-NLS-1$
					"connectTimeout", //$NON-NLS-1$
					timeout));
		}
	}
	
	private strictfp double getSocketTimeoutValue() {
		String timeout = getSocketTimeout();
		if ((timeout == null) || (timeout.equals(""))) { //$NON-NLS-1$
			return -1;
		}
		try {
			return Double.parseDouble(timeout);
		} catch (Exception e) {
			throw new BuildException(MessageFormat.format(
					"Element {0}, attribute ''{1}'' is invalid: {2}",  //$NON-NLS-1$
					"<mfpadm>",  //$NON-NLS-1$
					"socketTimeout", //$NON-NLS-1$
					timeout));
		}
	}

	private strictfp double getConnectionRequestTimeoutValue() {
		String timeout = getConnectionRequestTimeout();
		if ((timeout == null) || (timeout.equals(""))) { //$NON-NLS-1$
			return -1;
		}
		try {
			return Double.parseDouble(timeout);
		} catch (Exception e) {
			throw new BuildException(MessageFormat.format(
					"Element {0}, attribute ''{1}'' is invalid: {2}",  //$NON-NLS-1$
					"<mfpadm>",  //$NON-NLS-1$
					"connectionRequestTimeout", //$NON-NLS-1$
					timeout));
		}
	}
	
	private strictfp double getLockTimeoutValue() {
		String timeout = getLockTimeout();
		if ((timeout == null) || (timeout.equals(""))) { //$NON-NLS-1$
			return -1;
		}
		try {
			return Double.parseDouble(timeout);
		} catch (Exception e) {
			throw new BuildException(MessageFormat.format(
					"Element {0}, attribute ''{1}'' is invalid: {2}",  //$NON-NLS-1$
					"<mfpadm>",  //$NON-NLS-1$
					"lockTimeout", //$NON-NLS-1$
					timeout));
		}
	}
	
	/**
	 * Execute the tasks.
	 * syntaxCheck() and validate() must have been executed before this method
	 * and they must have run successfully.
	 * Throws BuildException if error occurs.
	 */
	private void executeCommands() throws BuildException {
		if (usesServer()) {
			// All five timeout strings are parsed here, before the first child runs, so a
			// malformed timeout fails the task without executing any command even though
			// syntaxCheck() does not look at timeouts.
			ConnectionParams cp = new ConnectionParams(getUrl(), getUser(), getActualPassword(), getDefaultedSecure(),
					getTimeoutValue(), getConnectTimeoutValue(), getSocketTimeoutValue(), getConnectionRequestTimeoutValue(),
					getLockTimeoutValue());
			// One HTTP client is shared by every child and closed in the finally block even when a
			// child throws; an IOException from close() is swallowed so it cannot replace the
			// child's exception.
			CloseableHttpClient client = RESTClient.createHttpClient(cp);
			try {
				// Children run in the order they were added, which is the order of the nested
				// elements in the build file; the first exception stops the remaining ones.
				for (MFPAdmChild element : getChildren()) {
					element.executeCommands(client, cp, this);
				}
			} finally {
				try {
					client.close();
				} catch (IOException ignore) {}
			}
		} else {
			for (MFPAdmChild element : getChildren()) {
				element.executeCommands(null, null, this);
			}
		}
	}
}
