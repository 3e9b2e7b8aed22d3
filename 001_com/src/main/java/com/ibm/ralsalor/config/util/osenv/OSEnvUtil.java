package com.ibm.ralsalor.config.util.osenv;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.exec.ExecException;
import com.ibm.ralsalor.config.util.exec.ExecProgressWatcher;
import com.ibm.ralsalor.config.util.exec.ExecResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Operating-system-dependent utilities.
 *
 */
public class OSEnvUtil {

  /**
   * Make constructor private, for a pure class
   */
  private OSEnvUtil() {
  }

  /**
   * Convert a given local file name or partial URL (relative to a processor-dependent root) into a file URL. The
   * resulting URL must not necessarily refer to an existing resource. The result of conversion is not necessarily the
   * same as returned by <code>new File(filename).toURI().toURL()</code> because that method resolves relative file
   * names relative to the current working directory, while this method may resolve them relative to some other location
   * (in a servlet or unit test, for example).
   *
   * @param filename a file name
   * @return the converted URL
   * @throws MalformedURLException
   * @see #convertFilenameToAbsoluteURL(String)
   */
  public static URL convertFilenameToURL(String filename) throws MalformedURLException {
    try {
      // The three-argument URI constructor quotes characters that are illegal in a URI, so "a
      // b.txt" becomes "file:a%20b.txt". A relative name stays relative, as an opaque URI.
      return new URI("file", filename.replace(File.separatorChar, '/'), null).toURL();
    }
    catch (URISyntaxException e) {
      // Fall back to a plain "file:" URL
      return new URL("file:" + filename);
    }
  }

  /**
   * Convert a given local file name or partial URL (relative to a processor-dependent root) into an absolute file URL.
   * The resulting URL must not necessarily refer to an existing resource.
   *
   * @param filename a file name
   * @return the converted URL
   * @throws MalformedURLException
   * @see #convertFilenameToURL(String)
   */
  public static URL convertFilenameToAbsoluteURL(String filename) throws MalformedURLException {
    // A relative name is resolved against the current working directory. File.toURI() appends a
    // slash if the file is an existing directory.
    return new File(filename).toURI().toURL();
  }

  /**
   * Convert a file URL to a file name, possibly relative.
   *
   * @param url a file URL
   * @return the corresponding file name
   * @throws IllegalArgumentException if the URL is not a file URL
   */
  public static String convertFileURLToFilename(URL url) {
    // A null url throws a NullPointerException here.
    if (!"file".equals(url.getProtocol()))
      throw new IllegalArgumentException("not a file URL: " + url);
    // A Windows drive path such as "E:/path/to/file" gets a leading slash, becoming
    // "/E:/path/to/file". Without it, the URI parse below would read "E" as a scheme.
    String path = url.getPath();
    // Work around non-conformant file: URLs like "file:E:/path/to/file",
    // "file:/z:/path/to/file", "file:/C|/path/to/file", etc.,
    // or escaped URLs like file:/path/to/%24somefile.jar
    if (File.separatorChar != '/' &&
        path.length() >= 2 &&
        path.charAt(1) == ':' &&
        Character.isLetter(path.charAt(0)) &&
        (path.length() == 2 || path.charAt(2) == '/' || path.charAt(2) == File.separatorChar))
      path = "/" + path;
    try {
      // Decodes percent escapes, so "/path/to/%24somefile.jar" becomes "/path/to/$somefile.jar".
      // If the path is not valid URI syntax, it is kept undecoded.
      String unescaped = new URI(path).getPath();
      if (unescaped != null)
        path = unescaped;
    }
    catch (URISyntaxException e) {
    }
    // On Windows "/D:/path/to/file" becomes "D:\path\to\file", and any other path only has its
    // slashes replaced. Where the separator is '/', the path is returned as is.
    return File.separatorChar != '/' ?
        (path.length() >= 3 &&
        path.charAt(0) == '/' &&
        path.charAt(2) == ':' &&
        Character.isLetter(path.charAt(1))) ?
        /*
         * Strip the first slash in a URL-encoded path like "/D:/path/to/file".
         */
        path.substring(1).replace('/', File.separatorChar) :
        path.replace('/', File.separatorChar) :
      path;
  }

