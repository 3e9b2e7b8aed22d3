package com.ibm.ralsalor.config.util.appserver;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.exec.ExecException;
import com.ibm.ralsalor.config.util.exec.ExecResult;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Common utility class for WebSphere Application Server.
 */
public class WASActionUtil {
	
	/**
	 * The constructor is protected, so instances come only from subclasses. All shown members are
	 * static.
	 */
	protected WASActionUtil() {
	}
	
	/**
	 * Run the WAS serverStatus command
	 * 
	 * @param installDir root IBM WebSphere folder
	 * @param profile the name of the profile
	 * @param serverName the name of the server
	 * @param adminName the administrator name, or null
	 * @param adminPassword the administrator password, or null
	 * @return True if the server is running. False otherwise
	 * @throws ExecException
	 */
	public static boolean isWASServerRunning(File installDir, String profile, String serverName, String adminName, String adminPassword) throws ExecException {
		File dir = new File(installDir, "bin");	
		ArrayList <String> arguments = new ArrayList<String>();
		arguments.add(serverName);
		arguments.add("-profileName");
		arguments.add(profile);
		//secure
		if(adminName != null) {
			arguments.add("-username");
			arguments.add(adminName);
			arguments.add("-password");
			// The password is added only when adminName is non-null.
			arguments.add(adminPassword);
		}
		
		String output = getWASCommandOutput(dir,"serverStatus",arguments);
		// ADMU0508I is checked first, so output containing both codes is taken as running.
		if ( output.contains("ADMU0508I") ) {
			return true;
		}
		else if ( output.contains("ADMU0509I") ) {
			return false;
		}
		else if (output.equals("")) {
			throw new ExecException(
					MessageFormat.format(Messages.WASActionUtil_insufficient_permissions_for_changes_FMT,installDir));
		}
		else
			throw new ExecException(
					MessageFormat.format(Messages.WASActionUtil_unexpected_output_FMT,"serverStatus"));
	}
	
	protected static String getWASCommandOutput(File dir, String command, List<String> arguments) throws ExecException {	
		ExecResult result = executeWASCommand(dir, null, command, arguments);
		// A non-zero exit status throws before the output is examined.
		if(result.exitStatus != 0) {
			throw new ExecException(MessageFormat.format(Messages.WASActionUtil_command_failed_FMT, command, result.error));
		}
		return result.output;
	}
	
	protected static ExecResult executeWASCommand(File dir, String interpreter, String command, List<String> arguments) throws ExecException {	

		//build the array of arguments for the command invocation
		ArrayList<String> invocationBuilder = new ArrayList<String>();
		// Windows is detected by its '\' separator. There the command runs as "cmd.exe /c
		// name.bat"; elsewhere it runs as "/bin/sh ./name.sh".
		if (File.separatorChar == '\\') {
			invocationBuilder.add(interpreter!=null?interpreter:"cmd.exe");
			invocationBuilder.add("/c");
			invocationBuilder.add( command + ".bat");		
		} else {
			invocationBuilder.add(interpreter!=null?interpreter:"/bin/sh");
			invocationBuilder.add("./" + command + ".sh");
		}
		//add all the arguments
		for(String argument:arguments) {
			invocationBuilder.add(argument);
		}
		
		String[] invocation = invocationBuilder.toArray(new String[invocationBuilder.size()]);
		
		//protect the invocation and execute
		String[] protectedInvocation = OSEnvUtil.protectInvocation(invocation);
		// dir becomes the working directory, which is what lets the relative "./name.sh" or
		// "name.bat" be found.
		ExecResult result = OSEnvUtil.getInvocationResult(protectedInvocation,null,dir,null);
		
		//See if the execution results in any exceptions
		if (result.exception != null) {
			throw new ExecException(MessageFormat.format(Messages.WASActionUtil_command_execution_failed_FMT, command, result.exception.getMessage()), result.exception);
		
		} else {
			// Execution successful, check the output
			if( !result.output.equals("")){
				// Non-empty output is echoed to standard output, and the result is still returned
				// to the caller.
				System.out.println(MessageFormat.format(Messages.WASActionUtil_command_output_FMT, command));
				System.out.print(result.output);
			}
		}
		return result;

	}

}
