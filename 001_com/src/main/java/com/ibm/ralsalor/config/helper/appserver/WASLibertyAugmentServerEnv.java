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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits a Liberty server.env file of name=value lines. Each added assignment is wrapped in start
 * and end markers plus a tag naming the task and installation id.
 */
public class WASLibertyAugmentServerEnv {

	private static final String COMMENT = "#";
	private static final String START_COMMENT = "# Begin of configuration added by IBM MobileFirst installer.";
	private static final String END_COMMENT = "# End of configuration added by IBM MobileFirst installer.";
	private static final String BEGIN_COMMENT_PREFIX = "# Added by the IBM MobileFirst";
	private static final String encoding = "windows-1252";
	

	// Helper that edits the lines of the file in place
	private static class LineHelper {
		// The current content of the file
		private ArrayList<String> lines = null;

		public LineHelper(ArrayList<String> lines) {
			this.lines = lines;
		}

		// Is a given line referencing a valid index ?
		private boolean isValidIdx(int idx) {
			return idx >= 0 || idx < this.lines.size();
		}

		// Is the given line a comment ?
		private boolean isCommentLine(int idx) {
			if (this.lines == null || !isValidIdx(idx))
				return false;
			String line = lines.get(idx).trim();
			return line.equals(START_COMMENT) || line.equals(END_COMMENT)
					|| line.startsWith(BEGIN_COMMENT_PREFIX);
		}

		// Is the given line an empty line ?
		private boolean isBlankLine(int idx) {
			if (this.lines == null || !isValidIdx(idx))
				return false;
			String line = lines.get(idx).trim();
			return line.isEmpty();
		}

		// Is the given line an environment variable assignment ?
		private boolean isVariableLine(int idx) {
			if (this.lines == null || !isValidIdx(idx))
				return false;
			String line = lines.get(idx);
			// Any line containing "=" counts as an assignment, comments included, because the
			// leading ".*" makes the blank and tab parts optional.
			return line.trim().matches("^.*[ \t]*=[ \t]*.*$");
		}

		// Find the index in the file content of the given variable name.
		// Returns -1 if the name does not exist yet in the file.
		private int getInsertIdx(String varName) {
			// Only the first matching assignment is returned; later duplicates of the name are
			// left alone.
			int insertIdx = -1;
			// Extract the variable name of the variable assignment
			// n=v or n =v => n
			Pattern p = Pattern.compile("^(.*?)[ \t]*=[ \t]*.*$");
			for (int l = 0; l < lines.size(); l++) {
				// Ignore comments and blank lines
				if (isCommentLine(l) || isBlankLine(l) || !isVariableLine(l)) {
					continue;
				}
				String line = lines.get(l);
				Matcher m = p.matcher(line.trim());

				if (m.matches()) {
					String foundVar = m.group(1).trim();
					if (foundVar.equals(varName)) {
						insertIdx = l;
						break;
					}
				}
			}
			return insertIdx;
		}

		// Get the list of comments just before idx.
		// Stops at the previous variable assignment.
		private ArrayList<String> getCommentsBeforeIdx(int idx) {
			// Collects installer comments (markers and tags) nearest first, skipping blank lines.
			// Any line containing "=" ends the scan, and a tagged comment that contains "=" is
			// collected first and then ends it.
			ArrayList<String> comments = new ArrayList<String>();
			for (int l = idx - 1; l >= 0; l--) {
				String line = lines.get(l);
				if (isBlankLine(l))
					continue;
				if (isCommentLine(l)) {
					comments.add(line);
				}
				if (isVariableLine(l)) {
					// This is no more a comment section
					break;
				}
			}
			return comments;
		}

		// Get the list of comments just after idx.
		private ArrayList<String> getCommentsAfterIdx(int idx) {
			ArrayList<String> comments = new ArrayList<String>();
			for (int l = idx + 1; l < lines.size(); l++) {
				String line = lines.get(l);
				if (isBlankLine(l))
					continue;
				if (isCommentLine(l)) {
					comments.add(line);
				}
				if (isVariableLine(l)) {
					// This is no more a comment section
					break;
				}
			}
			return comments;
		}

		// Removes a comment just before idx.
		// Returns true if removed
		private boolean removeCommentBefore(int idx, String comment) {
			for (int k = idx - 1; k >= 0; k--) {
				String currentLine = lines.get(k);
				if (isBlankLine(idx))
					continue;
				if (isVariableLine(k)) {
					// This is no more a comment section
					return false;
				}
				if (currentLine.equals(comment)) {
					lines.remove(k);
					return true;
				}
			}
			return false;
		}