  /**
   * Returns the class path entry that contains the given resource, as obtained from the given class loader.
   *
   * @param resourceName the name of a resource relative to the class path,
   * such as "com/ibm/ralsalor/config/util/osenv/OSEnv.class"
   * @param classLoader the given class loader
   * @return the class path entry referring to the given resource that was obtained from the given class loader, or null
   * if no such resource or class path entry is found
   */
  public static String getClassPathEntry(String resourceName, ClassLoader classLoader) {
    // Find the source of the class package
    URL classURL = classLoader.getResource(resourceName);
    if (classURL == null)
      return null;
    // Eclipse and OSGi return pseudo-URLs that name no file. FileLocator.resolve turns them into
    // file: or jar: URLs. If resolution fails, classURL matches neither branch below and null is
    // returned.
    if (classURL.getProtocol().equals("platform") /* Eclipse */ || classURL.getProtocol().startsWith("bundle") /* OSGi */) {
      // Eclipse or an OSGi host: Make sure that we resolve a pseudo-URL to a real one
      // Use reflection to avoid having to depend on OSGi or Eclipse classes to compile and run this code on other platforms
      @SuppressWarnings("rawtypes") Class FileLocatorClass;
      try {
        FileLocatorClass = Class.forName("org.eclipse.core.runtime.FileLocator");
      }
      catch (ClassNotFoundException e) {
        FileLocatorClass = null;
      }
      catch (LinkageError e) {
        FileLocatorClass = null;
      }
      if (FileLocatorClass != null) {
        Method resolveMethod;
        try {
          resolveMethod = FileLocatorClass.getMethod("resolve", URL.class);
        }
        catch (NoSuchMethodException e) {
          e.printStackTrace();
          resolveMethod = null;
        }
        // The method is invoked with a null target, so it is called only if it is static.
        if (resolveMethod != null && (resolveMethod.getModifiers() & Modifier.STATIC) != 0) {
          try {
            classURL = (URL) resolveMethod.invoke(null, classURL);
          }
          catch (IllegalAccessException e) {
            e.printStackTrace();
          }
          catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
          }
          catch (ClassCastException e) {
            e.printStackTrace();
          }
        }
      }
    }
    String classpathEntry = null;
    if (classURL.getProtocol().equals("file")) {
      String classFile = convertFileURLToFilename(classURL);
      // resourceName always uses '/', while classFile uses the platform separator, so the suffix
      // is converted before comparing. The leading separator stops "XA.class" from matching
      // "A.class".
      if (classFile.endsWith(("/" + resourceName).replace('/', File.separatorChar))) {
        // Strip the class name from the class file path to obtain the classpath entry
        classpathEntry = classFile.substring(0, classFile.length() - resourceName.length());
      }
    }
    else if (classURL.getProtocol().equals("jar")) {
      // For a jar: URL the file part looks like "file:/opt/a.jar!/com/x/A.class".
      String classFile = classURL.getFile();
      if (classFile.endsWith("!/" + resourceName)) {
        // Strip the class name from the class file path to obtain the classpath entry
        try {
          // Removes "!/" (2 characters) plus the resource name, which leaves "file:/opt/a.jar".
          // MalformedURLException is an IOException and is caught below.
          URL jarFileURL = new URL(classFile.substring(0, classFile.length() - 2 - resourceName.length()));
          // Only jars on the local file system produce an entry; any other inner protocol gives
          // null.
          if (jarFileURL.getProtocol().equals("file"))
            classpathEntry = convertFileURLToFilename(jarFileURL);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return classpathEntry;
  }

  /**
   * Returns the class path entry that contains the given class.
   *
   * @param clazz a class object
   * @return the class path entry that contains the byte code for the given class, or null if not known
   */
  public static String getClassPathEntry(Class clazz) {
    // Determine the resource name
    String className = clazz.getName();
    // A nested class "a.B$C" maps to "a/B$C.class", which is how it is stored.
    String classRelativeFileName = className.replace('.', '/') + ".class";
    // For a class from the bootstrap loader, getClassLoader() is null and the call fails with a
    // NullPointerException.
    return getClassPathEntry(classRelativeFileName, clazz.getClassLoader());
  }

  /**
   * Returns the class path entry containing the given resource, using the given class as a source of relative resource
   * names.
   *
   * @param resource a resource name
   * @param clazz a class object that is to be used as a source of relative resource names if needed; this class should
   * be in the same jar/directory as the given resource
   * @param relativeEntryInDevEnv the location of the given <code>clazz</code> relative to the top-level classpath entry
   * if running in a development environment; typically "<code>../foo/bar.jar</code>" or "<code>..</code>", for example
   * @return the class path entry containing the given resource (either the entry containing <code>clazz</code> or
   * another sibling entry containing the <code>resource</code>), or null if not found
   */
  public static String getClassPathEntry(String resource, Class clazz, String relativeEntryInDevEnv) {
    String classpathEntryOfClazz = getClassPathEntry(clazz);
    // A directory entry means a development layout. There, relativeEntryInDevEnv is resolved
    // against it; for example "/ws/common/bin/" with "../main.jar" gives
    // "/ws/common/bin/../main.jar". A null entry for clazz makes new File(...) throw a
    // NullPointerException.
    if (new File(classpathEntryOfClazz).isDirectory()) {
      // <CommonJar>/../<MainJar> or <CommonDir>/../<MainDir>
      File nearby = new File(classpathEntryOfClazz, relativeEntryInDevEnv);
      // Anything that is not a directory is opened as a zip. A missing file ends in a printed
      // IOException, then the complaint below.
      if (!nearby.isDirectory()) {
        try {
          ZipFile zip = new ZipFile(nearby);
          try {
            if (zip.getEntry(resource) != null)
              return nearby.getPath();
          }
          finally {
            zip.close();
          }
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      else if (new File(nearby, resource).exists())
        return nearby.getPath();
      // Not found in development environment, complain
      System.err.println("Resource " + resource + " not found in " + nearby);
      Thread.dumpStack();
      return null;
    }
    // Return jar file location
    if (clazz.getClassLoader().getResource(resource) != null)
      return classpathEntryOfClazz;
    return null;
  }

  /**
   * Get a list of resources with names matching the given filter, located in the given entry (directory or zip or jar
   * file).
   *
   * @param commonPrefix either the empty string, or a prefix in the entry, ending with a slash character; for example,
   * "a/b/" for the entry structure /hello/c /hello/a/b/d /hello/a/b/e /hello/a/f the prefix "a/b/" filters
   * "a/b/d" and "a/b/e"
   * @param filter a filter used to restrict the list of resources
   * @param entry a directory or zip/jar file entry to search this resource in
   * @return an array containing the resources matching the filter, in no particular order
   */
  public static String[] getMatchingResources(String commonPrefix, FilenameFilter filter, File entry) {
    // A prefix must be empty or end with '/'; otherwise the zip matching below would also pick up
    // sibling names that merely share the same start.
    if (commonPrefix.length() > 0 && !commonPrefix.endsWith("/"))
      throw new IllegalArgumentException("invalid commonPrefix: " + commonPrefix);
    if (entry.exists()) {
      ArrayList<String> result = new ArrayList<String>();
      if (entry.isDirectory()) {
        File dir = commonPrefix.length() > 0 ? new File(entry, commonPrefix.substring(0, commonPrefix.length() - 1)) : entry;
        // Directory entry: Enumerate filtered resources in directory
        String[] names = dir.list();
        if (names != null) {
          for (String name : names) {
            // The filter receives null as its directory, so filters must decide by name only. Only
            // plain files directly in dir are listed, never subdirectories.
            if (filter.accept(null, name) && !new File(dir, name).isDirectory())
              result.add(commonPrefix + name);
          }
        }
        return result.toArray(new String[result.size()]);
      }
      // Zip file: Enumerate filtered resources in zip file
      try {
        ZipFile zip = new ZipFile(entry);
        try {
          Enumeration<? extends ZipEntry> zes = zip.entries();
          while (zes.hasMoreElements()) {
            ZipEntry ze = zes.nextElement();
            String zeName = ze.getName();
            if (zeName.startsWith(commonPrefix)) {
              String zeBaseName = zeName.substring(commonPrefix.length());
              // Keeps only direct children of the prefix. With prefix "a/b/", "a/b/d" is kept,
              // while "a/b/x/y" (in a subdirectory) and "a/b/" (the directory entry itself, empty
              // base name) are skipped. Both modes return names that include the prefix.
              if (zeBaseName.indexOf('/') < 0 && zeBaseName.length() > 0 && filter.accept(null, zeBaseName))
                result.add(zeName);
            }
          }
        }
        finally {
          zip.close();
        }
        return result.toArray(new String[result.size()]);
      }
      catch (IOException e) {
        // An unreadable zip yields an empty array, the same as a missing entry.
        e.printStackTrace();
      }
    }
    return new String[] {};
  }

  /**
   * Utility method to copy a given source file to a given destination file
   *
   * @param sourceFile the source file
   * @param destinationFile the destination file
   * @throws IOException if the given source file cannot be read or the destination cannot be written
   */
  public static void copyFile(File sourceFile, File destinationFile, boolean createDir) throws IOException {
    if (createDir) {
      // Create destination directory
      File destinationDir = destinationFile.getParentFile();
      // getParentFile() is null for a destination with no parent part, and this line then throws a
      // NullPointerException.
      if (!destinationDir.exists() && !destinationDir.mkdirs())
        throw new IOException(MessageFormat.format(Messages.Directory_cannot_create_directory_FMT, destinationDir));
    }
    // Copying a file onto itself would truncate the source when the output stream opens it, so
    // canonical paths are compared first.
    if (destinationFile.exists() && destinationFile.getCanonicalPath().equals(sourceFile.getCanonicalPath()))
      return;
    InputStream in = new FileInputStream(sourceFile);
    try {
      OutputStream out = new FileOutputStream(destinationFile);
      try {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0)
          out.write(buffer, 0, n);
      }
      finally {
        out.close();
      }
    }
    finally {
      in.close();
    }
  }

  /**
   * Returns true if the given file is a symbolic link, false otherwise.
   *
   * @param file a route to a file or directory
   * @return true if the given file is a symbolic link, false otherwise.
   * @throws IOException
   */
  public static boolean isSymbolicLink(File file) throws IOException {
    File parent = file.getParentFile();
    // A path with no parent, such as a root or a bare name, is never reported as a link.
    if (parent == null)
      return false;
    File canonicalFile = file.getCanonicalFile();
    File canonicalParent = parent.getCanonicalFile();
    // Detects a link only in the last path component, because the parent is canonicalized as well.
    // For example, /tmp/l pointing to /tmp/d has the same parent, but "d" differs from "l", so the
    // result is true.
    return !canonicalFile.getParentFile().equals(canonicalParent) || !canonicalFile.getName().equals(file.getName());
  }

  /**
   * Delete the given directory and all its contents, if it exists.
   *
   * @param dir a directory
   * @throws IOException
   */
  public static void deleteRecursively(File dir) throws IOException {
    if (dir.exists())
      deleteExistingRecursively(dir);
  }

  private static void deleteExistingRecursively(File dir) throws IOException {
    if (dir.isDirectory()) {
      // A link to a directory is not descended into, so its target's contents survive; only the
      // link itself is deleted below.
      if (!OSEnvUtil.isSymbolicLink(dir)) {
        // listFiles() returns null on an I/O error. The directory is then treated as empty, and
        // the delete below fails.
        File[] elements = dir.listFiles();
        if (elements != null) {
          for (File element : elements)
            deleteExistingRecursively(element);
        }
      }
      else
        System.out.println(MessageFormat.format(Messages.OSEnvUtil_symlink_not_deleting_FMT, dir.getCanonicalPath()));
    }
    // This also deletes plain files. The first failure aborts with an IOException and leaves the
    // tree partly deleted.
    if (!dir.delete())
      throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_delete_directory_FMT, dir));
  }

  /**
   * Create a temporary directory whose name starts with the given string.
   *
   * @param prefix a string to use as prefix for a temporary directory name
   * @return the temporary directory
   * @throws IOException if the temporary directory could not be created
   */
  public static File createTempDir(String prefix) throws IOException {
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    for (int retry = 0;; retry++) {
      if (retry >= 100)
        throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_create_temp_directory_FMT, tmp));
      File dir = new File(tmp, prefix + Util.randomDigitString(10));
      // mkdir() fails if the name already exists, so a fresh 10-digit suffix is tried, up to 100
      // times.
      if (dir.mkdir()) {
        // Ensure that directory can only be accessed by the current user: first revoke the rights for everybody,
        // then grant them to the owner only. Failures are not checked.
        dir.setReadable(false, false);
        dir.setReadable(true, true);
        dir.setWritable(false, false);
        dir.setWritable(true, true);
        dir.setExecutable(false, false);
        dir.setExecutable(true, true);
        return dir;
      }
    }
  }

  /**
   * Delete a temporary directory created using {@link #createTempDir(String)}. Currently, sub-directories are not
   * handled.
   *
   * @param dir the temporary directory
   * @see #createTempDir(String)
   */
  public static void deleteTempDir(File dir) {
    // Failures are ignored. If any entry survives, such as a non-empty subdirectory, the directory
    // itself is not removed either.
    String[] files = dir.list();
    if (files != null) {
      for (String file : files)
        new File(dir, file).delete();
    }
    dir.delete();
  }

  /**
   * Protect the given argument so that it is passed unchanged to a subprocess (on Windows only).
   *
   * @param argument an argument to be protected
   * @return a protected string representation of the given argument
   */
  public static String protectArgument(String argument) {
    // A backslash separator is used as the test for Windows. Elsewhere exec passes array elements
    // through unchanged.
    if (File.separatorChar == '\\')
      return WindowsUtil.protectArgument(argument);
    return argument;
  }

  /**
   * Returns an invocation array as it has to be passed to {@link Runtime#exec(String[])} in order for Java to pack it
   * into a single argument and then have arguments unpacked by Windows's CreateProcess systemcall in exactly the same
   * way as our original {@link #protectArgument(String)} method would have expected.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @return the protected invocation
   */
  public static String[] protectInvocation(String[] invocation) {
    if (File.separatorChar == '\\')
      return WindowsUtil.protectInvocation(invocation);
    return invocation;
  }

  /**
   * Adapts the given command line argument for passing it to cmd.exe if <code>isWindowsCmdExe</code> is true,
   * otherwise for passing it to a Bourne shell.
   *
   * @param argument the argument to adapt
   * @param isWindowsCmdExe true to insert escape characters for cmd.exe, false to insert escape characters for a
   * Bourne shell
   * @return the adapted argument
   */
  public static String quoteCommandArgument(String argument, boolean isWindowsCmdExe) {
    if (isWindowsCmdExe)
      return WindowsUtil.protectArgumentAgainstCmdExe(argument);
    return UnixUtil.shellQuote(argument);
  }

  /**
   * Creates a command string suitable for passing it to, for example, {@link Runtime#exec(String)}.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param isWindowsCmdExe true to insert escape characters for cmd.exe, false to insert escape characters for a
   * Bourne shell
   * @return a string with the protected invocation
   */
  public static String computeInvocationCommand(String[] invocation, boolean isWindowsCmdExe) {
    if (isWindowsCmdExe)
      return WindowsUtil.computeCmdExeCommand(invocation);
    return UnixUtil.computeShellCommand(invocation);
  }

  private static String prettyInvocationCulprit(String[] invocation, Charset cs) {
    int i;
    // Finds the first argument that does not fit. For ["cmd","a","b","ü","c"] where "ü" cannot be
    // encoded, i is 3 and the text is "cmd ... ü ...". Callers use this only after a failed
    // fitsInCharset check, so some element is expected not to fit.
    for (i = 0; i < invocation.length && Util.fitsInCharset(invocation[i], cs); ++i) {
      // search
    }
    return (i == 0 ? invocation[0] : i == 1 ? invocation[0] + " " + invocation[i] : invocation[0] + " ... " + invocation[i]) +
        (i < invocation.length - 1 ? " ..." : "");
  }

  /**
   * {@link Runtime#exec(String[])} replacement that throws an exception if arguments cannot be converted for the
   * subprocess in its current locale.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @return a Process object for managing the subprocess
   * @throws IOException if any of the given invocation items cannot be converted.
   */
  public static Process execInvocation(String[] invocation) throws IOException {
    Charset cs = Charset.defaultCharset();
    // Checked before exec so that an argument that cannot be encoded is reported instead of
    // reaching the subprocess altered.
    if (!Util.fitsInCharset(invocation, cs))
      throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_convert_command_FMT, cs.name(),
          prettyInvocationCulprit(invocation, cs)));
    return Runtime.getRuntime().exec(invocation);
  }

  /**
   * {@link Runtime#exec(String[], String[])} replacement that throws an exception if arguments cannot be converted for
   * the subprocess in its current locale.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param envp the Unix-style environment
   * @return a Process object for managing the subprocess
   * @throws IOException if any of the given invocation items cannot be converted.
   */
  public static Process execInvocation(String[] invocation, String[] envp) throws IOException {
    Charset cs = Charset.defaultCharset();
    if (!Util.fitsInCharset(invocation, cs))
      throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_convert_command_FMT, cs.name(),
          prettyInvocationCulprit(invocation, cs)));
    return Runtime.getRuntime().exec(invocation, envp);
  }

  /**
   * {@link Runtime#exec(String[], String[], File)} replacement that throws an exception if arguments cannot be converted
   * for the subprocess in its current locale.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param envp the Unix-style environment
   * @param dir the current directory
   * @return a Process object for managing the subprocess
   * @throws IOException if any of the given invocation items cannot be converted.
   */
  public static Process execInvocation(String[] invocation, String[] envp, File dir) throws IOException {
    Charset cs = Charset.defaultCharset();
    if (!Util.fitsInCharset(invocation, cs))
      throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_convert_command_FMT, cs.name(),
          prettyInvocationCulprit(invocation, cs)));
    return Runtime.getRuntime().exec(invocation, envp, dir);
  }

  /**
   * {@link Runtime#exec(String)} replacement that throws an exception if the command cannot be converted for the
   * subprocess in its current locale.
   *
   * @param command a command given as a string
   * @return a Process object for managing the subprocess
   * @throws IOException if any of the given invocation items cannot be converted
   */
  public static Process execInvocationCommand(String command) throws IOException {
    Charset cs = Charset.defaultCharset();
    if (!Util.fitsInCharset(command, cs))
      throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_convert_command_FMT, cs.name(), command));
    return Runtime.getRuntime().exec(command);
  }

  /**
   * {@link Runtime#exec(String, String[])} replacement that throws an exception if the command cannot be converted for
   * the subprocess in its current locale.
   *
   * @param command a command given as a string
   * @param envp the Unix-style environment
   * @return a Process object for managing the subprocess
   * @throws IOException if any of the given invocation items cannot be converted
   */
  public static Process execInvocationCommand(String command, String[] envp) throws IOException {
    Charset cs = Charset.defaultCharset();
    if (!Util.fitsInCharset(command, cs))
      throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_convert_command_FMT, cs.name(), command));
    return Runtime.getRuntime().exec(command, envp);
  }

  /**
   * {@link Runtime#exec(String, String[], File)} replacement that throws an exception if the command cannot be
   * converted for the subprocess in its current locale.
   *
   * @param command a command given as a string
   * @param envp the Unix-style environment
   * @param dir the current directory
   * @return a Process object for managing the subprocess
   * @throws IOException if any of the given invocation items cannot be converted
   */
  public static Process execInvocationCommand(String command, String[] envp, File dir) throws IOException {
    Charset cs = Charset.defaultCharset();
    if (!Util.fitsInCharset(command, cs))
      throw new IOException(MessageFormat.format(Messages.OSEnvUtil_cannot_convert_command_FMT, cs.name(), command));
    return Runtime.getRuntime().exec(command, envp, dir);
  }

  /**
   * Return the output the subprocess writes to its <code>stdout</code> stream.
   *
   * @param p a Process object obtained from executing a command line
   * @return the output produced by subprocess in its stdout stream
   */
  public static byte[] getProcessOutput(Process p) throws IOException {
    // Reads stdout only, up to EOF, which comes when the subprocess closes its stdout. It does not
    // wait for the exit status.
    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    InputStream istream = p.getInputStream();
    byte[] buf = new byte[1024];
    for (;;) {
      int n = istream.read(buf, 0, 1024);
      if (n < 0)
        break;
      ostream.write(buf, 0, n);
    }
    istream.close();
    return ostream.toByteArray();
  }

  // Makes setOutputAndError accessible from this class
  @SuppressWarnings("serial")
  private static class LocalExecResult extends ExecResult {

    @Override
    public void setOutputAndError(byte[] outputBytes, byte[] errorBytes, Charset encoding) {
      super.setOutputAndError(outputBytes, errorBytes, encoding);
    }
  }

  /**
   * Monitor shared by the two consumers, the waiter and the calling thread. done changes from
   * false to true at most once, and exitCode is meaningful only after that. Both fields are read
   * and written only while holding this object's monitor.
   */
  static class ExecLock {

    boolean done = false;
    int exitCode;
  }

  /**
   * Given a {@link Process} object (as returned by {@link #execInvocationCommand(String)},
   * {@link #execInvocationCommand(String, String[])}, {@link #execInvocationCommand(String, String[], File)},
   * {@link #execInvocation(String[])}, {@link #execInvocation(String[], String[])} or
   * {@link #execInvocation(String[], String[], File)}), retrieve all output produced in <code>stdout</code> and
   * <code>stderr</code> and the exit value, providing <code>stdin</code> if an <code>input</code> stream is given.
   *
   * @param p a pending <code>Process</code> object
   * @param input an <code>InputStream</code> that must be consumed in binary mode (not reader/writer) to generate the
   * process's stdin, or <code>null</code> if the process does not require any input, or all input has already been
   * provided
   * @return an {@link ExecResult} object
   * @throws InterruptedException if the current thread is interrupted while waiting for the subprocess
   */
  public static ExecResult getProcessResult(Process p, InputStream input) throws IOException, InterruptedException {
    return getProcessResult(p, input, null);
  }

  /**
   * With a watcher, this returns as soon as either the watcher's inspectProgress returns a value
   * of zero or more, or the subprocess ends, whichever comes first. In the first case the returned
   * exitStatus is the watcher's value, and the subprocess may still be running. Without a watcher,
   * it waits for the subprocess to end and for both output streams to reach EOF.
   */
  public static ExecResult getProcessResult(Process p, InputStream input, final ExecProgressWatcher<?, ?> watcher)
      throws IOException, InterruptedException {
    LocalExecResult result = new LocalExecResult();
    // In watcher mode the watcher supplies both buffers, so inspectProgress can examine stdout and
    // stderr as they grow.
    final ByteArrayOutputStream outputBuffer = watcher != null ? watcher.createOutputStream() : new ByteArrayOutputStream();
    final ByteArrayOutputStream errorBuffer = watcher != null ? watcher.createErrorStream() : new ByteArrayOutputStream();
    // The lock exists only in watcher mode. Without a watcher the consumers write unsynchronized,
    // and the join() calls below make their writes visible before the buffers are read.
    final ExecLock lock = watcher != null ? new ExecLock() : null;
    // Sentinel that the waiter thread stores when its own waitFor() is interrupted; the calling
    // thread sees it and throws an InterruptedException instead of reporting it as an exit status.
    final int INTERRUPTED = -77;

    // Create the consumer of subprocess output, ensuring that the subprocess stdout stream is consumed independently of its
    // stderr stream
    Runnable outputConsumer = new Runnable() {
      @Override
      public void run() {
        InputStream istream = p.getInputStream();
        try {
          byte[] buf = new byte[1024];
          for (;;) {
            int n = istream.read(buf, 0, 1024);
            if (n < 0)
              break;
            if (watcher != null) {
              // Both consumers append and call inspectProgress under the same monitor, so the
              // watcher is never called concurrently and always sees both buffers in a consistent
              // state. After done is set, output is still appended but no longer inspected, and
              // notify() fires only once.
              synchronized (lock) {
                outputBuffer.write(buf, 0, n);
                if (!lock.done) {
                  int ret = watcher.inspectProgress(outputBuffer, errorBuffer);
                  if (ret >= 0) {
                    lock.exitCode = ret;
                    lock.done = true;
                    lock.notify();
                  }
                }
              }
            }
            else
              outputBuffer.write(buf, 0, n);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        try {
          istream.close();
        } catch (IOException e) {
        } // ignore
      }
    };
    Thread outputConsumerThread = new Thread(outputConsumer, "OSEnvUtil.getProcessResult subprocess stdout consumer");
    outputConsumerThread.start();

    // Create the consumer of subprocess error output, ensuring that the subprocess stderr stream is consumed independently of
    // its stdout stream
    Runnable errorConsumer = new Runnable() {
      @Override
      public void run() {
        InputStream errstream = p.getErrorStream();
        try {
          byte[] buf = new byte[1024];
          for (;;) {
            int n = errstream.read(buf, 0, 1024);
            if (n < 0)
              break;
            if (watcher != null) {
              synchronized (lock) {
                errorBuffer.write(buf, 0, n);
                if (!lock.done) {
                  int ret = watcher.inspectProgress(outputBuffer, errorBuffer);
                  if (ret >= 0) {
                    lock.exitCode = ret;
                    lock.done = true;
                    lock.notify();
                  }
                }
              }
            }
            else
              errorBuffer.write(buf, 0, n);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        try {
          errstream.close();
        } catch (IOException e) {
        } // ignore
      }
    };
    Thread errorConsumerThread = new Thread(errorConsumer, "OSEnvUtil.getProcessResult subprocess stderr consumer");
    errorConsumerThread.start();

    // Provide subprocess input from the given input stream
    if (input != null) {
      OutputStream stream = p.getOutputStream();
      byte buf[] = new byte[1024];
      for (;;) {
        int n = input.read(buf);
        if (n < 0)
          break;
        stream.write(buf, 0, n);
      }
      stream.flush();
      stream.close();
    }

    // Wait for the subprocess termination, using a separate thread if watcher is given and processing consumer's events as
    // they come
    byte[] outputBytes, errorBytes;
    if (watcher != null) {
      Runnable processWaiter = new Runnable() {
        @Override
        public void run() {
          try {
            // Only the first thread to set done decides the result. A later process exit leaves
            // the watcher's earlier value untouched.
            p.waitFor();
          } catch (InterruptedException e) {
            synchronized (lock) {
              if (!lock.done) {
                lock.exitCode = INTERRUPTED;
                lock.done = true;
                lock.notify();
              }
            }
            return;
          }
          synchronized (lock) {
            if (!lock.done) {
              lock.exitCode = p.exitValue();
              lock.done = true;
              lock.notify();
            }
          }
        }
      };
      Thread processWaiterThread = new Thread(processWaiter, "OSEnvUtil.getProcessResult subprocess waiter");
      processWaiterThread.start();
      // The loop guards against spurious wakeups; done is always set under the lock before
      // notify(). A single notify() is enough because only this thread waits on the lock.
      synchronized (lock) {
        for (;;) {
          if (lock.done)
            break;
          lock.wait();
        }
        if (lock.exitCode == INTERRUPTED)
          throw new InterruptedException();
        result.exitStatus = lock.exitCode;
        // The buffers are copied while holding the lock, so a consumer cannot append in the middle
        // of the copy. The consumer threads may keep running and appending after this method
        // returns.
        outputBytes = outputBuffer.toByteArray();
        errorBytes = errorBuffer.toByteArray();
      }
    }
    else {
      // Joining the consumers after the process ends ensures that the buffers hold everything
      // written up to EOF on both streams.
      p.waitFor();
      result.exitStatus = p.exitValue();
      try {
        outputConsumerThread.join();
      } catch (InterruptedException e) {
      } // ignore
      try {
        errorConsumerThread.join();
      } catch (InterruptedException e) {
      } // ignore
      outputBytes = outputBuffer.toByteArray();
      errorBytes = errorBuffer.toByteArray();
    }
    // Output is decoded with the same default charset that the arguments were checked against
    // before exec.
    result.setOutputAndError(outputBytes, errorBytes, Charset.defaultCharset());
    return result;
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String[])} and returns the result
   * object produced by the subprocess.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationResult(String[] invocation, InputStream input) {
    return getInvocationResult(invocation, input, null);
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String[])} and returns the result
   * object produced by the subprocess.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @param watcher a {@link ExecProgressWatcher} instance
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationResult(String[] invocation, InputStream input, ExecProgressWatcher<?, ?> watcher) {
    // Never throws a checked exception. Launch, charset and interrupt failures are recorded in
    // result.exception instead.
    ExecResult result;
    try {
      Process p = execInvocation(invocation);
      result = getProcessResult(p, input, watcher);
    }
    catch (IOException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    catch (InterruptedException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String[], String[])} and returns the
   * result object produced by the subprocess.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param envp the Unix-style environment
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationResult(String[] invocation, String[] envp, InputStream input) {
    return getInvocationResult(invocation, envp, input, null);
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String[], String[])} and returns the
   * result object produced by the subprocess.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param envp the Unix-style environment
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @param watcher a {@link ExecProgressWatcher} instance
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationResult(String[] invocation, String[] envp, InputStream input,
      ExecProgressWatcher<?, ?> watcher) {
    ExecResult result;
    try {
      Process p = execInvocation(invocation, envp);
      result = getProcessResult(p, input, watcher);
    }
    catch (IOException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    catch (InterruptedException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String[], String[], File)} and returns
   * the result object produced by the subprocess.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param envp Unix-style environment, or <code>null</code> if the subprocess inherits the caller's environment
   * @param dir the directory the subprocess should consider its current directory, or <code>null</code> if it should
   * inherit that of the caller
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationResult(String[] invocation, String[] envp, File dir, InputStream input) {
    return getInvocationResult(invocation, envp, dir, input, null);
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String[], String[], File)} and returns
   * the result object produced by the subprocess.
   *
   * @param invocation an invocation given as an array of unprotected arguments
   * @param envp Unix-style environment, or <code>null</code> if the subprocess inherits the caller's environment
   * @param dir the directory the subprocess should consider its current directory, or <code>null</code> if it should
   * inherit that of the caller
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @param watcher a {@link ExecProgressWatcher} instance
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationResult(String[] invocation, String[] envp, File dir, InputStream input,
      ExecProgressWatcher<?, ?> watcher) {
    ExecResult result;
    try {
      Process p = execInvocation(invocation, envp, dir);
      result = getProcessResult(p, input, watcher);
    }
    catch (IOException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    catch (InterruptedException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String)} and returns the result object
   * produced by the subprocess.
   *
   * @param command a command in string form
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationCommandResult(String command, InputStream input) {
    return getInvocationCommandResult(command, input, null);
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String)} and returns the result object
   * produced by the subprocess.
   *
   * @param command a command in string form
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @param watcher a {@link ExecProgressWatcher} instance
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationCommandResult(String command, InputStream input, ExecProgressWatcher<?, ?> watcher) {
    ExecResult result;
    try {
      Process p = execInvocationCommand(command);
      result = getProcessResult(p, input, watcher);
    }
    catch (IOException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    catch (InterruptedException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String, String[])} and returns the
   * result object produced by the subprocess.
   *
   * @param command a command in string form
   * @param envp the Unix-style environment
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationCommandResult(String command, String[] envp, InputStream input) {
    return getInvocationCommandResult(command, envp, input, null);
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String, String[])} and returns the
   * result object produced by the subprocess.
   *
   * @param command a command in string form
   * @param envp the Unix-style environment
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @param watcher a {@link ExecProgressWatcher} instance
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationCommandResult(String command, String[] envp, InputStream input,
      ExecProgressWatcher<?, ?> watcher) {
    ExecResult result;
    try {
      Process p = execInvocationCommand(command, envp);
      result = getProcessResult(p, input, watcher);
    }
    catch (IOException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    catch (InterruptedException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String, String[], File)} and returns
   * the result object produced by the subprocess.
   *
   * @param command a command in string form
   * @param envp Unix-style environment, or <code>null</code> if the subprocess inherits the caller's environment
   * @param dir the directory the subprocess should consider its current directory, or <code>null</code> if it should
   * inherit that of the caller
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationCommandResult(String command, String[] envp, File dir, InputStream input) {
    return getInvocationCommandResult(command, envp, dir, input, null);
  }

  /**
   * Executes a given invocation using a protected version of {@link Runtime#exec(String, String[], File)} and returns
   * the result object produced by the subprocess.
   *
   * @param command a command in string form
   * @param envp Unix-style environment, or <code>null</code> if the subprocess inherits the caller's environment
   * @param dir the directory the subprocess should consider its current directory, or <code>null</code> if it should
   * inherit that of the caller
   * @param input an InputStream for the subprocess's <code>stdin</code> (content consumed in binary mode), or
   * <code>null</code>
   * @param watcher a {@link ExecProgressWatcher} instance
   * @return An ExecResult object describing the subprocess result
   */
  public static ExecResult getInvocationCommandResult(String command, String[] envp, File dir, InputStream input,
      ExecProgressWatcher<?, ?> watcher) {
    ExecResult result;
    try {
      Process p = execInvocationCommand(command, envp, dir);
      result = getProcessResult(p, input, watcher);
    }
    catch (IOException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    catch (InterruptedException e) {
      result = new ExecResult();
      result.exception = new ExecException(e.getMessage(), e);
    }
    return result;
  }
}
