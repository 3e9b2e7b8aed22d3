/*
 * Runs each group of targets of examples/mfpadm-build.xml through Ant in this JVM against the
 * fixture's management server, one parameterized case per group. The parameter is a
 * comma-separated list of targets executed in order in one configured project. The connection
 * settings and a fresh work folder reach the build file as user properties, and a failing target
 * fails the case through the BuildException that executeTarget throws.
 */
package com.ibm.mfp.admin;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The job groups through the Ant task <mfpadm>: each target of the example build file
 * (examples/mfpadm-build.xml) run in-process against the stand-in; the targets check what they show.
 */
@RunWith(Parameterized.class)
public class MfpadmAntJobsTest extends StandInServerFixture {

    @Parameters(name = "{0}")
    public static List<String> jobGroups() {
        // A comma in an entry yields several targets, run in the listed order in the same project,
        // for example runtimes and then delete-runtime.
        return Arrays.asList("info", "unlock", "runtimes,delete-runtime", "user-config", "confidential-clients", "farm",
                "adapters", "apps", "app-versions", "authenticity", "license-config", "devices", "keystore");
    }

    /**
     * JUnit fills this from the current element of jobGroups, and the name pattern {0} makes that
     * string the case's name.
     */
    @Parameter
    public String targets;

    @Test
    public void jobGroup() throws Exception {
        // Every case starts with device dev1 of user alice, for app com.example.app, registered on
        // runtime mfp, whichever group runs.
        server.addDevice("mfp", "dev1", "Pixel", "alice", "com.example.app");
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);
        // Only warnings and errors of the build are printed, which keeps the output of the
        // thirteen cases short.
        logger.setMessageOutputLevel(Project.MSG_WARN);
        project.addBuildListener(logger);
        // User properties take precedence over property definitions in the build file, so the
        // targets reach this server with these credentials.
        project.setUserProperty("mfp.url", url());
        project.setUserProperty("mfp.user", USER);
        project.setUserProperty("mfp.password", PASSWORD);
        project.setUserProperty("work.dir", tmp.newFolder().getPath());
        // init loads Ant's default task definitions, which configureProject needs before it parses
        // the build file.
        project.init();
        ProjectHelper.configureProject(project, new File("examples/mfpadm-build.xml"));
        for (String target : targets.split(","))
            project.executeTarget(target);
    }
}