		// Removes a comment just after idx.
		private void removeCommentAfter(int idx, String comment) {
			for (int k = idx + 1; k < lines.size(); k++) {
				String currentLine = lines.get(k);
				if (isBlankLine(idx))
					continue;
				if (isVariableLine(k)) {
					// This is no more a comment section
					return;
				}
				if (currentLine.equals(comment)) {
					lines.remove(k);
				}
			}
		}

		// Gets the value of a variable assignment
		private String getExistingVarValue(String line) {
			String varValue = "";
			// The value is the text after the first "=": "A=b=c" yields "b=c".
			Pattern p = Pattern.compile("^.*?[ \t]*=[ \t]*(.*)$");
			Matcher m = p.matcher(line);
			if (m.matches()) {
				varValue = m.group(1);
			}
			return varValue;
		}

		/**
		 * Process a variable name assignement install or uninstall
		 * 
		 * @param configureTaskName
		 *            the ant task name for the comments
		 * @param installationId
		 *            the id of the installation
		 * @param varName
		 *            the environment variable name
		 * @param varValue
		 *            the environment variable value
		 * @param augment
		 *            true to add the assignment, false to remove it
		 */
		public void processLine(String configureTaskName, String installationId,
				String varName, String varValue, boolean augment) {
			// Install rewrites the first existing assignment of the name in place rather than
			// adding a second one.
			int insertionIdx = getInsertIdx(varName);

			// Add the variable assignement
			if (augment) {
				// Not found, add a comment and the variable assignment
				if (insertionIdx == -1) {
					// New blocks go at the end of the file as start marker, tag, assignment, end
					// marker.
					String beginComment = getBeginComment(configureTaskName,
							installationId);
					String newLine = START_COMMENT;
					lines.add(newLine);

					newLine = beginComment;
					lines.add(newLine);

					newLine = varName + "=" + varValue;
					lines.add(newLine);
					lines.add(END_COMMENT);
				} else {
					// This variable exists: look if this value contains
					// installer's comments
					ArrayList<String> beforeComments = getCommentsBeforeIdx(insertionIdx);
					ArrayList<String> afterComments = getCommentsAfterIdx(insertionIdx);
					String beginComment = getBeginComment(configureTaskName,
							installationId);

					// Check if existing value matches provided variable value
					String line = lines.get(insertionIdx);
					String oldVarValue = getExistingVarValue(line);
					// Warns only when the value changes and this installation has not tagged the
					// line already. The value is overwritten either way.
					if (!varValue.equals(oldVarValue)
							&& !beforeComments.contains(beginComment)) {
						warnDuplicate(varName, oldVarValue);
					}
					// Each marker is inserted above the assignment only if it is not already among
					// the comments before it. insertionIdx++ keeps the index on the assignment.
					if (!beforeComments.contains(START_COMMENT)) {
						lines.add(insertionIdx++, START_COMMENT);
					}
					if (!beforeComments.contains(beginComment)) {
						lines.add(insertionIdx++, beginComment);
					}
					String newLine = varName + "=" + varValue;
					lines.set(insertionIdx, newLine);
					// Trim following lines to avoid multiline values
					if (line.endsWith("\\")) {
						int nextIdx = insertionIdx + 1;
						while (nextIdx < lines.size()) {
							String nextLine = lines.get(nextIdx);
							lines.remove(nextIdx);
							if (!nextLine.endsWith("\\")) {
								break;
							}
						}
					}
					// Moves past the assignment so the end marker lands directly after it.
					insertionIdx++;
					if (!afterComments.contains(END_COMMENT)) {
						lines.add(insertionIdx++, END_COMMENT);
					}
				}
			} else {
				if (insertionIdx != -1) {
					ArrayList<String> beforeComments = getCommentsBeforeIdx(insertionIdx);
					ArrayList<String> afterComments = getCommentsAfterIdx(insertionIdx);
					String beginComment = getBeginComment(configureTaskName,installationId);
					// Only this installation's own tag is removed. When it is found and removed,
					// the assignment shifts up one line.
					if (beforeComments.contains(beginComment)) {
						//clean the begin comment
						boolean removed = removeCommentBefore(insertionIdx,	beginComment);
						if (removed)
							insertionIdx--;
						beforeComments.remove(beginComment);
					}
					// if only the markup comment is remaining before, all
					// the comments must be removed
					if (beforeComments.size() == 1
							|| (!beforeComments.isEmpty() && beforeComments.get(0).equals(START_COMMENT))) {
						// cleaning the top
						boolean removed = removeCommentBefore(insertionIdx,	START_COMMENT);
						if (removed)
							insertionIdx--;
						if (afterComments.contains(END_COMMENT))
							removeCommentAfter(insertionIdx, END_COMMENT);
						lines.remove(insertionIdx);
					}
				}
			}
		}
	}

