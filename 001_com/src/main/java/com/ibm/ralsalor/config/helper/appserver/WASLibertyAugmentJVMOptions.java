package com.ibm.ralsalor.config.helper.appserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a Liberty jvm.options file line by line. Each -D property it adds is tagged with a comment
 * naming the task and installation id, so uninstall can tell its own entries from others.
 */
public class WASLibertyAugmentJVMOptions {

	/**
	 * Files are read and written in this single-byte encoding, so characters it cannot represent
	 * are not kept across a rewrite.
	 */
	private static final String encoding = "windows-1252";
	private static final String BEGIN_COMMENT_PREFIX = "# Added by the IBM MobileFirst";

	/**
	 * Sets JVM properties.  If filename does not exist, the content is read
	 * from fallbackFilename instead.  The result is always written to filename.
	 * 
	 * @param filename jvm.options file to write
	 * @param fallbackFilename the file to try to read from if filename does
	 *     not exist
	 * @param installationId id property for common
	 * @param configureTaskName Ant task name to write into comments
	 * @param jvmPropertyItems set of JVM Properties to write
	 * @throws Exception
	 * @throws ConfigurationWriteException
	 */
	public static void mainInstall(File filename,
								   File fallbackFilename,
								   String installationId,
								   String configureTaskName,
								   JVMPropertyItem[] jvmPropertyItems
								   ) throws Exception, ConfigurationWriteException {
		ArrayList<String> lines;
		try {
			if (filename.exists()) {
				lines = readFile(filename);
			} else if (fallbackFilename.exists()) {
				lines = readFile(fallbackFilename);
			} else {
				lines = new ArrayList<String>();
			}
			String beginComment =
				getBeginComment(configureTaskName, installationId);

			for (int i = 0; i < jvmPropertyItems.length; i++) {
				JVMPropertyItem item = jvmPropertyItems[i];
				// A line matches only when it starts with exactly "-Dname=". For item "foo",
				// "-Dfoo=1" matches, but "-Dfoobar=1" and " -Dfoo=1" with a leading space do not.
				String test = "-D" + item.getName() + "=";
				boolean didIt = false;
				for (int l = 0; l < lines.size(); l++) {
					if (lines.get(l).startsWith(test)) {
						String oldValue = lines.get(l).substring(test.length());
	
						// Find the beginning comment delimiter for this section.
						int firstCommentLine;
						// Walks upward over the contiguous comment lines above the property. A
						// line that is exactly "#", or any non-comment line, ends the block, and
						// line 0 is the upper limit.
						for (firstCommentLine = l;
							 firstCommentLine > 0 && lines.get(
								 firstCommentLine - 1).startsWith("#") && !lines
							 .get(firstCommentLine - 1).equals("#");
							 firstCommentLine--
							 ) {
							// searching...
						}
						boolean hasSomeBeginComment = false;
						boolean hasThisBeginComment = false;
						for (int j = firstCommentLine; j < l; j++) {
							if (lines.get(j).startsWith(BEGIN_COMMENT_PREFIX)) {
								hasSomeBeginComment = true;
							}
							if (lines.get(j).equals(beginComment)) {
								hasThisBeginComment = true;
							}
						}
						if (hasSomeBeginComment && !hasThisBeginComment) {
							lines.add(l, beginComment);
							// The insertion at l pushed the property line down by one, so l is
							// moved to follow it.
							l++;
						}
						// A trailing backslash continues the value on the next line. Those
						// continuation lines are dropped so the new single-line value replaces the
						// whole old value.
						boolean endsInBackslash = lines.get(l).endsWith("\\");
						// The item computes the new value from the old text after "=", which is
						// only the first line of a continued value.
						lines.set(l, test + item.getValue(oldValue));
						while (
							endsInBackslash && l + 1 < lines.size()
								) {
							endsInBackslash = lines.get(l + 1).endsWith("\\");
							lines.remove(l + 1);
						}
						didIt = true;
					}
				}
				// Not present: append the tag and property at the end, with one blank separator
				// line unless the file is empty.
				if (!didIt) {
					if (!lines.isEmpty()) {
						lines.add("");
					}
					lines.add(beginComment);
					lines.add(test + item.getValue());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		
		
		// Write failures are wrapped in ConfigurationWriteException. Read and edit errors
		// propagate unchanged.
		try {
			writeFile(lines, filename);
		} catch (Exception e) {
			throw new ConfigurationWriteException(e);
		}
	}
	/**
	 * Undoes changes to jvmOptionsFile that were made by the caller.
	 * We assume that we never modify jvm.options inherited from the base server.
	 * @param filename jvm.options file that was previously modified
	 * @param installationId id property for common
	 * @param configureTaskName Ant task name to write into comments
	 * @param jvmPropertyItems set of JVM Properties to remove
	 * @throws Exception
	 * @throws ConfigurationWriteException
	 */
	public static void mainUninstall(File filename,
			                         String installationId,
			                         String configureTaskName,
			                         JVMPropertyItem[] jvmPropertyItems
			                         ) throws Exception, ConfigurationWriteException {
		ArrayList<String> lines;
		try {
			if (filename.exists()) {
				lines = readFile(filename);
			} else {
				lines = new ArrayList<String>();
			}
			String beginComment =
				getBeginComment(configureTaskName, installationId);
	
			for (int i = 0; i < jvmPropertyItems.length; i++) {
				JVMPropertyItem item = jvmPropertyItems[i];
				String test = "-D" + item.getName() + "=";
				for (int l = 0; l < lines.size(); l++) {
					if (lines.get(l).startsWith(test)) {
						// Find the beginning comment delimiter for this section.
						int firstCommentLine;
						for (firstCommentLine = l;
							firstCommentLine > 0 && lines.get(
								firstCommentLine - 1).startsWith("#") && !lines
							.get(firstCommentLine - 1).equals("#");
							firstCommentLine--
							) {
							// searching...
						}
						// Only a tag with this exact task name and id counts as ours. A tag from
						// another installation keeps the shared property line in place.
						int thisBeginCommentIndex = -1;
						boolean hasSomeOtherBeginComment = false;
						for (int j = firstCommentLine; j < l; j++) {
							if (lines.get(j).equals(beginComment)) {
								thisBeginCommentIndex = j;
							} else if (lines.get(j).startsWith(BEGIN_COMMENT_PREFIX)) {
								hasSomeOtherBeginComment = true;
							}
						}
						if (thisBeginCommentIndex >= 0) {
							lines.remove(thisBeginCommentIndex);
							// Removing the tag moved the property line up by one.
							l--;
							if (!hasSomeOtherBeginComment) {
								boolean endsInBackslash =
									lines.get(l).endsWith("\\");
								lines.remove(l);
								while (
									endsInBackslash && l < lines.size()
										) {
									endsInBackslash =
										lines.get(l).endsWith("\\");
									lines.remove(l);
								}
								// Steps to the line before the removed property and drops one
								// blank line there, which matches the separator that install adds
								// before a new entry.
								if (--l >= 0) {
									if (lines.get(l).equals("")) {
										lines.remove(l);
										l--;
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		
		
		try {
			writeFile(lines, filename);
		} catch (Exception e) {
			throw new ConfigurationWriteException(e);
		}		
	}

	private static String getBeginComment(String configureTaskName,
			                              String installationId) {
		return "# Added by the IBM MobileFirst <" + configureTaskName + "> task for id '" + installationId + "'";
	}

	private static ArrayList<String> readFile(File file)
			throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedInputStream instream =
			new BufferedInputStream(new FileInputStream(file));
		BufferedReader in = new BufferedReader(
			new InputStreamReader(instream, encoding));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			in.close();
			instream.close();
		}
		return lines;
	}

	private static void writeFile(List<String> lines,
								  File file
								  ) throws IOException {
		BufferedOutputStream outstream =
			new BufferedOutputStream(new FileOutputStream(file));
		Writer out = new OutputStreamWriter(outstream, encoding); 
			
		try {
			for (String line : lines) {
				out.write(line);
				// Every line, including the last, ends in CRLF on Windows hosts and LF elsewhere,
				// whatever endings the file had before.
				if (File.separatorChar == '\\') {
					out.append('\r');
				}
				out.append('\n');
			}
		} finally {
			out.close();
			outstream.close();
		}
	}
}
