package com.ibm.ralsalor.config.util.osenv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WindowsUtil {
	private WindowsUtil() {}
	
	
	/**
	 * Every \r is removed, not only those in \r\n pairs. For example, "a\r\nb" becomes "a\nb".
	 */
	public static String convertWindowsNewlines(String s) {
		int n = s.length();
		StringBuilder result = new StringBuilder(n);
		for(int i=0; i<n; i++) {
			char c = s.charAt(i);
			if(c!='\r') {
				result.append(c);
			}
		}
		return result.toString();
	}
		
	
	private static String protectArgument(String argument, boolean protectSpaces) {
		boolean encloseInDoubleQuotes = false;
		// An empty argument is quoted so it still appears as "" on the command line. Spaces and
		// tabs force quoting only when protectSpaces is set, and the public overload passes false.
		if(argument.equals("")
				|| argument.indexOf('*')>=0
				|| argument.indexOf('?')>=0
				|| (protectSpaces && argument.indexOf(' ')>=0)
				|| (protectSpaces && argument.indexOf('\t')>=0)) {
			encloseInDoubleQuotes = true;
		}
		
		StringBuilder result = new StringBuilder();
		int n = argument.length();
		if(encloseInDoubleQuotes) {
			result.append('"');
			int finalBackslashCount = 0;
			for(int i=0; i<n; i++) {
				char c = argument.charAt(i);
				if(c=='"') {
					result.append('\\');
				}
				result.append(c);
				if(c=='\\') {
					finalBackslashCount++;
				} else {
					finalBackslashCount = 0;
				}
			}
			// Trailing backslashes are doubled so the closing quote is not read as escaped. For
			// example, a b\ becomes "a b\\".
			while(finalBackslashCount>0) {
				result.append('\\');
				finalBackslashCount--;
			}
			result.append('"');
		} else {
			for(int i=0; i<n; i++) {
				char c = argument.charAt(i);
				if(c=='"') {
					result.append('\\');
				}
				result.append(c);
			}
		}
		return result.toString();
	}
	
	
	public static String protectArgument(String argument) {
		return protectArgument(argument, false);
	}
	
	
	public static String[] protectInvocation(String[] invocation) {
		int n = invocation.length;
		String[] result = new String[n];
		// The program name at index 0 is copied as is. An empty invocation throws
		// ArrayIndexOutOfBoundsException.
		result[0] = invocation[0];
		for(int i=1; i<n; i++) {
			result[i] = protectArgument(invocation[i]);
		}
		return result;
	}
	
	
	/**
	 * Protect an argument for insertion on a Windows command line
	 * for processing by cmd.exe.
	 * 
	 * The argument is first quoted as for a normal program argument,
	 * with spaces and tabs protected. Then the characters ^, <, >, &
	 * and | that are outside double quotes are escaped with ^.
	 *
	 * @param argument the argument to protect
	 * @return the protected argument
	 */
	public static String protectArgumentAgainstCmdExe(String argument) {
		argument = protectArgument(argument, true);
		// Go through and check for quotes at this point.
		StringBuilder result = new StringBuilder();
		int n = argument.length();
		boolean inDoubleQuotes = false;
		for(int i=0; i<n; i++) {
			char c = argument.charAt(i);
			if(c=='"') {
				// ^ escapes are added only outside double quotes. For example, a&b becomes a^&b,
				// while "a b&c" gets no ^ because the & is inside the quotes.
				inDoubleQuotes = !inDoubleQuotes;
			} else if((c=='^'||c=='<'||c=='>'||c=='&'||c=='|') && !inDoubleQuotes) {
				result.append('^');
			}
			result.append(c);
		}
		return result.toString();
	}
	
	
	public static String computeCmdExeCommand(String[] invocation) {
		StringBuilder line = new StringBuilder();
		line.append(protectArgumentAgainstCmdExe(invocation[0]));
		for(int i=1; i<invocation.length; i++) {
			line.append(' ');
			line.append(protectArgumentAgainstCmdExe(invocation[i]));
		}
		return line.toString();
	}
	
	
	public static String[] computeCmdExeInvocation(String command) {
		// The extra outer quotes are there for cmd.exe to strip when it removes the first and last
		// quote of the /c string, which keeps the inner quoted arguments intact.
		return new String[] { "cmd.exe", "/c", '"' + command + '"' };
	}
	
	
	public static String[] computeCmdExeInvocation(String[] invocation) {
		return computeCmdExeInvocation(computeCmdExeCommand(invocation));
	}
	
	
	/**
	 * Gets the path to a special folder on Windows by running the packaged
	 * specialfolder program. Returns null if the program is not available,
	 * exits with a non-zero code, or cannot be run.
	 * 
	 * @param folderId the special folder identifier passed to the program
	 * @return the folder path, or null
	 */
	public static String getSpecialFolder(String folderId) {
		String programFile = getPackagedProgramName("specialfolder");
		if(programFile==null) {
			return null;
		}
		
		String[] command = { programFile, folderId };
		try {
			Process p = OSEnvUtil.execInvocation(command);
			byte[] resultBytes = OSEnvUtil.getProcessOutput(p);
			p.waitFor();
			// Any non-zero exit code means no folder path.
			if(p.exitValue()!=0) {
				return null;
			}
			
			// the program output is read as "UTF-16LE"
			String resultString = new String(resultBytes, "UTF-16LE");
			
			return resultString;
			
		} catch(IOException e) {
			
			return null;
			
		} catch(InterruptedException e) {
				
				return null;
			
		}
	}
	
	
	private static String getBinariesFormat() {
		return "windows-x86";
	}
	
	private static File tempProgramsDir;
	
	private static File getTempProgramsDir() throws IOException {
		// Not synchronized on its own; in this class it is only reached while the unpackedPrograms
		// lock is held.
		if(tempProgramsDir==null) {
			File dir = OSEnvUtil.createTempDir("wl-bin-");
			dir.deleteOnExit();
			tempProgramsDir = dir;
		}
		return tempProgramsDir;
	}
	
	
	private static Map<String,File> unpackedPrograms = new HashMap<String,File>();

	private static File getUnpackedProgram(String program, URL programURL) throws IOException {
		// The lock ensures each program is copied at most once; later callers get the cached File.
		synchronized(unpackedPrograms) {
			File unpacked = unpackedPrograms.get(program);
			if(unpacked==null) {
				unpacked = new File(getTempProgramsDir(), program);
				// This file is registered for deleteOnExit after its directory, and deletion runs
				// in reverse order of registration, so the file is removed before the directory.
				unpacked.deleteOnExit();
				InputStream in = programURL.openStream();
				try {
					OutputStream out = new FileOutputStream(unpacked);
					try {
						byte[] buffer = new byte[4096];
						int n;
						while((n = in.read(buffer))>=0) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				unpackedPrograms.put(program, unpacked);
			}
			return unpacked;
		}
	}
	
	
	private static String getPackagedProgramName(String program) {
		String binfmt = getBinariesFormat();
		if(binfmt==null) {
			return null;
		}
		program = program+".exe";
		String resource = "bin."+binfmt+"/"+program;
		URL programURL = WindowsUtil.class.getClassLoader().getResource(resource);
		if(programURL==null) {
			System.err.println("packaging problem: "+resource+" not found");
			return null;
		}
		
		// A non-file URL, such as a jar entry, cannot be run directly. Eclipse's FileLocator is
		// tried first, and unpacking to a temp file is the fallback.
		if(!programURL.getProtocol().equals("file")) {
			// We avoid hard references to an Eclipse class so that this Java class can stand alone without Eclipse.
			// If Eclipse is available, use it to obtain a file URL for the resource; otherwise unpack it ourselves.
			boolean unpackDone = false;
			Class FileLocatorClass;
			try {
				FileLocatorClass = Class.forName("org.eclipse.core.runtime.FileLocator");
			} catch (ClassNotFoundException e) {
				FileLocatorClass = null;
			} catch(LinkageError e) {
				FileLocatorClass = null;
			}
			if(FileLocatorClass!=null) {
				Method toFileURLMethod;
				try {
					toFileURLMethod = FileLocatorClass.getMethod("toFileURL", new Class[] { URL.class });
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					toFileURLMethod = null;
				}
				if(toFileURLMethod!=null && (toFileURLMethod.getModifiers()&Modifier.STATIC)!=0) {
					try {
						programURL = (URL)toFileURLMethod.invoke(null, programURL);
						unpackDone = true;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						// A NullPointerException thrown by toFileURL is ignored silently, and the
						// code falls back to unpacking.
						if(!(e.getTargetException() instanceof NullPointerException)) {
							e.getTargetException().printStackTrace();
						}
					} catch(ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			if(!unpackDone) {
				File unpacked;
				try {
					unpacked = getUnpackedProgram(program, programURL);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				return unpacked.getPath();
			}
		}
		
		// FileLocator may still return a non-file URL; in that case there is no path to run.
		if(!programURL.getProtocol().equals("file")) {
			return null;
		}
		return OSEnvUtil.convertFileURLToFilename(programURL);
	}
}
