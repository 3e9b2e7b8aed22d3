package com.ralsalor.common.util.zip;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers for extracting ZIP archives; each entry's resolved file must stay inside the
 * target folder or the extraction stops with an error.
 */
public class UnZipper {

	/**
	 * Extract single zip file into the target location.
	 *
	 * @param zipFile
	 *            the archive
	 * @param targetDir
	 *            directory where to put the unpack files
	 * @param startPathInZip
	 *            the path inside the zip which will be unpacked
	 * @param excludeFileNames
	 *            the excluded files (e.g. META-INF)
	 * @throws IOException
	 */
	public static void unpack(File zipFile, File targetDir, String startPathInZip, Set<String> excludeFileNames, boolean markReadOnly) throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(zipFile));
			unpack(in, targetDir, startPathInZip, excludeFileNames, markReadOnly);
		} finally {
			// The stream is opened here, so it is closed here; the private unpack leaves it open.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Extract single zip file into the target location.
	 *
	 * @param zipFile
	 *            the archive
	 * @param targetDir
	 *            directory where to put the unpack files
	 * @throws IOException
	 */
	public static void unpack(File zipFile, File targetDir) throws IOException {
		unpack(zipFile, targetDir, null, null, false);
	}

	/**
	 * Extract the archive provided as binary array into the target file.<br/>
	 * <p>
	 * The empty(no elements) byte array is valid argument.<br/>
	 * The <code>null</code> argument is ignored.<br/>
	 *
	 * @param zipBytesBlob
	 * @param targetFolder
	 * @throws IOException
	 */
	public static void unpack(byte[] zipBytesBlob, File targetFolder) throws IOException {
		// A null array writes nothing. An empty array yields no entries.
		if (zipBytesBlob != null){
			ByteArrayInputStream is = new ByteArrayInputStream(zipBytesBlob);
			ZipInputStream zipStream = new ZipInputStream(is);
			try{
				ZipEntry entry;
				while ((entry = zipStream.getNextEntry()) != null) {
					final String name = entry.getName();
					final File entryFile = new File(targetFolder, name);
					// Rejects entry names such as "../a" that would resolve outside targetFolder.
					checkInsideFolder(new File(targetFolder, ""), entryFile, name);
					if (entry.isDirectory()) {
						File newFolder = entryFile;
						if (!newFolder.exists()) {
							newFolder.mkdirs();
						}
					} else {
						// copyToFile creates missing parent directories, truncates an existing
						// file and leaves the zip stream open for the next entry.
						FileUtils.copyToFile(zipStream, entryFile);
					}
				}
			} finally {
				IOUtils.closeQuietly(zipStream);
			}
		}
	}

	/**
	 * Extract single zip file into the target location folder. This method copy all zip entries for the given stream, without any path modification.
	 *
	 * @param zipInputStream
	 *            stream for the archive
	 * @param targetDir
	 *            directory where to put the unpack files
	 */
	public static void unpack(InputStream zipInputStream, File targetDir) {
		unpack(zipInputStream, targetDir, null, null, false);
	}

	/**
	 * Extract a specific entry from a zip file into the target location.
	 * @param in
	 * 		Zip file stream
	 * @param targetDir
	 * 		Target extracted file directory
	 * @param fileName
	 * 		Zip entry which should be extracted
	 */
	public static void unpack(InputStream in, File targetDir, String fileName) {
		// Every entry whose name matches is written, and a later duplicate overwrites the earlier
		// file. If nothing matches, targetDir is left untouched. The stream in is not closed here.
		try {
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null){
				// The match is exact and case-sensitive, against the full path inside the archive.
				if (entry.getName().equals(fileName)){
					File extractFile = new File(targetDir.getPath()+"/"+fileName);
					checkInsideFolder(new File(targetDir.getPath()+"/"), extractFile, fileName);
					FileUtils.copyToFile(zin, extractFile);
				}
			}
		} catch (FileNotFoundException e){
			throw new UnZipperException("Failed to unzip files. " + e.getMessage(), e);
		} catch (IOException e){
			throw new UnZipperException("Failed to unzip files. " + e.getMessage(), e);
		}
	}

	/**
	 * Extract a specific entry from a zip file into the target output stream.
	 * @param in
	 * 		Zip file stream
	 * @param out
	 * 		Output stream which will be used to output the specific entry of the zip.
	 * @param fileName
	 * 		Zip entry which should be extracted
	 */
	public static void unpack(InputStream in, OutputStream out, String fileName) {
		try {
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null){
				if (entry.getName().equals(fileName)){
					// out is closed after the copy, so the caller gets it back closed.
					IOUtils.copy(zin, out);
					out.flush();
					out.close();
				}
			}
		} catch (FileNotFoundException e){
			throw new UnZipperException("Failed to unzip files. " + e.getMessage(), e);
		} catch (IOException e){
			throw new UnZipperException("Failed to unzip files. " + e.getMessage(), e);
		}
	}

	/**
	 * Extract a specific entry from a zip file into a byte array
	 * @param in
	 * 		Zip file stream
	 * @param fileName
	 * 		Zip entry which should be extracted
	 * @return Byte array of a specific entry of the zip file
	 */
	public static byte[] unpack (InputStream in, String fileName) {
		// An entry that is not found yields an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		unpack(in, out, fileName);
		return out.toByteArray();
	}

	/**
	 * Shared core of the file-based overloads. It never closes in, so closing it is the caller's
	 * job. Exclusion is tested before the prefix, against the full entry name.
	 */
	private static void unpack(InputStream in, File targetDir, String startPathInZip, Set<String> excludeFileNames, boolean markReadOnly) {
		try {
			ZipInputStream zin = new ZipInputStream(in);

			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (excludeFileNames != null && shouldExcludeEntry(entry, excludeFileNames)) {
					continue;
				}

				// This is a plain string prefix, so with startPathInZip "www" both "www/a.js" and
				// "wwwroot/b" pass.
				if (startPathInZip != null && !entry.getName().startsWith(startPathInZip)) {
					continue;
				}

				String extractFilePath = "";
				if (startPathInZip != null) {
					// Worked example: with startPathInZip "www", entry "www/js/a.js" becomes
					// "/js/a.js"; the leading separator is removed below, giving "js/a.js".
					extractFilePath += entry.getName().substring(startPathInZip.length());
				} else {
					extractFilePath += entry.getName();
				}
				// Only one leading separator is removed, which keeps the path relative to
				// targetDir.
				if (extractFilePath.startsWith("/") || extractFilePath.startsWith("\\"))
				{
					extractFilePath = extractFilePath.substring(1);
				}

				File extractFile = new File(targetDir.getPath() + File.separator + extractFilePath);
				// The check resolves the stripped path, but the error reports the entry name as
				// stored in the archive.
				checkInsideFolder(new File(targetDir.getPath() + File.separator), extractFile, entry.getName());
				if (entry.isDirectory()) {
					if (!extractFile.exists()) {
						FileUtils.forceMkdir(extractFile);
					}
				} else {
					FileUtils.copyToFile(zin, extractFile);

					// Only files are made read-only; directories stay writable, and the result of
					// setWritable is ignored.
					if(markReadOnly)
						extractFile.setWritable(false);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, its superclass. Both are
			// rethrown as the unchecked UnZipperException.
			throw new UnZipperException("Failed to unzip files. " + e.getMessage(), e);
		} catch (IOException e) {
			throw new UnZipperException("Failed to unzip files. " + e.getMessage(), e);
		}

	}

	/**
	 * Combined split files together based solely on file name assumptions. The resulting joined file is written next to
	 * the split files, named after the base name with ".joined" appended. The caller is responsible for cleaning up the
	 * resulting file after it is no longer needed The split files follow
	 * the naming convention base.zip will become base.zip.001, base.zip.002,
	 * base.zip.003, etc. for the split parts. The search stops at the first missing part.
	 * IOExceptions that happen during the joining process are thrown.
	 * Notice: it is expected that at least one split file part exists (base.zip.001).
	 * If no part is found, the resulting joined file is empty.
	 *
	 * @param zipFileBaseName
	 *            The zip file name. For the split files, this should be the
	 *            name of the split file with ".001" stripped off. the resulting
	 *            file will be placed in the same directory as the split files.
	 * @throws IOException
	 *             if reading the split files or writing the joined file fails
	 * @return File of the joined split file
	 */
	public static File joinSplitFile(File zipFileBaseName) throws IOException {
		// Parts are opened in order .001, .002 and so on. Given .001, .002 and .004, only the
		// first two are joined.
		boolean keepSearching = true;
		int currentFile = 1;
		Vector<InputStream> inputStreamsOfSplitFiles = new Vector<InputStream>();
		while (keepSearching) {
			File currentSearch = null;
			// the base file itself would only be taken for index 0; numbering starts at .001
			if (currentFile == 0 && zipFileBaseName.exists()) {
				currentSearch = zipFileBaseName;
			} else {
				// Worked example: %03d turns 7 into ".007"; from 1000 on there are four digits, as
				// in ".1000".
				currentSearch = new File(zipFileBaseName.getAbsolutePath() + "." + String.format("%03d", currentFile)); //$NON-NLS-1$//$NON-NLS-2$
			}

			if (currentSearch.exists()) {
				inputStreamsOfSplitFiles.add(new FileInputStream(currentSearch));
				currentFile++;
			} else {
				keepSearching = false;
			}

		}
		File joinedName = new File(zipFileBaseName.getAbsolutePath() + ".joined");
		// SequenceInputStream reads the parts in order and closes each one when it is used up;
		// closing it closes any parts that remain.
		SequenceInputStream joinedInputStream = new SequenceInputStream(inputStreamsOfSplitFiles.elements());
		FileOutputStream os = null;
		try {
			// An existing ".joined" file is overwritten.
			os = FileUtils.openOutputStream(joinedName);
			IOUtils.copy(joinedInputStream, os);
		} finally {
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(joinedInputStream);
		}
		return joinedName;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so that base "/tmp/out" accepts "/tmp/out/a" but not "/tmp/outside". The base itself is
	 * accepted as a target.
	 */
	private static void checkInsideFolder(File baseFolder, File target, String entryName) throws IOException {
		String basePath = baseFolder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
	}

	/**
	 * Worked example: the name "META-INF" excludes "META-INF/MANIFEST.MF" and "a/META-INF/x". The
	 * endsWith test is a plain suffix match, so "notes.txt" also excludes "old-notes.txt".
	 */
	private static boolean shouldExcludeEntry(ZipEntry entry, Set<String> excludeFileNames) {
		for (String name : excludeFileNames) {
			if (entry.getName().contains(name + "/") || entry.getName().endsWith(name)) {
				return true;
			}
		}
		return false;
	}
}
