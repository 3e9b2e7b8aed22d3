/*
 * Uploads authenticity data for one application version and chooses, from the file's first four
 * bytes, whether to send the file as is or to derive a properties file from it first. For a ZIP,
 * getResponse makes a temporary directory open only to its owner and has Main.createSharedDataFile
 * write authdata.properties there from the input. It then POSTs that derived file and deletes both
 * the file and the directory. Any other content, or a file that cannot be read, is POSTed
 * unchanged.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;
import com.ibm.mfp.server.authenticity.tool.Main;
import com.ibm.ralsalor.config.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Set authenticity data for the application version.
 */
public class SetAppVersionAuthenticityData extends ActionClient {
	// Fields
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;
	private final File file;
	
	/**
	 * Public confirmation text that ends in a Y/N question; nothing in this class reads it.
	 */
	public static final String WARNING_CLI = "This API should be used to configure application authenticity only for client sdks " +
                                        "8.0.0.0-MFPF-IF201701250919 or earlier.\n" +
                                        "For more information, visit the Dev Center https://devcenter.example/tutorials/en/8.0/authentication-and-security/application-authenticity/\n" +
                                        "Are you sure you want to set a legacy app authenticity file? Y/N";
	
	public SetAppVersionAuthenticityData(String runtime, String name, String environment, String version, File file) {
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
		this.file = file;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime)
				+ "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/authenticity";
	}
	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
		// Stays false when the file is missing, unreadable or shorter than four bytes. The
		// IOException below is swallowed, so in those cases the file goes out unchanged.
		boolean hasZipFormat = false;
		try {
			InputStream stream = new FileInputStream(file);
			try {
				byte[] buf = new byte[4];
				// Check if this is a ZIP file
				int n = stream.read(buf);
				// read may return fewer bytes than asked for, so n must be exactly 4 before the
				// bytes are compared with the ZIP local header signature.
				if (n == 4 && buf[0] == 0x50 && buf[1] == 0x4b && buf[2] == 0x03 && buf[3] == 0x04)
					hasZipFormat = true;
			}
			finally {
				stream.close();
			}
		} catch (IOException e) {
			// The file does not exist or maybe it is empty?
			// Let the server deal with it.
		}
		File deviceFile, dataFile, dataDir;
		if (hasZipFormat) {
			// We need to create the authenticity data from the input ZIP file
			deviceFile = file;
			String tmpDir = System.getProperty("java.io.tmpdir");
			int count = 0;
			do {
				// A random ten-digit suffix gives a new name on each attempt. mkdirs returns false
				// when the directory already exists, so a name clash just moves on to the next
				// attempt.
				dataDir = new File(tmpDir, "authdata" + Util.randomDigitString(10));
				if (dataDir.mkdirs()) {
					try {
						// Restrict read/write/execute access on the directory to its owner only.
					    dataDir.setReadable(false, false); 
					    dataDir.setReadable(true, true);
					    dataDir.setWritable(false, false);
					    dataDir.setWritable(true, true);
					    dataDir.setExecutable(false, false);
					    dataDir.setExecutable(true, true);
					    
						dataFile = new File(dataDir, "authdata.properties");
						try {
							try {
								// Any failure here is wrapped in a RESTException that names the
								// input file, and the finally blocks still remove the data file
								// and the directory.
								Main.createSharedDataFile(deviceFile, dataFile);
							} catch (Exception e) {
								throw new RESTException("Could not create authenticity data for file " + file + ": " + e.getMessage(), e);
							}
							return getPOSTFileResponse(uri, dataFile, "text/xml", client, cp);
						}
						finally {
							// Runs once getPOSTFileResponse returns or throws. File.delete cannot
							// remove a non-empty directory, so this must run before the
							// directory's own delete.
							dataFile.delete();
						}
					}
					finally {
						dataDir.delete();
					}
				}
			} while (++count != 10);
			throw new RuntimeException(new IOException("Could not create a directory in " + tmpDir));
		}
		// Just send the file. Assume it is an .xml
		dataFile = file;
		return getPOSTFileResponse(uri, dataFile, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "set-app-version-authenticity-data.xsd";
	}

	@Override
	protected String getExpectedXMLRootElement() {
		return "set-appversion-authenticitydata-result";
	}
}
