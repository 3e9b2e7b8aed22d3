/*
 * Tests the injectjndi Ant task. It builds WAR and EAR archives in memory, writes them and
 * property files into a temporary folder, runs the task from a generated build file, and reads
 * back the web.xml env-entry values it produced. One test checks that properties from the
 * propertyfile attribute and from a nested fileset both reach the descriptor, with fileset values
 * winning, and that other entries are copied unchanged. The other gives a series of bad attribute
 * sets and requires each to fail the build with a given message and leave the out folder empty.
 */
package com.ralsalor.ant.jndi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs &lt;injectjndi&gt; from a build file, as its users do, on a WAR and an EAR made here.
 */
public class JNDIInjectionTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The descriptor starts with one env-entry, push.mode set to old, so the tests can see an
     * existing value replaced; display-name is there to show other content survives.
     */
    private static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">\n"
            + "  <display-name>sample</display-name>\n"
            + "  <env-entry>\n"
            + "    <env-entry-name>push.mode</env-entry-name>\n"
            + "    <env-entry-type>java.lang.String</env-entry-type>\n"
            + "    <env-entry-value>old</env-entry-value>\n"
            + "  </env-entry>\n"
            + "</web-app>\n";

    private static final byte[] PAGE = "<html>sample</html>".getBytes(StandardCharsets.UTF_8);

    /**
     * Takes name and content pairs in turn, name as String and content as byte[], and returns the
     * bytes of a ZIP holding them in that order; an odd argument count fails with an index error.
     */
    private static byte[] zip(Object... nameAndContent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < nameAndContent.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) nameAndContent[i]));
            out.write((byte[]) nameAndContent[i + 1]);
            out.closeEntry();
        }
        // Closing the ZIP stream writes the central directory, without which the bytes are not a
        // readable archive.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads every entry of a ZIP stream into a map from entry name to content; if a name repeats,
     * the last entry wins.
     */
    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null;)
            entries.put(e.getName(), IOUtils.toByteArray(zin));
        return entries;
    }

    /**
     * Writes content to a path relative to the temporary folder, creating parent folders and
     * replacing any file already there.
     */
    private File write(String name, byte[] content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Generates build.xml with one injectjndi call carrying the given attributes, optionally with
     * a fileset of every .properties file under config at any depth, and runs it in a new project.
     */
    private void run(String attributes, boolean fileset) throws Exception {
        File build = write("build.xml", ("<project name='t' default='inject'>\n"
                + "  <taskdef name='injectjndi' classname='" + JNDIInjectionTask.class.getName() + "'/>\n"
                + "  <target name='inject'>\n"
                + "    <injectjndi " + attributes + ">\n"
                + (fileset ? "      <fileset dir='config'><include name='**/*.properties'/></fileset>\n" : "")
                + "    </injectjndi>\n"
                + "  </target>\n"
                + "</project>\n").getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        project.init();
        // Maven sets the basedir system property; relative paths resolve against the build file's folder
        project.setBaseDir(tmp.getRoot());
        ProjectHelper.configureProject(project, build);
        project.executeTarget("inject");
    }

    /** The env-entry values of a web.xml, by name, each checked to be typed java.lang.String. */
    private static Map<String, String> envEntries(byte[] webXml) throws Exception {
        // The factory is not namespace aware by default, so tags are matched by their plain names;
        // this works because the web.xml uses a default namespace without prefixes.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        NodeList list = f.newDocumentBuilder().parse(new ByteArrayInputStream(webXml)).getElementsByTagName("env-entry");
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            assertEquals("java.lang.String", e.getElementsByTagName("env-entry-type").item(0).getTextContent());
            // Each entry is read from its first name and value children; a later entry with the
            // same name overwrites the earlier one in the map.
            result.put(e.getElementsByTagName("env-entry-name").item(0).getTextContent(),
                    e.getElementsByTagName("env-entry-value").item(0).getTextContent());
        }
        return result;
    }

    private void writeProperties() throws IOException {
        // push.db holds ; & < and >, which need escaping in XML, so parsing it back checks they
        // survive. The fileset file sits two folders deep to exercise the ** pattern.
        write("override.properties", "push.mode=fromAttribute\npush.db=jdbc:derby:memory:push;create=true&x=<y>\n".getBytes(StandardCharsets.UTF_8));
        write("config/sub/push.properties", "push.mode=fromFileset\npush.apns.host=localhost\n".getBytes(StandardCharsets.UTF_8));
    }

    private void assertInjected(byte[] webXml) throws Exception {
        Map<String, String> env = envEntries(webXml);
        // Three names in all, push.mode, push.db and push.apns.host; no other entry may appear.
        assertEquals(3, env.size());
        // the fileset files come after the propertyfile, so their values win
        assertEquals("fromFileset", env.get("push.mode"));
        assertEquals("jdbc:derby:memory:push;create=true&x=<y>", env.get("push.db"));
        assertEquals("localhost", env.get("push.apns.host"));
        assertTrue(new String(webXml, StandardCharsets.UTF_8).contains("<display-name>sample</display-name>"));
    }

    @Test
    public void injectsPropertiesIntoWarAndEarDescriptors() throws Exception {
        writeProperties();
        byte[] war = zip("WEB-INF/web.xml", WEB_XML.getBytes(StandardCharsets.UTF_8), "index.html", PAGE);
        write("app.war", war);
        byte[] appXml = "<application/>".getBytes(StandardCharsets.UTF_8);
        write("app.ear", zip("META-INF/application.xml", appXml, "web.war", war));

        // The WAR case names its output with destfile.
        run("sourcewarfile='app.war' destfile='out/app.war' propertyfile='override.properties'", true);
        Map<String, byte[]> out = unzip(Files.newInputStream(new File(tmp.getRoot(), "out/app.war").toPath()));
        assertInjected(out.get("WEB-INF/web.xml"));
        assertArrayEquals(PAGE, out.get("index.html"));

        new File(tmp.getRoot(), "build.xml").delete();
        // The EAR case names its output with destwarfile. The task must rewrite the web.xml inside
        // the nested web.war while copying application.xml byte for byte.
        run("sourcewarfile='app.ear' destwarfile='out/app.ear' propertyfile='override.properties'", true);
        Map<String, byte[]> ear = unzip(Files.newInputStream(new File(tmp.getRoot(), "out/app.ear").toPath()));
        assertArrayEquals(appXml, ear.get("META-INF/application.xml"));
        Map<String, byte[]> module = unzip(new ByteArrayInputStream(ear.get("web.war")));
        assertInjected(module.get("WEB-INF/web.xml"));
        assertArrayEquals(PAGE, module.get("index.html"));
    }

    @Test
    public void badInputFailsTheBuildAndWritesNothing() throws Exception {
        writeProperties();
        // noweb.war is a ZIP without WEB-INF/web.xml and notes.txt is no ZIP at all; both must be
        // refused as not a WAR or EAR file.
        write("noweb.war", zip("index.html", PAGE));
        write("app.war", zip("WEB-INF/web.xml", WEB_XML.getBytes(StandardCharsets.UTF_8)));
        write("notes.txt", PAGE);
        // Each case pairs task attributes with a fragment of the expected message. run is called
        // without a fileset, so the case lacking propertyfile has no property source at all.
        String[][] cases = {
            { "destfile='out/x.war' propertyfile='override.properties'", "The source WAR or EAR file is not set" },
            { "sourcewarfile='app.war' propertyfile='override.properties'", "The destination file is not set" },
            { "sourcewarfile='missing.war' destfile='out/x.war' propertyfile='override.properties'", "missing.war does not exist" },
            { "sourcewarfile='notes.txt' destfile='out/x.war' propertyfile='override.properties'", "is not a WAR or EAR file" },
            { "sourcewarfile='app.war' destfile='out/x.war' propertyfile='nosuch.properties'", "nosuch.properties does not exist" },
            { "sourcewarfile='app.war' destfile='out/x.war'", "No property file is given" },
            { "sourcewarfile='noweb.war' destfile='out/x.war' propertyfile='override.properties'", "is not a WAR or EAR file" },
        };
        for (String[] c : cases) {
            try {
                run(c[0], false);
                throw new AssertionError("no failure for " + c[0]);
            } catch (BuildException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
            new File(tmp.getRoot(), "build.xml").delete();
        }
        File out = new File(tmp.getRoot(), "out");
        // None of the failed runs may leave a file in out: the folder must be missing or empty.
        assertFalse(out.exists() && out.list().length > 0);
    }
}
