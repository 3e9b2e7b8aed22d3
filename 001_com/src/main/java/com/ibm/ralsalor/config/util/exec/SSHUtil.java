package com.ibm.ralsalor.config.util.exec;

import com.ibm.ralsalor.config.util.Messages;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.MessageFormat;

public class SSHUtil {

	public final static int SSH_PORT = 22;
	private final static int SSH_CONNECT_TIMEOUT = 60;
	
	// whether the SSH library is instrumented with verbose logging
	private final static boolean sshVerbose = false;
	
	private static JSch clientConfiguration = null;
	
	private static JSch getSSHClientConfiguration() throws JSchException {
		if (clientConfiguration == null) {
			clientConfiguration = new JSch();
			File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			if (knownHosts.exists() && knownHosts.canRead()) clientConfiguration.setKnownHosts(knownHosts.getPath());
			File userPrivateRSAKeys = new File(System.getProperty("user.home"), ".ssh/id_rsa");
			if (userPrivateRSAKeys.exists()) clientConfiguration.addIdentity(userPrivateRSAKeys.getPath());
			File userPrivateDSAKeys = new File(System.getProperty("user.home"), ".ssh/id_dsa");
			if (userPrivateDSAKeys.exists()) clientConfiguration.addIdentity(userPrivateDSAKeys.getPath());
			// only hosts whose key is in the user's known_hosts are accepted
			JSch.setConfig("StrictHostKeyChecking", "yes");
			String kexAlgorithms = JSch.getConfig("kex");
			if (!kexAlgorithms.contains("diffie-hellman-group-exchange-sha256")) {
				JSch.setConfig("kex", kexAlgorithms + ",diffie-hellman-group-exchange-sha256");
			}
		}
		return clientConfiguration;
	}
	
	/**
	 * create an SSH session to be used for subsequent commands to a host
	 * 
	 * @param userName - the user to use on the host
	 * @param userPassword - the password of that user
	 * @param hostName - the host to connect to
	 * @return - the SSH session to run commands in or get files
	 * @throws JSchException 
	 */
	static com.jcraft.jsch.Session createSSHSession(String userName, String userPassword, String hostName) throws JSchException {
		com.jcraft.jsch.Session session = getSSHClientConfiguration().getSession(userName, hostName, SSH_PORT);
		session.setPassword(userPassword);
		session.connect(SSH_CONNECT_TIMEOUT*1000);
		return session;
	}
	
