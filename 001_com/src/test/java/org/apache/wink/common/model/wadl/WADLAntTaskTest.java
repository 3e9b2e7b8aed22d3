/*
 * Tests the wadl Ant task. It writes a build file that declares the task, points its classpath at
 * the location of these test classes, and runs it on a JAX-RS application made of one resource
 * registered by class and one registered as an instance. The first test reads the WADL written to
 * destFile and looks for the base URI, each resource path, a POST method and a produced media
 * type. The second checks the exact messages, or the cause, of failed builds.
 */
package org.apache.wink.common.model.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the wadl task from a build file, as its users do, on a small JAX-RS application.
 */
public class WADLAntTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Offers three kinds of method for the WADL: a GET producing JSON, a GET on an {id} sub-path,
     * and a POST taking an entity parameter.
     */
    @Path("items")
    public static class ItemsResource {
        @GET
        @Produces("application/json")
        public String list() {
            return "[]";
        }

        @GET
        @Path("{id}")
        public String get(@PathParam("id") String id) {
            return id;
        }

        @POST
        public void add(String item) {
        }
    }

    @Path("health")
    public static class HealthResource {
        @GET
        public String health() {
            return "ok";
        }
    }

    /**
     * Registers ItemsResource by class and HealthResource as an instance, so the WADL must cover
     * resources reached both ways.
     */
    public static class SampleApplication extends javax.ws.rs.core.Application {
        @Override
        public Set<Class<?>> getClasses() {
            return new HashSet<Class<?>>(Collections.<Class<?>>singleton(ItemsResource.class));
        }

        @Override
        public Set<Object> getSingletons() {
            return new HashSet<Object>(Collections.<Object>singleton(new HealthResource()));
        }
    }

    private Project run(String taskAttributes) throws Exception {
        // newFile fails if build.xml already exists, which is why the failure loop deletes it
        // before each further run.
        File build = tmp.newFile("build.xml");
        // The location of the compiled test classes becomes the task's classpath, so the task can
        // load the application class by name.
        String classes = new File(SampleApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Files.write(build.toPath(), ("<project name='t' default='wadl'>\n"
                + "  <taskdef name='wadl' classname='" + WADLAntTask.class.getName() + "'/>\n"
                + "  <target name='wadl'>\n"
                + "    <wadl " + taskAttributes + ">\n"
                + "      <classpath path='" + classes + "'/>\n"
                + "    </wadl>\n"
                + "  </target>\n"
                + "</project>\n").getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build);
        project.executeTarget("wadl");
        return project;
    }

    @Test
    public void writesWadlListingTheApplicationResources() throws Exception {
        File out = new File(tmp.getRoot(), "app.wadl");
        run("applicationClass='" + SampleApplication.class.getName() + "' baseUri='http://localhost/api/' destFile='" + out + "'");

        String wadl = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(wadl, wadl.contains("base=\"http://localhost/api/\""));
        assertTrue(wadl, wadl.contains("path=\"items\""));
        assertTrue(wadl, wadl.contains("path=\"{id}\""));
        assertTrue(wadl, wadl.contains("path=\"health\""));
        assertTrue(wadl, wadl.contains("name=\"POST\""));
        assertTrue(wadl, wadl.contains("mediaType=\"application/json\""));
    }

    @Test
    public void missingAttributesAndUnknownClassFailTheBuild() throws Exception {
        File out = new File(tmp.getRoot(), "app.wadl");
        String[][] cases = {
            { "destFile='" + out + "'", "applicationClass attribute not set." },
            { "applicationClass='" + SampleApplication.class.getName() + "'", "destFile attribute not set." },
        };
        for (String[] c : cases) {
            try {
                run(c[0]);
                throw new AssertionError("no failure for " + c[0]);
            } catch (BuildException e) {
                // Messages for missing attributes must match in full, not just contain the text.
                assertEquals(c[1], e.getMessage());
            }
            new File(tmp.getRoot(), "build.xml").delete();
        }
        try {
            // An application class that the classpath cannot load must fail the build with
            // ClassNotFoundException as the cause.
            run("applicationClass='no.such.App' destFile='" + out + "'");
            throw new AssertionError("no failure for an unknown class");
        } catch (BuildException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