	/**
	 * Sets variable
	 * 
	 * @param filename
	 *            filename envs file to write
	 * @param fallbackFilename
	 *            the file to try to read from if filename does not exist
	 * @param installationId
	 *            id property for common
	 * @param configureTaskName
	 *            Ant task name to write into comments
	 * @param variables
	 *            Environment variables to be added
	 * @throws Exception
	 * @throws ConfigurationWriteException
	 */
	public static void mainInstall(File filename, File fallbackFilename,
			String installationId, String configureTaskName,
			HashMap<String, String> variables) throws Exception,
			ConfigurationWriteException {
		ArrayList<String> lines;
		boolean configFileExists = false;
		try {
			if (filename.exists()) {
				lines = readFile(filename);
				configFileExists = true;
			} else if (fallbackFilename.exists()) {
				lines = readFile(fallbackFilename);
			} else {
				lines = new ArrayList<String>();
			}
			LineHelper lineHelper = new LineHelper(lines);
			// HashMap iteration order is unspecified, so blocks for several new variables are
			// appended in no fixed order.
			for (String varName : variables.keySet()) {
				String varValue = variables.get(varName);
				lineHelper.processLine(configureTaskName, installationId,
						varName, varValue, true);
			}

		} catch (Exception e) {
			throw e;
		}
		try {
			// Directory and file creation is requested only when the target did not exist before
			// reading, even if the content came from the fallback file.
			writeFile(lines, filename, !configFileExists);
		} catch (Exception e) {
			throw new ConfigurationWriteException(e);
		}
	}

	/**
	 * Undoes changes to envvars file that were made by the caller. We assume
	 * that we never modify shared anything inherited from the base server, it
	 * is considered immutable
	 * 
	 * @param filename
	 *            envvars file that was previously modified
	 * @param installationId
	 *            id property for common
	 * @param configureTaskName
	 *            Ant task name to write into comments
	 * @param variables
	 *            Environment variables to be removed
	 * @throws Exception
	 * @throws ConfigurationWriteException
	 * 
	 */
	public static void mainUninstall(File filename, String installationId,
			String configureTaskName, HashMap<String, String> variables)
			throws Exception, ConfigurationWriteException {
		ArrayList<String> lines;
		try {

			if (filename.exists()) {
				lines = readFile(filename);
			} else {
				lines = new ArrayList<String>();
			}
			LineHelper lineHelper = new LineHelper(lines);
			for (String varName : variables.keySet()) {
				String varValue = variables.get(varName);
				lineHelper.processLine(configureTaskName, installationId,
						varName, varValue, false);
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			// Uninstall never asks for directory creation. A missing target is written back as an
			// empty file when its directory exists.
			writeFile(lines, filename, false);
		} catch (Exception e) {
			throw new ConfigurationWriteException(e);
		}
	}

	// Warns that an environment duplicate has been found in the file
	private static void warnDuplicate(String varName, String oldValue) {
		// Reported on standard output only; processing continues.
		System.out.println("Warning :");
		System.out
				.println(MessageFormat
						.format("Environment variable ''{0}'' was found in configuration file but with a different value : ''{1}''.",
								varName, oldValue));
	}

	private static String getBeginComment(String configureTaskName,
			String installationId) {
		return "# Added by the IBM MobileFirst <" + configureTaskName
				+ "> task for id '" + installationId + "'";
	}

	private static ArrayList<String> readFile(File file) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedInputStream instream = new BufferedInputStream(
				new FileInputStream(file));
		BufferedReader in = new BufferedReader(new InputStreamReader(instream,
				encoding));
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

	private static void writeFile(List<String> lines, File file,
			boolean needCreateFile) throws ConfigurationWriteException {
		try {
			if (needCreateFile) {
				File targetDir = file.getParentFile();
				// Creates the parent dir if missing.
				if (targetDir != null) {
					if (!targetDir.exists()) {
						if (!targetDir.mkdirs()) {
							throw new IOException("Cannot create directory "
									+ targetDir);
						}
					}
					if (!file.exists() && targetDir.canWrite()) {
						file.createNewFile();
					}
				}
			}
			BufferedOutputStream outstream = new BufferedOutputStream(
					new FileOutputStream(file));
			Writer out = new OutputStreamWriter(outstream, encoding);
			try {
				for (String line : lines) {
					out.write(line);
					// Every line, including the last, ends in CRLF on Windows hosts and LF
					// elsewhere, whatever endings the file had before.
					if (File.separatorChar == '\\') {
						out.append('\r');
					}
					out.append('\n');
				}
			} finally {
				out.flush();
				out.close();
				outstream.close();
			}
		} catch (IOException ioe) {
			throw new ConfigurationWriteException(ioe);
		}
	}
}