	/**
	 * execute an SSH command in a session that was created from an earlier call to
	 * {@link #createSSHSession(String, String, String)}
	 * 
	 * @param command - the command to run
	 * @param input - input to send to the command, or optionally null if the command does not take input
	 * @param watcher - optional watcher that monitors the progress of the command.
	 * @param encoding - when this is specified, it is used to encode the command and to
	 * decode its output.  If null is specified, then the command is encoded as UTF-8
	 * @param session - the session
	 * @return - the result of the command
	 */
	static ExecResult SSHExec(String command, InputStream input, ExecProgressWatcher<?, ?> watcher, Charset encoding, com.jcraft.jsch.Session session) {
		try {
			ByteArrayOutputStream output = watcher != null ? watcher.createOutputStream() : new ByteArrayOutputStream();
			ByteArrayOutputStream error = watcher != null ? watcher.createErrorStream() : new ByteArrayOutputStream();
			final Object lock = watcher != null ? new String("SSHExec OutputStream lock") : null;
			int exitStatus = 255;
			ChannelExec channel = (ChannelExec)session.openChannel("exec");
			try {
				byte[] commandBytes;
				if (encoding != null) {
					CharsetEncoder encoder = encoding.newEncoder();
					encoder = encoder.onMalformedInput(CodingErrorAction.REPORT);
					encoder = encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
					try {
						commandBytes = toByteArray(encoder.encode(CharBuffer.wrap(command)));
					}
					catch (CharacterCodingException e) {
						ExecResult result = new ExecResult();
						result.exception = new ExecException(MessageFormat.format(Messages.OSEnvUtil_cannot_convert_command_FMT, encoding.name(), command), e);
						return result;
					}
				}
				else {
					try {
						commandBytes = command.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						commandBytes = command.getBytes();
					}
				}
				channel.setCommand(commandBytes);
				channel.setInputStream(input);
				class SynchronizedOutputStream extends OutputStream {
					private final OutputStream delegate;
					public SynchronizedOutputStream(OutputStream delegate) {
						this.delegate = delegate;
					}
					public void write(int b) throws IOException {
						synchronized(lock) {
							delegate.write(b);
						}
					}
					public void write(byte b[], int off, int len) throws IOException {
						synchronized(lock) {
							delegate.write(b, off, len);
						}
					}
					public void flush() throws IOException {
						synchronized(lock) {
							delegate.flush();
						}
					}
					public void close() throws IOException {
						synchronized(lock) {
							delegate.close();
						}
					}
				}
				channel.setOutputStream(watcher != null ? new SynchronizedOutputStream(output) : output);
				channel.setErrStream(watcher != null ? new SynchronizedOutputStream(error) : error);
				try {
					channel.connect(SSH_CONNECT_TIMEOUT*1000);
				}
				catch (com.jcraft.jsch.JSchException e) {
					if ("session is down".equals(e.getMessage())) {
						ExecResult result = new ExecResult();
						result.exception = new JschSessionDownException("connect failure during ssh to " + session.getHost() + ": " + e.getMessage(), e);
						return result;
					}
					else throw e;
				}
				while (true) {
					if (channel.isClosed()) {
						exitStatus = channel.getExitStatus();
						break;
					}
					if (watcher != null) {
						int ret;
						synchronized(lock) {
							ret = ((ExecProgressWatcher) watcher).inspectProgress(output, error);
						}
						if (ret >= 0) {
							exitStatus = ret;
							break;
						}
					}
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			finally {
				channel.disconnect();
			}
			byte[] outputBytes, errorBytes;
			if (watcher != null) {
				synchronized(lock) {
					outputBytes = output.toByteArray();
					errorBytes = error.toByteArray();
				}
			}
			else {
				outputBytes = output.toByteArray();
				errorBytes = error.toByteArray();
			}
			ExecResult result = new ExecResult();
			result.setOutputAndError(outputBytes, errorBytes, encoding);
			if (exitStatus == 0 && result.error.contains("NET HELPMSG 2221.")) {
				// Windows reported an error in the output but returned 0; treat it as a failure
				result.exitStatus = 2;
				return result;
			}
			result.exitStatus = exitStatus;
			return result;
		}
		catch (com.jcraft.jsch.JSchException e) {
			e.printStackTrace();
			ExecResult result = new ExecResult();
			result.exception = new ExecException(e.getMessage(), e);
			return result;
		}
	}
	
	private static byte[] toByteArray(ByteBuffer buf) {
		int start = buf.position();
		int end = buf.limit();
		int count = end - start;
		byte[] result = new byte[count];
		if (buf.hasArray()) {
			System.arraycopy(buf.array(), buf.arrayOffset() + start, result, 0, count);
		}
		else {
			buf.get(result, 0, count);
		}
		return result;
	}
	
	/**
	 * get a remote file from a session that was created from an earlier call to
	 * {@link #createSSHSession(String, String, String)}
	 * @param remoteFileName - the name of the file on the remote machine, relative
	 * to the home directory of the user in the session
	 * @param destinationFile - the local file where the contents of the remote file should be put
	 * @param createDir - create the parent directory of the destinationFile if necessary
	 * @param session - the session
	 * @throws JSchException if the session has a failure of this type
	 * @throws JschSessionDownException if the session has this particular failure
	 * @throws SftpException if there was a general failure
	 * @throws IOException if there was an IO error, such as the parent directory for {@code destinationFile}
	 * could not be created
	 */
	static void copyFileFromHost(String remoteFileName, File destinationFile, boolean createDir, com.jcraft.jsch.Session session) throws JSchException, JschSessionDownException, SftpException, IOException {
		if (createDir) {
			File destinationDir = destinationFile.getParentFile();
			if (destinationDir != null && !destinationDir.exists() && !destinationDir.mkdirs()) {
				throw new IOException(MessageFormat.format(Messages.Directory_cannot_create_directory_FMT, destinationDir));
			}
		}
		ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
		try {
			channel.connect();
			channel.get(remoteFileName, destinationFile.getPath());
		}
		catch (com.jcraft.jsch.JSchException e) {
			if ("session is down".equals(e.getMessage())) {
				throw new JschSessionDownException("connect failure during sftp from " + session.getHost() + ": " + e.getMessage(), e);
			}
			throw e;
		}
		finally {
			channel.disconnect();
		}
	}
	
	
	/**
	 * get a remote file from a session that was created from an earlier call to
	 * {@link #createSSHSession(String, String, String)}
	 * @param remoteFileName - the name of the file on the remote machine, relative
	 * to the home directory of the user in the session
	 * @param destination - the OutputStream where the contents of the remote file should be put
	 * @param session - the session
	 * @throws JSchException if the session has a failure of this type
	 * @throws JschSessionDownException if the session has this particular failure
	 * @throws SftpException if there was a general failure
	 * @throws IOException if there was an IO error
	 */
	static void copyFileFromHost(String remoteFileName, OutputStream destination, com.jcraft.jsch.Session session) throws JSchException, JschSessionDownException, SftpException, IOException {
		ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
		try {
			channel.connect();
			channel.get(remoteFileName, destination);
		}
		catch (com.jcraft.jsch.JSchException e) {
			if ("session is down".equals(e.getMessage())) {
				throw new JschSessionDownException("connect failure during sftp from " + session.getHost() + ": " + e.getMessage(), e);
			}
			throw e;
		}
		finally {
			channel.disconnect();
		}
	}
	
	/**
	 * In an {@link ChannelSftp} session that has been opened, ensure that the parent directory
	 * of some remote path exists on that machine
	 * @param remoteFileName - the full path of the remote file
	 * @param channel - a channel opened with
	 *  {@link com.jcraft.jsch.Session#openChannel(String)} 
	 * and connected with
	 *  {@link com.jcraft.jsch.Channel#connect()}
	 * @throws SftpException - if any failure occurs, including failure to create a directory
	 * that was not found.  This may leave some of the directories along the path created.
	 */
	private static void ensureRemoteParentDirExists(String remoteFileName, ChannelSftp channel) throws SftpException {
		int slash = remoteFileName.lastIndexOf('/');
		while (slash > 0) {
			String remoteDir = remoteFileName.substring(0, slash);
			boolean remoteDirExists;
			try {
				remoteDirExists = channel.stat(remoteDir).isDir();
			}
			catch (SftpException e) {
				remoteDirExists = false;
			}
			if (remoteDirExists) break;
			slash = remoteFileName.lastIndexOf('/', slash-1);
		}
		while (true) {

			int prevSlash = slash;
			slash = remoteFileName.indexOf('/',  slash+1);
			if (slash < 0) break;
			if (slash > prevSlash+1) {
				String remoteDir = remoteFileName.substring(0, slash);
				channel.mkdir(remoteDir);
			}
		}
	}
	
	/**
	 * put a local file to a remote file on a session that was created from an earlier call to
	 * {@link #createSSHSession(String, String, String)}
	 * @param sourceFile - the local file to copy
	 * @param remoteFileName - the name of the file on the remote machine, relative
	 * to the home directory of the user in the session
	 * @param createDir - create the parent directory of the remote file if necessary
	 * @param session - the session
	 * @throws JSchException if the session has a failure of this type
	 * @throws JschSessionDownException if the session has this particular failure
	 * @throws SftpException if there was a general failure
	 */
	static void copyFileToHost(File sourceFile, String remoteFileName, boolean createDir, com.jcraft.jsch.Session session) throws JSchException, JschSessionDownException, SftpException {
		ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
		try {
			channel.connect();
			if (createDir) ensureRemoteParentDirExists(remoteFileName, channel);
			channel.put(sourceFile.getPath(), remoteFileName);
		}
		catch (com.jcraft.jsch.JSchException e) {
			if ("session is down".equals(e.getMessage())) {
				throw new JschSessionDownException("connect failure during sftp from " + session.getHost() + ": " + e.getMessage(), e);
			}
			throw e;
		}
		finally {
			channel.disconnect();
		}
	}
	
	/**
	 * put the contents of a stream to a remote file on a session that was created from an earlier call to
	 * {@link #createSSHSession(String, String, String)}
	 * @param source - the stream whose contents are copied
	 * @param remoteFileName - the name of the file on the remote machine, relative
	 * to the home directory of the user in the session
	 * @param createDir - create the parent directory of the remote file if necessary
	 * @param session - the session
	 * @throws JSchException if the session has a failure of this type
	 * @throws JschSessionDownException if the session has this particular failure
	 * @throws SftpException if there was a general failure
	 */
	static void copyFileToHost(InputStream source, String remoteFileName, boolean createDir, com.jcraft.jsch.Session session) throws JSchException, JschSessionDownException, SftpException {
		ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
		try {
			channel.connect();
			if (createDir) ensureRemoteParentDirExists(remoteFileName, channel);
			channel.put(source, remoteFileName);
		}
		catch (com.jcraft.jsch.JSchException e) {
			if ("session is down".equals(e.getMessage())) {
				throw new JschSessionDownException("connect failure during sftp from " + session.getHost() + ": " + e.getMessage(), e);
			}
			throw e;
		}
		finally {
			channel.disconnect();
		}
	}
	
	/**
         * convenience method that calls
	 * {@link #createSSHSession createSSHSession} and then
	 * {@link #SSHExec SSHExec} and then terminates the session
     * 
	 * @param command the command to run
	 * @param userName the name of the user on the hostName who should run the command
	 * @param userPassword the password of the user on the hostName who should run the command
	 * @param hostName the host to send the command to
	 * @return the output of the command, or null if it was not successful. 
	 */
	static String getSSHCommandOutput(String command, String userName, String userPassword, String hostName)
    {
		com.jcraft.jsch.Session session;
		try
		{
			session = createSSHSession(userName, userPassword, hostName);
		}
		catch (JSchException e)
		{
			e.printStackTrace();
			return null;
		}
		
		try
		{
			ExecResult result = SSHExec(command, null, null, null, session);
			if (result.exception != null)
			{
				result.exception.printStackTrace();
				return null;
			}				
			return result.output;
		}
		finally
		{
			session.disconnect();
		}			
    }
}
