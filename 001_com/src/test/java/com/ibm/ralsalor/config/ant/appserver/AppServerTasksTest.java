/*
 * Runs the install, update and uninstall targets of examples/appserver-build.xml through Ant in
 * this JVM and checks what they change on disk: server.xml and tomcat-users.xml of a Tomcat
 * unpacked from a zip placed beside the test classes, copies of the liberty and was folders under
 * ../stubs, and a deployment.json. Every run builds a fresh Project with derby.dir pointing at the
 * Derby databases that the databases target creates once for the class, followed by the given
 * property pairs. The push test also starts Tomcat once to see the service answer. Most tests end
 * by checking that uninstall restores the files, either whitespace-insensitively or against the
 * .bak copy install made.
 */
package com.ibm.ralsalor.config.ant.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The application server tasks run from the example build file: the push service on a real
 * Apache Tomcat with analytics and the Application Center, the administration services, runtime and
 * adapter generator on the Liberty stand-in layout, the push service on the full-profile stand-in layout.
 */
public class AppServerTasksTest {

    /**
     * A class rule, so the folder and the databases in it outlive the single tests and are deleted
     * after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in createDatabases and passed to every run as derby.dir.
     */
    private static File derbyDir;
    /**
     * Set by unpackTomcat as a side effect, so it holds the port of the Tomcat unpacked most
     * recently.
     */
    private static int tomcatPort;

    @BeforeClass
    public static void createDatabases() throws Exception {
        derbyDir = tmp.newFolder("derby");
        // Runs before any test, so every install finds its database already present.
        run("databases");
    }

    /**
     * Properties come as pairs name, value, name, value; an odd count throws
     * ArrayIndexOutOfBoundsException. Being user properties, they take precedence over property
     * definitions in the build file, and a later pair with the same name replaces derby.dir or an
     * earlier pair.
     */
    private static Project run(String target, String... properties) {
        Project project = new Project();
        // init loads Ant's default tasks, which the build file needs before configureProject
        // parses it.
        project.init();
        project.setUserProperty("derby.dir", derbyDir.getAbsolutePath());
        for (int i = 0; i < properties.length; i += 2) {
            project.setUserProperty(properties[i], properties[i + 1]);
        }
        ProjectHelper.configureProject(project, new File("examples/appserver-build.xml"));
        // A failing target throws BuildException to the caller, which several tests expect.
        project.executeTarget(target);
        return project;
    }

