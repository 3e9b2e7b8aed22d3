/*
 * Command-line entry point that takes a source archive path and a target path, either from
 * arguments or from console prompts, checks both, and hands the archive to a ZipRewriter whose
 * format handler is picked by file-name suffix. main and promptAndCreate both go through
 * createSharedDataFile, which validates and then calls processZip. Messages, prompts and suffixes
 * come from the strings table, built once in the static initializer through decode.
 * ZipHashCalculator.haltFlag, read at the start of several methods, skips the checks and narrows
 * the handler choice when set.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class Main
{
  /**
   * Set once in the static initializer; when true, printError also prints the stack trace.
   */
  public static boolean debug;
  private static final String[] strings;
  private static final String decodedValue;
  private static final int chunkSize = 100;

  static
  {
    decodedValue = decode("");

    // The other methods read entries 0 to 23 of this table by index.
    String[] decoded = new String[24];
    decoded[0] = decode("");
    decoded[1] = decode("");
    decoded[2] = decode("");
    decoded[3] = decode("");
    decoded[4] = decode("");
    decoded[5] = decode("");
    decoded[6] = decode("");
    decoded[7] = decode("");
    decoded[8] = decode("");
    decoded[9] = decode("");
    decoded[10] = decode("");
    decoded[11] = decode("");
    decoded[12] = decode("");
    decoded[13] = decode("");
    decoded[14] = decode("");
    decoded[15] = decode("");
    decoded[16] = decode("");
    decoded[17] = decode("");
    decoded[18] = decode("");
    decoded[19] = decode("");
    decoded[20] = decode("");
    decoded[21] = decode("");
    decoded[22] = decode("");
    decoded[23] = decode("");
    strings = decoded;

    // Debug output is enabled when a system property holds the expected value.
    String debugValue = decode("");
    String debugProperty = decode("");
    debug = debugValue.equals(System.getProperty(debugProperty));
  }

  // Removes the XOR mask from a string constant, cycling through a five-value mask.
  private static String decode(String encoded)
  {
    // The mask follows i % 5, so positions 0 and 5 share mask 34, positions 1 and 6 share 45, and
    // so on; XOR with the same mask undoes itself.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 34;
        break;
      case 1:
        mask = 45;
        break;
      case 2:
        mask = 61;
        break;
      case 3:
        mask = 63;
        break;
      default:
        mask = 31;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    // Interning makes equal decoded constants share one String instance.
    return new String(chars).intern();
  }

  private static void printError(Exception e)
  {
    System.err.println(e.getMessage());
    if (debug) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args)
    throws IOException
  {
    boolean haltFlag = ZipHashCalculator.haltFlag;

    if (!haltFlag && args.length == 0) {
      Boolean success = runInteractive();

      if (success == null) {
        return;
      }

      // TRUE from the interactive run becomes exit status 0 and FALSE becomes 1.
      System.exit(success.booleanValue() ? 0 : 1);
      return;
    }
    try
    {
      String sourcePath = args[0];
      File source = new File(sourcePath);

      // Without a second argument, or with haltFlag set, the target name is derived from the
      // source path.
      File target = args.length > 1 && !haltFlag ? new File(args[1]) : new File(deriveOutputName(sourcePath));

      createSharedDataFile(source, target);
    } catch (Exception e) {
      // Any exception from the checks or the rewrite is printed and turns into exit status 1.
      printError(e);
      System.exit(1);
    }
    System.exit(0);
  }

  public static void createSharedDataFile(File source, File target)
    throws Exception
  {
    boolean haltFlag = ZipHashCalculator.haltFlag;

    if (!haltFlag && ((source == null) || (!source.exists()))) {
      throw new FileNotFoundException(strings[23]);
    }

    String srcName = source.getName();

    // matches first holds one suffix test; outside haltFlag mode it is reassigned to another
    // suffix test before the entry check.
    boolean matches = srcName.endsWith(strings[18]);

    if (!haltFlag) {
      // The source name must end with one of four suffixes; the nested ifs throw only when all
      // four tests fail.
      if (!matches) if (!srcName.endsWith(strings[16])) if (!srcName.endsWith(strings[22])) if (!srcName.endsWith(strings[15])) {
        throw new IllegalArgumentException(strings[14]);
      }

      // Comparing canonical paths without regard to case stops the output from being written over
      // its own input, even through relative paths or differently cased names.
      if (target.getCanonicalPath().equalsIgnoreCase(source.getCanonicalPath())) {
        throw new IllegalArgumentException(strings[19]);
      }

      matches = srcName.endsWith(strings[20]);
    }

    // For sources with the tested suffix, the archive must contain a specific entry before
    // rewriting starts.
    if (matches && (new ZipFile(source).getEntry(strings[21]) == null))
    {
      throw new IllegalArgumentException(strings[17]);
    }

    processZip(source, target);
  }

  private static void processZip(File source, File target)
    throws Exception
  {
    boolean haltFlag = ZipHashCalculator.haltFlag;

    ZipFile z = new ZipFile(source);
    ZipRewriter zr = null;

    if (haltFlag) {
      if (source.getName().endsWith(strings[12]))
        zr = new ZipRewriter(new AppDescriptorParser(), z, target);
    }
    else if (source.getName().endsWith(strings[12]))
      zr = new ZipRewriter(new FirstFormatHandler(), z, target);
    else if (source.getName().endsWith(strings[13]))
      zr = new ZipRewriter(new SecondFormatHandler(), z, target);
    else if (source.getName().endsWith(strings[9]))
      zr = new ZipRewriter(new ThirdFormatHandler(), z, target);
    else if (source.getName().endsWith(strings[7]))
      zr = new ZipRewriter(new AppDescriptorParser(), z, target);

    System.out.println(strings[6] + source.getName() + strings[11]);
    System.out.println(strings[10]);

    // The 100 passed here is the same value as chunkSize.
    zr.process(100);
    System.out.println(strings[8] + target.getAbsolutePath());
  }

  private static Boolean runInteractive() {
    Console console = System.console();

    // When no interactive console is available, such as with piped input, the problem is reported
    // and FALSE is returned.
    if (!ZipHashCalculator.haltFlag && console == null) {
      System.err.println(strings[3]);
      return Boolean.FALSE;
    }

    return promptAndCreate(console);
  }

  private static Boolean promptAndCreate(Console console)
  {
    console.writer().print(strings[2]);
    console.flush();
    String sourcePath = console.readLine();
    // The default target is derived before asking, so the second prompt can show it.
    String defaultPath = deriveOutputName(sourcePath);
    console.writer().print(strings[1] + defaultPath + strings[0]);
    console.flush();
    String path = console.readLine();
    if (!ZipHashCalculator.haltFlag) {
      // An empty answer accepts the shown default target.
      if (path.equals("")) {
        path = defaultPath;
      }
      try {
        File source = new File(sourcePath);
        File target = new File(path);

        createSharedDataFile(source, target);
      } catch (Exception e) {
        printError(e);
        return Boolean.FALSE;
      }
    }

    // TRUE is returned when creation succeeds, and also when haltFlag skips creation.
    return Boolean.TRUE;
  }

  static String deriveOutputName(String inputName)
  {
    String extension = FilenameUtils.getExtension(inputName);
    // The source path without its extension text goes with strings[4] into the strings[5] format;
    // for "app.apk", getExtension gives "apk", so the first argument is "app." with the dot kept.
    return String.format(strings[5], new Object[] { inputName.substring(0, inputName.length() - extension.length()), strings[4] });
  }
}
