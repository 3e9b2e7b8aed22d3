package com.ibm.ralsalor.config.util.osenv;

import com.ibm.ralsalor.config.util.Messages;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class FileProtector {
	private static String getWindowsUser(File tmpdir) {
		String user_exe_filename = new File(tmpdir, "user.exe").getPath();
		String[] invocation = OSEnvUtil.protectInvocation(new String[]{user_exe_filename});
		try {
			Process p = OSEnvUtil.execInvocation(invocation);
			// Read the output before waiting, so the process cannot block on a full pipe.
			byte[] user_bytes = OSEnvUtil.getProcessOutput(p);
			p.waitFor();
			if (p.exitValue() != 0)
				return null;
			String result = new String(user_bytes);
			if (result.endsWith("\\cyg_server")) { // Cygwin mode
				String cmd[] = OSEnvUtil
						.protectInvocation(new String[] {"sh.exe", "-c", //$NON-NLS-1$ //$NON-NLS-2$
					"sed -n -e 's/^'\"$USER\"':[^:]*:[^:]*:[^:]*:\\([^:]*\\):.*/\\1/p' /etc/passwd" //$NON-NLS-1$
					});
				String qname = UnixUtil.getCommandOutput(cmd);
				if (qname != null && !qname.equals("")) { // Parse qualified name and return username-part
					if (qname.indexOf('\n') >= 0)
						qname = qname.substring(0, qname.indexOf('\n'));
					String fields[] = qname.split(","); //$NON-NLS-1$
					qname = null;
					// Scanning from the end takes the last field that contains a backslash.
					for (int i = fields.length - 1; i >= 0; i--) {
						if (fields[i].indexOf('\\') >= 0) {
							qname = fields[i];
							break;
						}
					}
					if (qname != null) {
						if (qname.startsWith("U-")) //$NON-NLS-1$
							qname = qname.substring(2);
						return qname;
					}
				}
				// Fall back to the USER variable when the passwd lookup gives no usable name.
				result = System.getenv("USER"); //$NON-NLS-1$
			}
			return result;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}

	private final String windows_user_name;

	/**
	 * Initializing a file protector may take some time, so use one instance per
	 * command.
	 * 
	 * @param tmpdir
	 */
	public FileProtector(File tmpdir) {
		if (File.separatorChar == '\\') {
			windows_user_name = getWindowsUser(tmpdir);
			if (windows_user_name == null)
				System.out.println(Messages.FileProtector_warn_windows_user);
		} else {
			windows_user_name = null;
		}
	}

	/**
	 * Protects a possibly confidential file. On Windows systems, this is done
	 * by setting ACLs allowing only the current user to access the file. tmpdir
	 * is only required on Windows systems.
	 * 
	 * @param destinationFile
	 * @param tmpdir
	 * @throws IOException
	 */
	public void protectConfidentialFile(File destinationFile, File tmpdir) throws IOException {
		// Creating the file first lets the permissions be set before any content is written; this
		// does nothing if the file already exists.
		destinationFile.createNewFile();
		if (File.separatorChar == '\\') { // Windows system
			// An unknown user leaves the file unchanged without an error; the constructor has
			// already warned.
			if (windows_user_name != null) {
				String change_acl_filename = new File(tmpdir, "change-acl.exe").getPath(); //$NON-NLS-1$
				String protect_args[] = new String[] {change_acl_filename, destinationFile.getPath(), "-allow-only", //$NON-NLS-1$
						windows_user_name + ":F"}; //$NON-NLS-1$
				int ec = UnixUtil.getCommandExitCode(OSEnvUtil.protectInvocation(protect_args));
				if (ec != 0) {
					throw new IOException(MessageFormat.format(Messages.FileProtector_protect_failed_FMT, destinationFile));
				}
			}
		} else { // Unix system
			int ec = UnixUtil.getCommandExitCode(OSEnvUtil.protectInvocation(new String[]{"chmod", "600",
					destinationFile.getPath()})); //$NON-NLS-1$ //$NON-NLS-2$
			if (ec != 0) {
				// Clear each permission for everyone first, then grant read and write back to the
				// owner only; reversing the order would remove the owner's access too.
				destinationFile.setReadable(false, false);
				destinationFile.setReadable(true, true);
				destinationFile.setWritable(false, false);
				destinationFile.setWritable(true, true);
				destinationFile.setExecutable(false, false);
				destinationFile.setExecutable(false, true);
			}
		}
	}
}
