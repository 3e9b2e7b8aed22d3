package com.ibm.ralsalor.config.util.exec;

import com.ibm.ralsalor.config.util.osenv.UnixUtil;

import java.io.File;

public class ExecUtil {

	/**
	 * create a session through which commands (local or remote) can be invoked
	 *  
	 * @param userName
	 * @param userPassword
	 * @param hostName
	 * @param connectExceptionMessage
	 * @return
	 * @throws ExecException
	 */
	public static Session createSession(String userName, String userPassword, String hostName, String connectExceptionMessage) throws ExecException {
		if (hostName.equals("localhost") &&
				File.separatorChar != '\\') {
			// We are on Unix and connecting to our own host
			if (userName.equals(System.getProperty("user.name"))) {
				try {
					return new LocalSameUserSession();
				} catch (ExecException e) {
					// A local session could not be started; try the next kind of session
				}
			}
			String os = System.getProperty("os.name");
			if (os != null &&
					(os.equals("Linux") ||
					os.equals("AIX") ||
					os.equals("SunOS")) &&
					UnixUtil.isSuperUser()) {
				try {
					return new LocalSuSession(userName);
				} catch (ExecException e) {
					// A session via su could not be started; fall back to SSH
				}
			}
			
			
		}
		return new SSHSession(userName, userPassword, hostName, connectExceptionMessage);
	}
	
	/**
	 * create a local session for the current user
	 * 
	 * @throws ExecException
	 */
	public static LocalSameUserSession createLocalSession() throws ExecException {
		return new LocalSameUserSession();
	}
}
