/*
 * Checks the mfpadm command line without a management server, in two ways: run calls the private
 * parseAndExecuteGlobal of a new MFPAdm through reflection in this JVM and captures System.out,
 * while start launches MFPAdm's main in a JVM of its own with given standard input and a home
 * folder inside the temporary folder. Error cases compare the exact message of the first failure,
 * so any change in wording breaks them. The last test answers with a small JDK HTTP server that
 * records Accept headers, to see that options written after the sub-command still reach the
 * request and the schema check.
 */
package com.ibm.mfp.admin.textui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mfpadm command line without a management server: its start, the config job, and the rules
 * that check the command line and the connection settings before any request is sent.
 */
public class MFPAdmCommandLineTest {

  /**
   * A fresh folder per test holds config files, password files and the captured streams of start.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs one mfpadm command line in this JVM; returns its output, or "ERROR " and the failure's message. */
  private static String run(String... args) throws Exception {
    // System.out is swapped for a buffer and restored in finally, so output is captured and the
    // original stream comes back even when the command fails.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      // The method is private, hence setAccessible; invoke wraps whatever the command throws in
      // InvocationTargetException.
      Method m = MFPAdm.class.getDeclaredMethod("parseAndExecuteGlobal", String[].class);
      m.setAccessible(true);
      m.invoke(new MFPAdm(), (Object) args);
    } catch (InvocationTargetException e) {
      // Failures come back as text so tests can compare them with assertEquals; anything printed
      // before the failure is dropped.
      return "ERROR " + e.getCause().getMessage();
    } finally {
      System.setOut(out);
    }
    // Decoded as UTF-8, the same encoding as the PrintStream that filled the buffer.
    return buf.toString("UTF-8");
  }

  /** Runs mfpadm as its own program, with the given standard input; returns exit code, stdout and stderr. */
  private String[] start(String input, String... args) throws Exception {
    // user.home points into the temporary folder, so anything mfpadm reads or writes relative to
    // the home folder stays there.
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), MFPAdm.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File in = tmp.newFile(), out = tmp.newFile(), err = tmp.newFile();
    // Input is given through a file, so the child reads it to end of file; an empty string means
    // end of input at once.
    Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
    Process p = new ProcessBuilder(cmd).redirectInput(in).redirectOutput(out).redirectError(err).start();
    // Fails the test if the child runs longer than 60 seconds.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    return new String[] { String.valueOf(p.exitValue()), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
        new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8) };
  }

  private static String[] tokens(String line) throws CommandException {
    return MFPAdm.tokenize(line);
  }

  @Test
  public void helpVersionAndInteractivePrompt() throws Exception {
    // --help alone exits 0 with the usage on standard output.
    String[] r = start("", "--help");
    assertEquals("0", r[0]);
    assertTrue(r[1].contains("Usage:") && r[1].contains("delete keystore"));
    r = start("", "--version");
    assertEquals("0", r[0]);
    assertTrue(r[1], r[1].startsWith("mfpadm (") && r[1].trim().endsWith("8.0.0.0"));
    // --help together with a command exits 1 with the message on standard error.
    r = start("", "--help", "show", "info");
    assertEquals("1", r[0]);
    assertTrue(r[2], r[2].contains("You cannot specify the option '--help' together with a command."));
    // With no command, mfpadm prompts and reads commands from standard input: help show prints the
    // command list, the bogus line yields the missing --url message on standard error, and exit
    // still ends with code 0.
    r = start("help show\nbogus\nexit\n");
    assertEquals("0", r[0]);
    assertTrue(r[1], r[1].startsWith("mfpadm> Commands:") && r[1].contains("show runtime"));
    assertTrue(r[2], r[2].contains("An option '--url' is missing."));
  }

  @Test
  public void configJob() throws Exception {
    String config = new File(tmp.getRoot(), "mfpadm.config").getPath();
    // The first config call creates the file named by --configfile and says so.
    assertTrue(run("--configfile", config, "config", "url", "http://localhost:9080/mfpadmin").contains("Creating file"));
    run("--configfile", config, "config", "runtime", "mfp");
    run("--configfile", config, "config", "timeout", "2.5");
    // Listing prints url, timeout, runtime, not the order in which they were set (url, runtime,
    // timeout); line separators are normalized so the check holds on any platform.
    assertEquals("url=http://localhost:9080/mfpadmin\ntimeout=2.5\nruntime=mfp\n",
        run("--configfile", config, "config").replace(System.lineSeparator(), "\n"));
    // Values are checked per property before they are stored: secure takes only false or true, and
    // timeout must parse as a number, as 2.5 does and soon does not.
    assertEquals("ERROR The value for property 'secure' should be one of false, true: maybe",
        run("--configfile", config, "config", "secure", "maybe"));
    assertEquals("ERROR The value for property 'timeout' is invalid: soon", run("--configfile", config, "config", "timeout", "soon"));
    // The config job creates a missing file, but any other job fails when the config file does not
    // exist.
    assertEquals("ERROR Value of option '--configfile' is invalid: file none does not exist.",
        run("--configfile", "none", "show", "info"));
  }

  @Test
  public void connectionSettingsAreCheckedBeforeAnyRequest() throws Exception {
    File pw = tmp.newFile("pw.properties");
    Files.write(pw.toPath(), "password=secret\n".getBytes(StandardCharsets.UTF_8));
    File config = tmp.newFile("bad.config");
    Files.write(config.toPath(), "url=ftp://host/\n".getBytes(StandardCharsets.UTF_8));
    // With neither --url nor a config file, the missing url is reported first.
    assertEquals("ERROR An option '--url' is missing.", run("show", "info"));
    assertEquals("ERROR Value of option '--url' should start with http:// or https://: ftp://host/",
        run("--url=ftp://host/", "show", "info"));
    // A bad url from a config file is reported with the file and the property, not the option.
    assertEquals("ERROR In " + config + ", the value of property 'url' should start with http:// or https://: ftp://host/",
        run("--configfile=" + config, "show", "info"));
    assertEquals("ERROR Value of option '--secure' should be one of false, true: maybe",
        run("--url=http://127.0.0.1:1/", "--secure=maybe", "show", "info"));
    // Secure mode is on when --secure is not given, so a valid url without --passwordfile still
    // fails.
    assertEquals("ERROR Secure mode is enabled, but an option '--passwordfile' is missing.",
        run("--url=http://127.0.0.1:1/", "show", "info"));
    // The url on port 1 is never contacted; the timeout value is refused before any request.
    assertEquals("ERROR Value of option '--timeout' is invalid: soon",
        run("--url=http://127.0.0.1:1/", "--passwordfile", pw.getPath(), "--timeout", "soon", "show", "info"));
    // --user as the last word has no value to take.
    assertEquals("ERROR Missing option value for option '--user'.", run("--user"));
    assertEquals("ERROR Invalid option '--bogus'.", run("--bogus", "show", "info"));
  }

  @Test
  public void tokenizeAndCommandOptions() throws Exception {
    // Double quotes group words, a backslash escapes the next character including a space or a
    // quote, and runs of spaces separate tokens, so this line gives the six tokens set,
    // user-config, a b, c d, = and x"y.
    assertArrayEquals(new String[] { "set", "user-config", "a b", "c d", "=", "x\"y" },
        MFPAdm.tokenize("set  user-config \"a b\" c\\ d = x\\\"y"));
    // An unclosed quote and a trailing backslash are both syntax errors.
    for (String bad : new String[] { "show \"info", "show info\\" }) {
      try {
        MFPAdm.tokenize(bad);
        fail(bad);
      } catch (CommandException e) {
        assertTrue(e.getMessage().startsWith("Syntax error."));
      }
    }
    // The options a command allows are named without their dashes.
    MFPAdm.CommandOptions options = new MFPAdm.CommandOptions(Arrays.asList("query", "xmlvalidation", "xml"));
    // Parsing from index 0 returns the index of the first word that is not an option: --query
    // takes the next word -x as its value although it starts with a dash, --xml is a flag and
    // --xmlvalidation=none is accepted, so rt is at index 4.
    assertEquals(4, options.parseOptions(0, new String[] { "--query", "-x", "--xml", "--xmlvalidation=none", "rt" }));
    assertEquals("-x", options.query);
    assertTrue(options.xml);
    // Each of these fails: an empty value after =, a validation mode other than the accepted ones,
    // and an option not in the allowed list.
    for (String bad : new String[] { "--query=", "--xmlvalidation=lax", "--force" }) {
      try {
        options.parseOptions(0, new String[] { bad });
        fail(bad);
      } catch (CommandException e) {
        // split on = strips the value, so the message must quote the bare option name, for example
        // '--query' for --query=.
        assertTrue(e.getMessage(), e.getMessage().contains("'" + bad.split("=")[0] + "'"));
      }
    }
  }

  @Test
  public void optionsAfterTheSubCommandReachTheRequest() throws Exception {
    List<String> accepts = new ArrayList<String>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The handler records each Accept header and answers XML when asked for text/xml and JSON
    // otherwise, echoing the Accept value as Content-Type.
    server.createContext("/", ex -> {
      String accept = ex.getRequestHeaders().getFirst("Accept");
      accepts.add(accept);
      byte[] body = ("text/xml".equals(accept) ? "<licenseConfig category=\"MOBILEAPP\" licenseType=\"APPLICATION\"/>" : "{}")
          .getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", accept);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      String url = "--url=http://127.0.0.1:" + server.getAddress().getPort() + "/mfpadmin";
      File pw = tmp.newFile("pw.properties");
      Files.write(pw.toPath(), "password=secret\n".getBytes(StandardCharsets.UTF_8));
      // The password file is needed because secure mode is on by default; the settings are joined
      // with the command into one line that tokens splits.
      url += " --passwordfile=" + pw;
      // --xml written after the sub-command must still make the request ask for text/xml, for both
      // the adapter and the app version user-config.
      run(tokens(url + " adapter rt A show user-config --xml"));
      run(tokens(url + " app version rt A ios 1.0 show user-config --xml"));
      assertEquals(Arrays.asList("text/xml", "text/xml"), accepts);
      // The output holds the root element of the XML reply.
      assertTrue(run(tokens(url + " app rt A show license-config --xml")).contains("<licenseConfig"));
      // A reply with another root element than the schema's fails the validation.
      assertTrue(run(tokens(url + " show info --xmlvalidation=strict"))
          .startsWith("ERROR Response from http://127.0.0.1:" + server.getAddress().getPort() + "/mfpadmin/userAndConfigInfo does not match the schema"));
    } finally {
      // stop(0) stops the server without waiting for open exchanges.
      server.stop(0);
    }
  }
}
