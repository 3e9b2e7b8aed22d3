package com.ibm.mfp.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.management.ManagementServer;

/**
 * The management server stand-in on a free loopback port, with runtime "mfp", and mfpadm run as
 * the program runs (its main, in a JVM of its own) against it.
 */
public abstract class StandInServerFixture {
    static final String USER = "admin";
    static final String PASSWORD = "s3cret";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected ManagementServer server;

    /** The password mfpadm sends. */
    protected String clientPassword = PASSWORD;

    @Before
    public void startServer() throws IOException {
        server = new ManagementServer(0, USER, PASSWORD);
        server.addRuntime("mfp");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String url() {
        return "http://127.0.0.1:" + server.getPort() + "/mfpadmin";
    }

    /** Exit code, standard output and standard error of one mfpadm run. */
    protected static final class Run {
        final int exit;
        final String out;
        final String err;

        Run(int exit, String out, String err) {
            this.exit = exit;
            this.out = out;
            this.err = err;
        }
    }

    protected Run run(String... command) throws Exception {
        return runOnTerminal(null, command);
    }

    /**
     * Runs mfpadm; with an answer, on a terminal (util-linux script) that is given the answer as
     * typed input, for the commands that ask for a confirmation.
     */
    protected Run runOnTerminal(String answer, String... command) throws Exception {
        File pw = new File(tmp.getRoot(), "password.properties");
        Files.write(pw.toPath(), ("password=" + clientPassword + "\n").getBytes(StandardCharsets.ISO_8859_1));
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC", "-cp", System.getProperty("java.class.path"),
                "com.ibm.mfp.admin.textui.MFPAdm",
                "--url=" + url(), "--user=" + USER, "--passwordfile=" + pw, "--secure=false"));
        cmd.addAll(Arrays.asList(command));
        if (answer != null) {
            StringBuilder line = new StringBuilder();
            for (String word : cmd)
                line.append(" '").append(word.replace("'", "'\\''")).append('\'');
            cmd = Arrays.asList("script", "-qec", line.toString(), "/dev/null");
        }
        File out = tmp.newFile();
        File err = tmp.newFile();
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        try (java.io.OutputStream in = p.getOutputStream()) {
            in.write((answer == null ? "" : answer + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("mfpadm did not end: " + cmd);
        }
        return new Run(p.exitValue(), read(out), read(err));
    }

    /** Runs a command that must succeed and returns its standard output. */
    protected String mfpadm(String... command) throws Exception {
        Run r = run(command);
        assertEquals("mfpadm " + String.join(" ", command) + " failed: " + r.err + r.out, 0, r.exit);
        return r.out;
    }

    protected static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    protected File write(String name, String content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** An adapter archive: the descriptor NAME.xml at its top level. */
    protected File adapterArchive(String name) throws IOException {
        File f = new File(tmp.getRoot(), name + ".adapter");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry(name + ".xml"));
            zip.write(("<mfp:adapter name=\"" + name + "\" xmlns:mfp=\"http://www.ibm.com/mfp/integration\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return f;
    }

    /** The descriptor of app com.example.app, android, 1.0. */
    protected File appDescriptor() throws IOException {
        return write("app.json", "{\"applicationKey\": {\"id\": \"com.example.app\", \"clientPlatform\": \"android\", \"version\": \"1.0\"}, \"displayName\": \"Example app\"}");
    }
}
