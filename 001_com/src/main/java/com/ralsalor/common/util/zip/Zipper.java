package com.ralsalor.common.util.zip;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes a ZIP archive to the given stream. close() finishes the archive and also closes that
 * stream.
 */
public class Zipper implements Closeable {

	private static final Logger logger = Logger.getLogger(Zipper.class.getName());

	private final OutputStream outputStream;
	private final ZipOutputStream zipStream;
	private String zipFileComment = null;

	/**
	 * Built on the first call and reused afterwards.
	 */
	private static String paddingString = null;
	private static final int PADDING_LENGTH = 512;

	/**
	 * Constructs the Zipper instance writing the ZIP content to the given stream.
	 * 
	 * @param os the stream the ZIP content is written to
	 */
	public Zipper(OutputStream os) {
		this.outputStream = os;
		this.zipStream = new ZipOutputStream(outputStream);
	}

	/**
	 * The comment is stored only when close() runs.
	 */
	public Zipper(OutputStream os, String comment) {
		this(os);

		this.zipFileComment = comment;
	}

	public void addFolder(File folder, Set<String> excludeFileNames) throws IOException {
		addFolder(folder, "", true, excludeFileNames, false);
	}

	/**
	 * If the given flag value is true, the folder's own name is used as the root path of its entries in the ZIP file.
	 * If the flag value is false, only the folder's contents are added at the root of the ZIP file.
	 */
	public void addFolder(File folder, boolean includeDirectoryInZip) throws IOException {
		// Worked example: with true, folder "www" yields entries "www/a.js"; with false, the entry
		// is "a.js".
		if(includeDirectoryInZip){
			addFolder(folder, folder.getName(), true, null, false);
		}else{
			addFolder(folder);
		}

	}

	/**
	 * Add folder in ZIP. This method calls addFolder(folder, "", true, null, false), see that method for details.
	 *
	 * @param folder The folder whose contents will be added in the ZIP
	 * @throws IOException
	 */
	public void addFolder(File folder) throws IOException {
		addFolder(folder, "", true, null, false);
	}

	public void addFolder(String srcFolderPath, String pathInZip, boolean isRecursivelyPackSubdirectories, Set<String> excludeFileNames) throws IOException {
		addFolder(new File(srcFolderPath), pathInZip, isRecursivelyPackSubdirectories, excludeFileNames, false);
	}

	/**
	 * Recursively add folder in ZIP.<br>
	 * For example if </code>folder</code> is <i>C:\mydir\temp</i> and there are <i>processed/first.txt, second.txt</i> then to call addFolder by passing
	 * <code>pathInZip</code> to be
	 * <ul>
	 * <li><b>current folder or null</b>: then results are processed/first.txt, second.txt.</li>
	 * <li><i>newfolder</i>: results are <i>newfolder/processed/first.txt, newfolder/second.txt</i>.</li>
	 * <li><i>clear/static</i>: results are <i>clear/static/processed/first.txt,clear/static/second.txt</i>.</li>
	 * </ul>
	 *
	 * @param srcFolder - a file object, can't be a single file path.
	 * @param pathInZip Entry in ZIP under which the folder contents are placed. This does not
	 * check for collision of pathInZip.
	 * @param isRecursivelyPackSubdirectories Should sub-directories be recursively packed
	 * @param excludeFileNames null acceptable
	 * @throws IOException
	 */
	public void addFolder(File srcFolder, String pathInZip, boolean isRecursivelyPackSubdirectories, Set<String> excludeFileNames) throws IOException {
		addFolder(srcFolder, pathInZip, isRecursivelyPackSubdirectories, excludeFileNames, false);
	}

	/**
	 * Recursively add folder in ZIP.<br>
	 * For example if </code>folder</code> is <i>C:\mydir\temp</i> and there are <i>processed/first.txt, second.txt</i> then to call addFolder by passing
	 * <code>pathInZip</code> to be
	 * <ul>
	 * <li><b>current folder or null</b>: then results are processed/first.txt, second.txt.</li>
	 * <li><i>newfolder</i>: results are <i>newfolder/processed/first.txt, newfolder/second.txt</i>.</li>
	 * <li><i>clear/static</i>: results are <i>clear/static/processed/first.txt,clear/static/second.txt</i>.</li>
	 * </ul>
	 *
	 * @param srcFolder - a file object, can't be a single file path.
	 * @param pathInZip Entry in ZIP under which the folder contents are placed. This does not
	 * check for collision of pathInZip.
	 * @param isRecursivelyPackSubdirectories Should sub-directories be recursively packed
	 * @param excludeFileNames null acceptable
	 * @param skipHiddenFiles skips files that have their "hidden" attribute set to true
	 * @throws IOException
	 */
	public void addFolder(File srcFolder, String pathInZip, boolean isRecursivelyPackSubdirectories, Set<String> excludeFileNames, boolean skipHiddenFiles) throws IOException {
		addFolderToZip(srcFolder, pathInZip, isRecursivelyPackSubdirectories, false, excludeFileNames, skipHiddenFiles);
	}