    /** A stand-in WAR: a descriptor and one static page at the given path. */
    private static File standInWar(String name, String page, String content) throws IOException {
        // The war holds WEB-INF/web.xml with the name as display-name and one page with the given
        // content; ZipOutputStream closes each entry when the next begins and when the stream
        // closes.
        File war = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(war.toPath()))) {
            out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            out.write(("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><display-name>" + name
                    + "</display-name></web-app>").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(page));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return war;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Fails the test when the regex has no match and otherwise returns the first match, so the
     * same setting can be compared before and after an update.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return m.group();
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port, which is released again when the
        // socket closes so that Tomcat can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A file the build copied next to test-classes: the Tomcat zip from Maven Central, 005_push's WAR. */
    private static File copiedByBuild(String namePattern) throws Exception {
        // The code source of this class is the test classes folder; its parent is the build
        // folder, whose tomcat subfolder holds the copied files. The first matching name is used;
        // with no match the index throws, and a missing folder makes listFiles return null.
        File buildDir = new File(AppServerTasksTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        return new File(buildDir, "tomcat").listFiles((dir, name) -> name.matches(namePattern))[0];
    }

    /** Tomcat from its Maven Central zip, on free loopback ports. */
    private static File unpackTomcat() throws Exception {
        // Any patch number of the 8.0 line matches; the escaped dots are literal.
        File zip = copiedByBuild("tomcat-8\\.0\\.[0-9]+\\.zip");
        File home = null;
        File dir = tmp.newFolder();
        try (ZipFile zf = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                File target = new File(dir, entry.getName());
                // The top folder of the first entry is taken as Tomcat's home, so the first entry
                // must contain a slash and every other entry is expected under that same folder.
                if (home == null)
                    home = new File(dir, entry.getName().substring(0, entry.getName().indexOf('/')));
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made for files as well, since a zip may list a file
                    // before its folder entry.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zf.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        File serverXml = new File(home, "conf/server.xml");
        String xml = read(serverXml)
                .replace("port=\"8005\"", "port=\"-1\"")
                .replace("port=\"8080\"", "port=\"" + (tomcatPort = freePort()) + "\" address=\"127.0.0.1\"")
                .replaceAll("<Connector port=\"8009\"[^>]*/>", "");
        Files.write(serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return home;
    }

    private static Process startTomcat(File home) throws IOException {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Starts Tomcat's Bootstrap class directly, with catalina.home and catalina.base both set
        // to the unpacked folder and the temp folder inside it, so no startup script is needed.
        ProcessBuilder pb = new ProcessBuilder(java, "-Dcatalina.home=" + home, "-Dcatalina.base=" + home,
                "-Djava.io.tmpdir=" + new File(home, "temp"),
                "-cp", new File(home, "bin/bootstrap.jar") + File.pathSeparator + new File(home, "bin/tomcat-juli.jar"),
                "org.apache.catalina.startup.Bootstrap", "start");
        // Standard output and error go together into logs/test-console.log, so the child never
        // waits on a pipe that nobody reads.
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(home, "logs/test-console.log"));
        return pb.start();
    }

    /** GETs the URL until it answers 200 (or the time is up) and returns the body. */
    private static String waitForPage(String url, long millis) throws Exception {
        // Polls every 300 ms; a refused connection and an answer other than 200 both lead to
        // another try until the deadline passes, then the test fails.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            if (System.currentTimeMillis() > end)
                fail("no answer from " + url);
            Thread.sleep(300);
        }
    }

    @Test
    public void pushInstallUpdateUninstallOnTomcat() throws Exception {
        File tomcat = unpackTomcat();
        File war = copiedByBuild("mfp-push-.*\\.war");
        File serverXml = new File(tomcat, "conf/server.xml");
        // Kept to compare with the .bak file install writes and with the file after uninstall.
        String original = read(serverXml);
        // Only the Tomcat folder and the war are given, so the remaining settings come from the
        // build file, which gives mfp.push.example the value first.
        String[] props = { "tomcat.dir", tomcat.getAbsolutePath(), "push.war", war.getAbsolutePath() };

        run("install-push", props);
        String installed = read(serverXml);
        assertTrue(installed, installed.contains("path=\"/imfpush\""));
        assertTrue(installed, installed.contains("name=\"jdbc/imfPushDS\""));
        // The push data source points at the PUSH database inside derby.dir.
        assertTrue(installed, installed.contains("jdbc:derby:" + new File(derbyDir, "PUSH").getAbsolutePath()));
        // (?s) lets .* cross lines, and [^>]* keeps the name and the value within one element.
        assertTrue(installed, installed.matches("(?s).*name=\"mfp.push.example\"[^>]*value=\"first\".*"));
        assertTrue(installed, installed.contains("mfp.push.authorization.client.secret"));
        assertTrue(new File(tomcat, "webapps/imfpush.war").isFile());
        assertTrue(new File(tomcat, "lib/derby.jar").isFile());
        // install keeps the unchanged server.xml as server.xml.bak.
        assertEquals(original, read(new File(tomcat, "conf/server.xml.bak")));

        // Tomcat runs only for the health check and is stopped before update, so update and
        // uninstall work on the files of a stopped server.
        Process server = startTomcat(tomcat);
        try {
            String health = waitForPage("http://127.0.0.1:" + tomcatPort + "/imfpush/v1/health/status", 60000);
            assertTrue(health, health.contains("\"OverallHealth\":{\"isHealthy\":\"Live\"}"));
        } finally {
            server.destroy();
            // waitFor makes sure the process has ended before the build changes the files again.
            server.waitFor();
        }

        // push.property.value replaces the value in place, leaving no element with first.
        run("update-push", "tomcat.dir", tomcat.getAbsolutePath(), "push.war", war.getAbsolutePath(), "push.property.value", "second");
        String updated = read(serverXml);
        assertTrue(updated, updated.matches("(?s).*name=\"mfp.push.example\"[^>]*value=\"second\".*"));
        assertFalse(updated, updated.contains("value=\"first\""));

        run("uninstall-push", props);
        String uninstalled = read(serverXml);
        assertFalse(uninstalled, uninstalled.contains("imfpush"));
        // Runs of whitespace are folded to one space before comparing, so uninstall needs to
        // restore server.xml only up to layout.
        assertEquals(original.replaceAll("\\s+", " "), uninstalled.replaceAll("\\s+", " "));
        assertFalse(new File(tomcat, "webapps/imfpush.war").exists());
        // The exploded folder webapps/imfpush, which Tomcat may create when it deploys the war,
        // must be gone too, as must the derby.jar that install added to lib.
        assertFalse(new File(tomcat, "webapps/imfpush").exists());
        assertFalse(new File(tomcat, "lib/derby.jar").exists());
    }

    @Test
    public void applicationCenterThroughTheInstallerWrapperOnTomcat() throws Exception {
        File tomcat = unpackTomcat();
        File serverXml = new File(tomcat, "conf/server.xml");
        File usersXml = new File(tomcat, "conf/tomcat-users.xml");
        // The Application Center services and console wars are small wars made by standInWar,
        // since only the configuration and the copied files are checked.
        String[] props = { "tomcat.dir", tomcat.getAbsolutePath(),
                "appcenter.war", standInWar("appcenter-standin.war", "index.html", "services").getAbsolutePath(),
                "appcenter.console.war", standInWar("appcenter-console-standin.war", "index.html", "console").getAbsolutePath() };
        // install extends tomcat-users.xml with a demo user in role appcenteradmin, so the
        // original is kept to check that uninstall restores it.
        String originalUsers = read(usersXml);
        run("install-appcenter", props);
        String installed = read(serverXml);
        assertTrue(installed, installed.contains("path=\"/applicationcenter\""));
        assertTrue(installed, installed.contains("name=\"jdbc/AppCenterDS\""));
        assertTrue(installed, installed.contains("jdbc:derby:" + new File(derbyDir, "APPCNTR").getAbsolutePath()));
        String users = read(usersXml);
        assertTrue(users, users.contains("<user name=\"demo\" password=\"demo\" roles=\"appcenteradmin\"/>"));
        assertTrue(new File(tomcat, "webapps/applicationcenter.war").isFile());

        run("uninstall-appcenter", props);
        assertFalse(read(serverXml).contains("applicationcenter"));
        // Both server.xml and tomcat-users.xml are back to their content before install,
        // tomcat-users.xml up to whitespace.
        assertEquals(originalUsers.replaceAll("\\s+", " "), read(usersXml).replaceAll("\\s+", " "));
        assertFalse(new File(tomcat, "webapps/applicationcenter.war").exists());
    }

    @Test
    public void adminInstallUpdateUninstallOnLibertyLayout() throws Exception {
        // Each test changes its own copy of the liberty folder, so the tests do not affect one
        // another.
        File liberty = copyStandIn("liberty");
        File serverXml = new File(liberty, "usr/servers/mfpServer/server.xml");
        File serverEnv = new File(liberty, "usr/servers/mfpServer/server.env");
        String original = read(serverXml);
        String originalEnv = read(serverEnv);
        // a longer JMX read timeout set by the user is kept
        File jvmOptions = new File(liberty, "usr/servers/mfpServer/jvm.options");
        Files.write(jvmOptions.toPath(), (read(jvmOptions) + "-Dcom.ibm.ws.jmx.connector.client.rest.readTimeout=300000\n").getBytes(StandardCharsets.UTF_8));
        String[] props = adminProps(liberty);

        run("install-admin", props);
        String installed = read(serverXml);
        assertTrue(installed, installed.contains("jdbc/mfpAdminDS"));
        assertTrue(installed, installed.contains("/mfpadmin"));
        // JNDI values are written as a quoted string inside single quotes, here '"first"'.
        assertTrue(installed, installed.contains("mfp.admin.example\" value='\"first\"'"));
        assertTrue(installed, installed.contains("name=\"admin\""));
        assertTrue(new File(liberty, "usr/servers/mfpServer/apps/admin-standin.war").isFile());
        // install writes the JMX user into server.env, which uninstall must restore up to leading
        // and trailing whitespace.
        assertTrue(read(serverEnv).contains("mfp.admin.jmx.user=jmxadmin"));
        assertTrue(read(jvmOptions).contains("readTimeout=300000"));
        // No second read timeout is added beside the user's value.
        assertFalse(read(jvmOptions).contains("180000"));

        String[] update = props.clone();
        run("update-admin", concat(update, "admin.property.value", "second"));
        String updated = read(serverXml);
        assertTrue(updated.matches("(?s).*mfp.admin.example\" value='\"second\"'.*"));
        // the configuration service keeps the password of its registry user
        for (String kept : new String[] { "mfp.config.service.password\" value='[^']*'", "<user name=\"configUser_mfpadmin\" password=\"[^\"]*\"/>" })
            assertEquals(find(installed, kept), find(updated, kept));

        run("uninstall-admin", props);
        String uninstalled = read(serverXml);
        // Each of these words appears only in what install added, so none may remain after
        // uninstall.
        for (String added : new String[] { "mfpadmin", "mfpconsole", "jndiEntry", "dataSource", "<user ", "MFPDecoderFeature" })
            assertFalse(uninstalled, uninstalled.contains(added));
        // The .bak file keeps server.xml as it was before install.
        assertEquals(original, read(new File(serverXml.getPath() + ".bak")));
        assertEquals(originalEnv.trim(), read(serverEnv).trim());
        assertFalse(new File(liberty, "usr/servers/mfpServer/apps/admin-standin.war").exists());
    }

    @Test
    public void adminInstallMasksQuickStartSecurityUntilUninstall() throws Exception {
        File liberty = copyStandIn("liberty");
        File serverXml = new File(liberty, "usr/servers/mfpServer/server.xml");
        // A quickStartSecurity element is placed just before </server>; install must wrap it in an
        // XML comment and uninstall must remove that comment again.
        String quickStart = "<quickStartSecurity userName=\"admin\" userPassword=\"adminpwd\"/>";
        Files.write(serverXml.toPath(), read(serverXml).replace("</server>", "    " + quickStart + "\n\n</server>")
                .getBytes(StandardCharsets.UTF_8));
        String[] props = adminProps(liberty);

        run("install-admin", props);
        String installed = read(serverXml);
        assertTrue(installed, installed.contains("<!-- " + quickStart + " -->"));

        run("uninstall-admin", props);
        String uninstalled = read(serverXml);
        assertTrue(uninstalled, uninstalled.contains(quickStart));
        assertFalse(uninstalled, uninstalled.contains("<!-- " + quickStart));
    }

    @Test
    public void adminInstallCreatesRegistryUsersThatTheServerNamesButLacks() throws Exception {
        File liberty = copyStandIn("liberty");
        File serverXml = new File(liberty, "usr/servers/mfpServer/server.xml");
        String[] props = adminProps(liberty);
        run("install-admin", props);
        // the JNDI entries naming the JMX and configuration users stay, their registry users go
        String users = "<user name=\"(jmxadmin|configUser_mfpadmin)\" password=\"[^\"]*\"/>";
        // The alternation drops both user elements in one pass, leaving a server.xml that names
        // users it does not define.
        Files.write(serverXml.toPath(), read(serverXml).replaceAll(users, "").getBytes(StandardCharsets.UTF_8));

        // A second install over an existing installation must notice the missing users and add
        // them: jmxadmin with jmxsecret, the configuration user with some password.
        run("install-admin", props);
        String installed = read(serverXml);
        assertTrue(installed, installed.contains("<user name=\"jmxadmin\" password=\"jmxsecret\"/>"));
        assertTrue(installed, installed.contains("<user name=\"configUser_mfpadmin\" password="));
    }

    /** A copy of a stand-in layout of stubs/. */
    private static File copyStandIn(String folder) throws IOException {
        // Named liberty but used for any folder under ../stubs, for example was.
        File liberty = tmp.newFolder();
        // The path is relative to the working folder, so the tests must run from a module folder
        // that sits beside stubs.
        Path from = new File("../stubs/" + folder).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk lists a folder before its contents, so createDirectories always runs
                // before the copies into that folder.
                Path to = liberty.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return liberty;
    }

    @Test
    public void runtimeInstallUpdateUninstallOnLibertyLayout() throws Exception {
        File liberty = copyStandIn("liberty");
        File serverXml = new File(liberty, "usr/servers/mfpServer/server.xml");
        String original = read(serverXml);
        // The installed application takes the war's file name as its location.
        String[] props = { "liberty.dir", liberty.getAbsolutePath(),
                "runtime.war", standInWar("runtime-standin.war", "index.html", "runtime").getAbsolutePath() };

        run("install-runtime", props);
        String installed = read(serverXml);
        assertTrue(installed, installed.contains("<application id=\"mfp\" name=\"mfp\" location=\"runtime-standin.war\""));
        assertTrue(installed, installed.contains("<dataSource jndiName=\"mfp/jdbc/mfpDS\""));
        // The runtime's database MFPDATA lies in derby.dir, and its user has the same name.
        assertTrue(installed, installed.contains("databaseName=\"" + new File(derbyDir, "MFPDATA").getAbsolutePath() + "\" user=\"MFPDATA\""));
        assertTrue(installed, installed.contains("<jndiEntry jndiName=\"mfp/mfp.runtime.example\" value='\"first\"'/>"));
        // With no property for it, the authorization server is set to embedded.
        assertTrue(installed, installed.contains("<jndiEntry jndiName=\"mfp/mfp.authorization.server\" value='\"embedded\"'/>"));
        assertTrue(new File(liberty, "usr/servers/mfpServer/apps/runtime-standin.war").isFile());
        // The Derby driver is copied into the shared resources, which uninstall must also remove.
        assertTrue(new File(liberty, "usr/shared/resources/derby/derby.jar").isFile());

        // The properties are the same as for install, so the change of the example value to second
        // comes from the update target itself.
        run("update-runtime", props);
        assertTrue(read(serverXml).contains("<jndiEntry jndiName=\"mfp/mfp.runtime.example\" value='\"second\"'/>"));

        run("uninstall-runtime", props);
        String uninstalled = read(serverXml);
        // Searching for the bare word mfp means that no element of the runtime may remain, nor the
        // data source or DerbyLib library.
        for (String added : new String[] { "mfp", "jndiEntry", "dataSource", "DerbyLib" })
            assertFalse(uninstalled, uninstalled.contains(added));
        assertEquals(original, read(new File(serverXml.getPath() + ".bak")));
        assertFalse(new File(liberty, "usr/servers/mfpServer/apps/runtime-standin.war").exists());
        assertFalse(new File(liberty, "usr/shared/resources/derby/derby.jar").exists());
    }

    @Test
    public void missingTableLeavesTheDerbyDatabaseUnlocked() throws Exception {
        File dir = tmp.newFolder();
        // A database MFPDATA with no tables: created, then shut down so that it is closed before
        // the task opens it.
        String url = "jdbc:derby:" + new File(dir, "MFPDATA");
        DriverManager.getConnection(url + ";create=true").close();
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException shutDown) {
            // Derby reports a shutdown as an exception
        }
        try {
            // derby.dir is given again among the pairs and overrides the value run sets first, so
            // the task uses this empty database.
            run("install-runtime", "derby.dir", dir.getAbsolutePath(), "liberty.dir", copyStandIn("liberty").getAbsolutePath(),
                    "runtime.war", standInWar("runtime-standin.war", "index.html", "runtime").getAbsolutePath());
            fail();
        } catch (BuildException e) {
            // The task fails because a table it expects is missing in the database.
            assertTrue(e.getMessage(), e.getMessage().contains("is missing in the database"));
        }
        // Derby keeps db.lck while a database is booted, so its absence shows that the task
        // released the database even though it failed.
        assertFalse(new File(dir, "MFPDATA/db.lck").exists());
    }

    @Test
    public void analyticsInstallUninstallOnTomcat() throws Exception {
        File tomcat = unpackTomcat();
        File serverXml = new File(tomcat, "conf/server.xml");
        File usersXml = new File(tomcat, "conf/tomcat-users.xml");
        String original = read(serverXml);
        String originalUsers = read(usersXml);
        String[] props = analyticsProps(tomcat);

        run("install-analytics", props);
        String installed = read(serverXml);
        // analytics-service and analytics each get a Context whose docBase is the war name without
        // .war.
        assertTrue(installed, installed.contains("<Context docBase=\"analytics-service\" path=\"/analytics-service\">"));
        assertTrue(installed, installed.contains("<Context docBase=\"analytics\" path=\"/analytics\">"));
        assertTrue(installed, installed.contains("<Environment name=\"analytics/clustername\" value=\"example\""));
        // With no properties for them, the shard count is 2 and the data path is MFPAnalyticsData
        // inside Tomcat's folder.
        assertTrue(installed, installed.contains("<Environment name=\"analytics/shards\" value=\"2\""));
        assertTrue(installed, installed.contains("<Environment name=\"analytics/datapath\" value=\"" + new File(tomcat, "MFPAnalyticsData") + "\""));
        String users = read(usersXml);
        // install adds the analytics roles and an admin user in role analytics_administrator to
        // tomcat-users.xml.
        assertTrue(users, users.contains("<role rolename=\"analytics_business\"/>"));
        assertTrue(users, users.contains("<user name=\"analyticsadmin\" password=\"analyticssecret\" roles=\"analytics_administrator\"/>"));
        assertTrue(new File(tomcat, "webapps/analytics-service.war").isFile());
        assertTrue(new File(tomcat, "webapps/analytics.war").isFile());

        run("uninstall-analytics", props);
        // uninstall restores both files up to whitespace and removes both wars.
        assertEquals(original.replaceAll("\\s+", " "), read(serverXml).replaceAll("\\s+", " "));
        assertEquals(originalUsers.replaceAll("\\s+", " "), read(usersXml).replaceAll("\\s+", " "));
        assertFalse(new File(tomcat, "webapps/analytics-service.war").exists());
        assertFalse(new File(tomcat, "webapps/analytics.war").exists());
    }

    /**
     * Each call writes the two wars anew over files of the same names in the temporary folder.
     */
    private String[] adminProps(File liberty) throws Exception {
        return new String[] { "liberty.dir", liberty.getAbsolutePath(),
                "admin.war", standInWar("admin-standin.war", "index.html", "admin").getAbsolutePath(),
                "console.war", standInWar("console-standin.war", "index.html", "console").getAbsolutePath() };
    }

    private String[] analyticsProps(File tomcat) throws Exception {
        return new String[] { "tomcat.dir", tomcat.getAbsolutePath(),
                "analytics.war", standInWar("analytics-standin.war", "index.html", "service").getAbsolutePath(),
                "analytics.console.war", standInWar("analytics-console-standin.war", "index.html", "console").getAbsolutePath() };
    }

    @Test
    public void analyticsRoleIsAddedToAUserWhoseRoleNameIsLonger() throws Exception {
        File tomcat = unpackTomcat();
        File usersXml = new File(tomcat, "conf/tomcat-users.xml");
        // A user analyticsadmin already exists with role analytics_administrators, which has
        // analytics_administrator as a prefix; install must append the shorter role rather than
        // take it as present, and uninstall must remove only what it appended.
        Files.write(usersXml.toPath(), read(usersXml).replace("</tomcat-users>",
                "<user name=\"analyticsadmin\" password=\"analyticssecret\" roles=\"analytics_administrators\"/>\n</tomcat-users>")
                .getBytes(StandardCharsets.UTF_8));
        String originalUsers = read(usersXml);
        String[] props = analyticsProps(tomcat);

        run("install-analytics", props);
        String users = read(usersXml);
        assertTrue(users, users.contains("roles=\"analytics_administrators,analytics_administrator\""));

        run("uninstall-analytics", props);
        assertEquals(originalUsers.replaceAll("\\s+", " "), read(usersXml).replaceAll("\\s+", " "));
    }

    @Test
    public void adapterGeneratorInstallUninstallOnLibertyLayout() throws Exception {
        File liberty = copyStandIn("liberty");
        File serverXml = new File(liberty, "usr/servers/mfpServer/server.xml");
        String original = read(serverXml);
        String[] props = { "liberty.dir", liberty.getAbsolutePath(),
                "adaptergenerator.war", standInWar("adaptergenerator-standin.war", "index.html", "generator").getAbsolutePath() };

        run("install-adaptergenerator", props);
        String installed = read(serverXml);
        // The security role mfpadmin maps to user generatoradmin, who is also added to the
        // registry with password generatorsecret.
        assertTrue(installed, installed.contains("<application id=\"mfpadaptergenerator\" name=\"mfpadaptergenerator\" location=\"adaptergenerator-standin.war\""));
        assertTrue(installed, installed.matches("(?s).*<security-role name=\"mfpadmin\">\\s*<user name=\"generatoradmin\"/>.*"));
        assertTrue(installed, installed.contains("<user name=\"generatoradmin\" password=\"generatorsecret\"/>"));
        assertTrue(installed, installed.contains("<jndiEntry jndiName=\"adaptergenerator/mfp.adaptergenerator.example\" value='\"first\"'/>"));
        assertTrue(new File(liberty, "usr/servers/mfpServer/apps/adaptergenerator-standin.war").isFile());

        run("uninstall-adaptergenerator", props);
        String uninstalled = read(serverXml);
        // None of the words install added, appSecurity included, may remain.
        for (String added : new String[] { "mfpadaptergenerator", "jndiEntry", "generatoradmin", "appSecurity" })
            assertFalse(uninstalled, uninstalled.contains(added));
        // The .bak file keeps server.xml as it was before install.
        assertEquals(original, read(new File(serverXml.getPath() + ".bak")));
        assertFalse(new File(liberty, "usr/servers/mfpServer/apps/adaptergenerator-standin.war").exists());
    }

    @Test
    public void pushInstallUpdateUninstallOnFullProfileLayout() throws Exception {
        File was = copyStandIn("was");
        File registry = new File(was, "properties/profileRegistry.xml");
        // The registry holds the token @WAS_HOME@ where the installation folder goes; replacing it
        // with the copy's path lets the task find the profile inside the copy.
        Files.write(registry.toPath(), read(registry).replace("@WAS_HOME@", was.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
        // The application is a folder imfpush.ear under the cell's applications, described by
        // deployment.json inside it.
        File ear = new File(was, "profiles/AppSrv01/config/cells/standinCell01/applications/imfpush.ear");
        File deployment = new File(ear, "deployments/imfpush/deployment.json");
        String[] props = { "was.dir", was.getAbsolutePath(), "push.war", copiedByBuild("mfp-push-.*\\.war").getAbsolutePath() };

        run("install-push-was", props);
        JsonObject app = JsonParser.parseString(read(deployment)).getAsJsonObject();
        assertEquals("/imfpush", app.get("contextRoot").getAsString());
        assertEquals("WebSphere:cell=standinCell01,node=standinNode01,server=server1", app.get("target").getAsString());
        JsonObject env = app.getAsJsonObject("envEntries");
        // Each env entry is a JSON array whose element 1 holds the value.
        assertEquals("first", env.getAsJsonArray("mfp.push.example").get(1).getAsString());
        assertEquals("pushsecret", env.getAsJsonArray("mfp.push.authorization.client.secret").get(1).getAsString());
        assertFalse(new File(was, "profiles/AppSrv01/logs/server1/server1.state").exists());

        // concat leaves props unchanged, so uninstall and the failing install below use the
        // original pairs.
        run("update-push-was", concat(props, "push.property.value", "second"));
        env = JsonParser.parseString(read(deployment)).getAsJsonObject().getAsJsonObject("envEntries");
        assertEquals("second", env.getAsJsonArray("mfp.push.example").get(1).getAsString());

        run("uninstall-push-was", props);
        // uninstall removes the whole imfpush.ear folder.
        assertFalse(ear.exists());

        try {
            // A profile name that the copy lacks makes install fail with a message naming the
            // profile and the folder searched.
            run("install-push-was", concat(props, "was.profile", "AppSrv99"));
            fail();
        } catch (BuildException e) {
            assertEquals("WebSphere Application Server profile 'AppSrv99' not found at " + was.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * Returns a new array with a first and b after it; neither argument is changed.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void wrongAttributeGetsTheSyntaxError() throws Exception {
        // A build file of its own loads the tasks from the antlib resource and gives execute a
        // value that is not a boolean.
        File build = tmp.newFile("wrong.xml");
        Files.write(build.toPath(), ("<project><taskdef resource=\"com/ibm/ralsalor/config/ant/antlib.xml\"/>"
                + "<target name=\"t\"><installPush execute=\"maybe\"/></target></project>").getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build);
        try {
            project.executeTarget("t");
            fail();
        } catch (BuildException e) {
            // The error names the element and the attribute and lists the values accepted.
            assertEquals("Element <installPush>, attribute 'execute' should be one of false, true: maybe", e.getMessage());
        }
    }
}
