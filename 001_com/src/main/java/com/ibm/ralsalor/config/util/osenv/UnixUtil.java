package com.ibm.ralsalor.config.util.osenv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UnixUtil {
	public static final String ROOT_USER = "root";

	/**
	 * Runs a command and returns its output. If an I/O error occurs or
	 * the wait for the process is interrupted, null is returned.
	 * 
	 * @param invocation the program followed by its arguments
	 * @return the command output, or null
	 */
	public static String getCommandOutput(String[] invocation) {
		try {
			Process p = OSEnvUtil.execInvocation(invocation);
			byte[] resultBytes = OSEnvUtil.getProcessOutput(p);
			p.waitFor();
			
			// correct encoding unknown; best guess for correct encoding is "windows-1252"
			String resultString = new String(resultBytes, "windows-1252");
			
			return resultString;
			
		} catch(IOException e) {
			
			return null;
			
		} catch(InterruptedException e) {
				
				return null;
			
		}
		
	}
	public static int getCommandExitCode(String[] invocation) {
		try {
			Process p = OSEnvUtil.execInvocation(invocation);
			
			// We need to read all the output and throw it away.
			InputStream istream = p.getInputStream();
			int bufsize = 1024;
			byte buf[] = new byte[bufsize];
			int n;
			// Drain stdout to the end before waitFor, so the child cannot block on a full output
			// pipe.
			while((n = istream.read(buf, 0, bufsize)) >= 0) {}
			istream.close();
			
			p.waitFor();
			
			// -1 also stands for an I/O error or interruption.
			return p.exitValue();
			
		} catch(IOException e) {
			
			return -1;
			
		} catch(InterruptedException e) {
				
				return -1;
			
		}
		
	}
	
	public static String getIdProgramName() {
		// Prefer /usr/xpg4/bin/id when it is present.
		String idProgram = (new File("/usr/xpg4/bin/id").exists())
			? "/usr/xpg4/bin/id"
			: "id";
		
		return idProgram;
	}
	
	
	/**
	 * null means the id check has not yet produced an answer.
	 */
	static Boolean executingAsRoot = null;
	
	/**
	 * Checks whether the process is running under the superuser.
	 * 
	 * @return true if the numeric user id is 0
	 */
	public static boolean isSuperUser() {
		// The answer is cached only when id gave output. On an I/O error or interruption, true is
		// returned without caching, so the next call runs id again.
		if(executingAsRoot==null) {
			String idResult = getCommandOutput(new String[] { getIdProgramName(), "-u" });
			if(idResult==null) {
				// without an answer, assume we are the super user
				return true;
			}
			idResult = idResult.trim();
			executingAsRoot =  idResult.equals("0");
		}
		return executingAsRoot;
	}
	
	public static String shellQuote(String arg) {
		int n = arg.length();
		StringBuilder result = new StringBuilder();
		result.append('"');
		for(int i=0; i<n; i++) {
			char c = arg.charAt(i);
			// Inside double quotes, sh still treats ", $, ` and \ as special, so each gets a
			// backslash. For example, a$b becomes "a\$b".
			if(c=='"' || c=='$' || c=='`' || c=='\\') {
				result.append('\\');
			}
			result.append(c);
		}
		result.append('"');
		return result.toString();
	}
	
	
	public static String computeShellCommand(String[] invocation) {
		StringBuilder line = new StringBuilder();
		// invocation must have at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException.
		line.append(shellQuote(invocation[0]));
		for(int i=1; i<invocation.length; i++) {
			line.append(' ');
			line.append(shellQuote(invocation[i]));
		}
		return line.toString();
	}
	
	
	public static String[] computeShellInvocation(String command) {
		return new String[] { "/bin/sh", "-c", command };
	}
	
	
	public static String[] computeShellInvocation(String[] invocation) {
		return computeShellInvocation(computeShellCommand(invocation));
	}
	
	
	/**
	 * Returns a double-quoted argument usable by any shell (sh, ksh, csh, ...).
	 * The characters \, ", !, $ and ` are replaced by references to the shell
	 * variables bkslash, dquot, exclam, dollr and bkquot, which are defined by
	 * the command prefix that anyShellInit() produces.
	 *
	 * @param arg the argument to quote
	 * @return the quoted argument
	 */
	public static String anyShellQuote(String arg) {
		int n = arg.length();
		StringBuilder result = new StringBuilder();
		result.append('"');
		for(int i=0; i<n; i++) {
			char c = arg.charAt(i);
			if(c=='\\') {
				result.append("${bkslash}");
			} else if(c=='"') {
				result.append("${dquot}");
			} else if(c=='!') {
				result.append("${exclam}");
			} else if(c=='$') {
				result.append("${dollr}");
			} else if(c=='`') {
				result.append("${bkquot}");
			} else {
				result.append(c);
			}
		}
		result.append('"');
		return result.toString();
	}
	
	private static String anyShellInit() {
		String line1 = "set backslash_quote;";
		// Each definition runs the echo|grep probe. If the probe succeeds, the sh-style assignment
		// runs; otherwise the csh-style set runs. Every one of these definitions must come before
		// the quoted command that uses the variables.
		String bkslashDef = "echo 'x\\!' | grep '\\\\' >/dev/null && bkslash='\\' || set bkslash = '\\';";
		String dquotDef = "echo 'x\\!' | grep '\\\\' >/dev/null && dquot='\"' || set dquot = '\"';";
		String exclamDef = "echo 'x\\!' | grep '\\\\' >/dev/null && exclam='!' || set exclam = '\\!';";
		String dollrDef = "echo 'x\\!' | grep '\\\\' >/dev/null && dollr='$' || set dollr = '$';";
		String bkquotDef = "echo 'x\\!' | grep '\\\\' >/dev/null && bkquot='`' || set bkquot = '`';";
		return line1+bkslashDef+dquotDef+exclamDef+dollrDef+bkquotDef;
	}
	
	public static String shellSafeCommand(String command) {
		// anyShellQuote output refers to ${bkslash} and the others, so the init prefix has to come
		// first in the returned string.
		command = "/bin/sh -c "+anyShellQuote(command);
		return anyShellInit()+command;
	}
}