	/**
	 * A directory here goes to the private addFolder(File, String), which adds only the
	 * directory's own entry, not its contents. A file is stored under folderInZip + "/" + name,
	 * and with folderInZip "" the leading slash is stripped.
	 */
	public void addFile(File file, String folderInZip) throws IOException {
		if ( file.isDirectory() ) {
			addFolder( file, folderInZip );
		}
		else {
			addFileContentToZip( file, folderInZip + "/" + file.getName() );
		}
	}

	private void addFileContentToZip(File file, String pathInZip) throws IOException
	{
		final byte[] buf = new byte[1024];

		//replace all occurance of "\\" with "/" in file path
		pathInZip = pathInZip.replace('\\', '/');

		//make sure we have no slash\backslash at the begining
		if (pathInZip.startsWith("/") || pathInZip.startsWith("\\")) {
			pathInZip = pathInZip.substring(1);
		}

		// putNextEntry throws ZipException for a name already written to this archive.
		ZipEntry zipEntry = new ZipEntry(pathInZip);
		zipStream.putNextEntry(zipEntry);
		//close the input stream in any case to prevent resource leak
		InputStream in = null;
		try {
			// A directory gets an entry with no data; its name must end with '/' for
			// ZipEntry.isDirectory to report it.
			if(file.isDirectory()){
				//get input stream from empty byte array
				in = new ByteArrayInputStream(new byte[0]);
			}else{
				//get input stream from file
				in = new BufferedInputStream(new FileInputStream(file));
			}

			//copy the content into the ZIP entry
			int len;
			while ((len = in.read(buf)) > 0) {
				zipStream.write(buf, 0, len);
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		//close the ZIP Entry
		zipStream.closeEntry();
	}

	/**
	 * The input is read to its end but not closed; it stays the caller's to close.
	 */
	public void addFileContentToZip(final InputStream input, String pathInZip) throws IOException
	{
		final byte[] buf = new byte[1024];

		//replace all occurance of "\\" with "/" in file path
		pathInZip = pathInZip.replace('\\', '/');

		//make sure we have no slash\backslash at the begining
		if (pathInZip.startsWith("/") || pathInZip.startsWith("\\")) {
			pathInZip = pathInZip.substring(1);
		}

		ZipEntry zipEntry = new ZipEntry(pathInZip);
		zipStream.putNextEntry(zipEntry);

		InputStream in = input;
		//copy the content into the ZIP entry
		int len;
		while ((len = in.read(buf)) > 0) {
			zipStream.write(buf, 0, len);
		}
		//close the ZIP Entry
		zipStream.closeEntry();
	}

	/**
	 * An empty array produces an empty entry.
	 */
	public void addFileContentToZip(final byte[] input, String pathInZip) throws IOException
	{
		final InputStream inStream = new ByteArrayInputStream(input);
		addFileContentToZip(inStream, pathInZip);
		inStream.close();
	}

	@Override
	public void close() throws IOException{
		// setComment must run before the stream is closed, because the comment is written when the
		// archive is finished. Closing zipStream also closes outputStream, so the second close
		// does nothing.
		try {
			if (zipFileComment != null) {
				zipStream.setComment(zipFileComment);
			}
			zipStream.finish();
			zipStream.flush();
			outputStream.flush();
		} finally {
			IOUtils.closeQuietly(zipStream);
			IOUtils.closeQuietly(outputStream);
		}
	}

	static class FileData {
		private File file;
		private String relativePath;

		public FileData(File file, String relativePath) {
			this.file = file;
			this.relativePath = relativePath;
		}

		public File getFile() {
			return file;
		}

		public String getRelativePath() {
			return relativePath;
		}
	}

	/**
	 * Every caller here passes false for shouldIncludeSrcFolderInZip. With true, the folder's own
	 * entry is added and its name is appended to pathInZip.
	 */
	private void addFolderToZip(File srcFolder, String pathInZip, boolean isRecursivelyPackSubdirectories, boolean shouldIncludeSrcFolderInZip, Set<String> excludeFileNames, boolean skipHiddenFiles) throws IOException {
		if (logger.isLoggable(Level.FINE)) {logger.entering("Zipper", "addFolderToZip");}

		//fix path in ZIP if empty or already a '.'
		if (pathInZip == null || pathInZip.equals(".")) {
			pathInZip = "";
		}

		if (shouldIncludeSrcFolderInZip) {
			addFolder(srcFolder, pathInZip);
		}

		//recursively pack subdirectories
		if (isRecursivelyPackSubdirectories) {
			if (logger.isLoggable(Level.FINE)) {logger.fine("addFolderToZip doing recursive scan" + srcFolder.toString());}

			// Only files are listed, so empty subdirectories produce no entries.
			List<FileData> fileList = getAllFilesSorted(srcFolder, null);

			if (shouldIncludeSrcFolderInZip) {
				pathInZip += "/" + srcFolder.getName();
			}

			//handle each file
			for (FileData nextFile : fileList) {
				// The canonical file resolves symbolic links, so the exclusion and hidden checks
				// see the name of the link target. Exclusion compares file names only, so a
				// directory name in excludeFileNames never drops that directory's files.
				File fileToZip = nextFile.getFile().getCanonicalFile();

				if (logger.isLoggable(Level.FINER)) {logger.finer("reading " + fileToZip.toString());}

				if (excludeFileNames != null  &&  excludeFileNames.contains(fileToZip.getName())) {
					if (logger.isLoggable(Level.FINER)) {logger.finer("skipping (excluided) " + fileToZip.toString());}

					continue;
				}

				if (skipHiddenFiles && fileToZip.isHidden()) {
					if (logger.isLoggable(Level.FINER)) {logger.finer("skipping (hidden) " + fileToZip.toString());}

					continue;
				}

				//path in zip file per file
				String filePathInZip = pathInZip + nextFile.getRelativePath();

				if (logger.isLoggable(Level.FINER)) {logger.finer("zipping " + filePathInZip);}

				addFileContentToZip(fileToZip, filePathInZip);
			}
		}
	}

	private void addFolder(File folder, String pathInZip) throws IOException {
		addFileContentToZip(folder, pathInZip + "/" + folder.getName() + "/");
	}

	/**
	 * Returns a string of 512 spaces.
	 */
	public static String getPaddingString() {
		if (paddingString == null) {
			StringBuilder padding = new StringBuilder(PADDING_LENGTH);
			for (int i = 0; i < PADDING_LENGTH; i++) {
				padding.append(' ');
			}
			paddingString = padding.toString();
		}

		return paddingString;
	}

	/**
	 * Assumes file lies under folder. Worked example: folder "/src" and file "/src/a/b.txt" give
	 * "/a/b.txt".
	 */
	private static String getRelativPath(File folder, File file) {
		String relativePath = file.getAbsolutePath().substring(folder.getAbsolutePath().length()).replace('\\', '/');

		return relativePath;
	}

	public static List<FileData> getAllFilesSorted(File folder, FileFilter fileFilter) {
		return getAllFilesSorted(folder, folder, fileFilter);
	}

	/**
	 * A missing folder, or a folder whose listFiles returns null, contributes nothing. Directories
	 * are always descended into, because fileFilter is applied to files only.
	 */
	private static List<FileData> getAllFilesSorted(File rootFolder, File folder, FileFilter fileFilter){
		List<FileData> res = new ArrayList<FileData>();
		if(!folder.exists()){
			return res;
		}
		File files[] = folder.listFiles();
		if(files != null){
			for(File f : files){
				if(!f.isDirectory()){
					if (fileFilter == null || fileFilter.accept(f)) {
						res.add(new FileData(f, getRelativPath(rootFolder, f)));
					}
				}else{
					res.addAll(getAllFilesSorted(rootFolder, f, fileFilter));
				}
			}
		}
		// The sort ignores case, so the entry order does not depend on how the file system lists
		// files. Worked example: '.' sorts before '/', so "/a.txt" comes before "/a/x". Each
		// recursion level sorts its result again.
		Collections.sort(res, new Comparator<FileData>() {
			@Override
			public int compare(FileData o1, FileData o2) {
				String filePath1 = o1.getRelativePath().toLowerCase().replace('\\', '/');
				String filePath2 = o2.getRelativePath().toLowerCase().replace('\\', '/');
				return filePath1.compareTo(filePath2);
			}
		});
		return res;
	}
}
