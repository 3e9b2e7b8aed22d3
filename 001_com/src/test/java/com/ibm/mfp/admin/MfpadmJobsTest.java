/*
 * Drives the mfpadm command line, each call in a JVM of its own, against the fixture's management
 * server, which starts with runtime mfp; there is one test per job group. Most tests first create
 * what they act on, through mfpadm (deploy adapter, app or keystore) or directly on the server
 * (addDevice), then check words in the output of show or list jobs and that deletions remove the
 * items. mfpadm(...) asserts exit code 0 and returns standard output, while run(...) is used where
 * a nonzero exit code is expected.
 */
package com.ibm.mfp.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Test;

/** One test per mfpadm job group, each against items first deployed or set through mfpadm itself. */
public class MfpadmJobsTest extends StandInServerFixture {

    /**
     * Each part is sought by plain substring search, so neither order nor position in the output
     * is checked; the failure message carries the whole text.
     */
    private static void assertHas(String text, String... parts) {
        for (String part : parts)
            assertTrue("expected '" + part + "' in:\n" + text, text.contains(part));
    }

    @Test
    public void infoDiagnosticsVersions() throws Exception {
        // Each show job is checked only for a few words of its output, here the user name and the
        // version string.
        assertHas(mfpadm("show", "info"), USER, "8.0.0.0");
        assertHas(mfpadm("show", "global-config"), "standalone");
        assertHas(mfpadm("show", "diagnostics"), "ok");
        assertHas(mfpadm("show", "versions"), "services version", "8.0.0.0");
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // Set before run, so the password file written for this call holds a password that differs
        // from the PASSWORD the server was started with.
        clientPassword = "wrong";
        Run r = run("show", "info");
        assertNotEquals(0, r.exit);
        // The message names the full request URL, which ends with the userAndConfigInfo resource
        // that show info asks for.
        assertHas(r.err, "Wrong user name or password accessing " + url() + "/userAndConfigInfo");
    }

    @Test
    public void unlock() throws Exception {
        // Only the exit code 0 is checked.
        mfpadm("unlock");
    }

    @Test
    public void runtimes() throws Exception {
        assertHas(mfpadm("list", "runtimes"), "mfp");
        // Deploying one adapter makes the runtime non-empty, which the next two delete calls rely
        // on.
        mfpadm("deploy", "adapter", "mfp", adapterArchive("Sample").getPath());
        assertHas(mfpadm("show", "runtime", "--xml", "mfp"), "name=\"mfp\"", "numberOfAdapters=\"1\"");
        // The mode empty refuses to delete a runtime that still holds the adapter, while the mode
        // always deletes it anyway.
        assertNotEquals(0, run("delete", "runtime", "mfp", "empty").exit);
        mfpadm("delete", "runtime", "mfp", "always");
        assertFalse(mfpadm("list", "runtimes").contains("mfp"));
        // Once deleted the runtime is unknown; the message is sought in both streams, so the test
        // does not fix which of them carries it.
        Run unknown = run("show", "runtime", "mfp");
        assertNotEquals(0, unknown.exit);
        assertHas(unknown.err + unknown.out, "does not exist");
    }

    @Test
    public void userConfig() throws Exception {
        // A dotted key names a nested field: push.mode is read back as "mode": "on", and 42 is
        // shown as a number while on is shown as a string.
        mfpadm("set", "user-config", "mfp", "timeout", "=", "42");
        mfpadm("set", "user-config", "mfp", "push.mode", "=", "on");
        assertHas(mfpadm("show", "user-config", "mfp"), "\"timeout\": 42", "\"mode\": \"on\"");
    }

    @Test
    public void confidentialClients() throws Exception {
        // show confidential-clients is checked for every argument given here except the secret s3.
        mfpadm("set", "confidential-clients-rule", "mfp", "backend", "Back end", "s3", "push.application");
        assertHas(mfpadm("show", "confidential-clients", "mfp"), "backend", "Back end", "push.application");
    }

    @Test
    public void farmMembers() throws Exception {
        // The server starts with farm member server1 in state connected.
        assertHas(mfpadm("list", "farm-members", "mfp"), "server1", "connected");
        // Without --force, removing a connected member fails with a nonzero exit; with it the
        // member disappears from the list.
        assertNotEquals(0, run("remove", "farm-member", "mfp", "server1").exit);
        mfpadm("remove", "farm-member", "--force", "mfp", "server1");
        assertFalse(mfpadm("list", "farm-members", "mfp").contains("server1"));
    }

    @Test
    public void adapters() throws Exception {
        File archive = adapterArchive("Sample");
        mfpadm("deploy", "adapter", "mfp", archive.getPath());
        assertHas(mfpadm("list", "adapters", "mfp"), "Sample");
        assertHas(mfpadm("show", "adapter", "--xml", "mfp", "Sample"), "deployTime=");
        File binary = new File(tmp.getRoot(), "binary.adapter");
        // No shell runs the command, so '>' and the path reach mfpadm as arguments and mfpadm
        // itself writes the binary to that file; its bytes must equal the deployed archive.
        mfpadm("adapter", "mfp", "Sample", "get", "binary", ">", binary.getPath());
        assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(binary.toPath()));
        // db.port sets the nested field port, read back as the number 5432.
        mfpadm("adapter", "mfp", "Sample", "set", "user-config", "db.port", "=", "5432");
        assertHas(mfpadm("adapter", "mfp", "Sample", "show", "user-config"), "\"port\": 5432");
        mfpadm("delete", "adapter", "mfp", "Sample");
        assertFalse(mfpadm("list", "adapters", "mfp").contains("Sample"));
    }

    @Test
    public void apps() throws Exception {
        mfpadm("deploy", "app", "mfp", appDescriptor().getPath());
        // A second platform and version under the same app id, so the list shows both android 1.0
        // and ios 2.0.
        mfpadm("deploy", "app", "mfp", write("ios.json", "{\"applicationKey\": {\"id\": \"com.example.app\", \"clientPlatform\": \"ios\", \"version\": \"2.0\"}, \"displayName\": \"Example app\"}").getPath());
        assertHas(mfpadm("list", "apps", "mfp"), "com.example.app", "android", "1.0", "ios", "2.0");
        assertHas(mfpadm("show", "app", "mfp", "com.example.app"), "Example app", "android");
        // delete app with only the id removes every version, so the id leaves the list.
        mfpadm("delete", "app", "mfp", "com.example.app");
        assertFalse(mfpadm("list", "apps", "mfp").contains("com.example.app"));
    }

    @Test
    public void appVersions() throws Exception {
        mfpadm("deploy", "app", "mfp", appDescriptor().getPath());
        assertHas(mfpadm("show", "app", "version", "mfp", "com.example.app", "android", "1.0"), "Example app");
        assertHas(mfpadm("app", "version", "mfp", "com.example.app", "android", "1.0", "get", "descriptor"), "\"clientPlatform\"");
        // An adapter archive serves as the web resources zip, since only the byte-for-byte round
        // trip through set and get is checked.
        File web = adapterArchive("web");
        mfpadm("app", "version", "mfp", "com.example.app", "android", "1.0", "set", "web-resources", web.getPath());
        File back = new File(tmp.getRoot(), "web-back.zip");
        mfpadm("app", "version", "mfp", "com.example.app", "android", "1.0", "get", "web-resources", ">", back.getPath());
        assertArrayEquals(Files.readAllBytes(web.toPath()), Files.readAllBytes(back.toPath()));
        mfpadm("app", "version", "mfp", "com.example.app", "android", "1.0", "set", "user-config", "theme", "=", "dark");
        assertHas(mfpadm("app", "version", "mfp", "com.example.app", "android", "1.0", "show", "user-config"), "\"theme\": \"dark\"");
        // Deleting the only version of the app leaves the app id out of the list.
        mfpadm("delete", "app", "version", "mfp", "com.example.app", "android", "1.0");
        assertFalse(mfpadm("list", "apps", "mfp").contains("com.example.app"));
    }

    @Test
    public void authenticity() throws Exception {
        mfpadm("deploy", "app", "mfp", appDescriptor().getPath());
        // v addresses app version android 1.0 and show is its XML view; cat appends a verb and its
        // arguments, so each call below is one complete mfpadm command line.
        String[] v = { "app", "version", "mfp", "com.example.app", "android", "1.0" };
        String[] show = { "show", "app", "version", "--xml", "mfp", "com.example.app", "android", "1.0" };
        String[] set = cat(v, "set", "authenticity-data", write("auth.data", "authenticity data").getPath());
        // Setting legacy authenticity data asks for a confirmation on the terminal.
        assertNotEquals(0, run(set).exit);
        // runOnTerminal runs mfpadm under a terminal and types y, which confirms the change and
        // gives exit code 0.
        assertEquals(0, runOnTerminal("y", set).exit);
        assertHas(mfpadm(cat(v, "get", "authenticity-data")), "authenticity data");
        mfpadm(cat(v, "enable", "authenticity"));
        mfpadm(cat(v, "set", "authenticity-validation", "static"));
        mfpadm(cat(v, "reset", "authenticity"));
        // After enable, set validation static and reset, authenticity stays on with static
        // validation and the data still present.
        assertHas(mfpadm(show), "authenticityEnabled=\"true\"", "authenticityValidationType=\"static\"", "authenticityData=\"true\"");
        mfpadm(cat(v, "disable", "authenticity"));
        mfpadm(cat(v, "delete", "authenticity-data"));
        // disable and delete-data turn both flags back to false in the same XML view.
        assertHas(mfpadm(show), "authenticityEnabled=\"false\"", "authenticityData=\"false\"");
    }

    @Test
    public void licenseConfig() throws Exception {
        mfpadm("deploy", "app", "mfp", appDescriptor().getPath());
        // set then show round-trips both words; after delete, show fails with a nonzero exit.
        mfpadm("app", "mfp", "com.example.app", "set", "license-config", "B2E", "NON_PRODUCTION");
        assertHas(mfpadm("app", "mfp", "com.example.app", "show", "license-config"), "B2E", "NON_PRODUCTION");
        mfpadm("app", "mfp", "com.example.app", "delete", "license-config");
        assertNotEquals(0, run("app", "mfp", "com.example.app", "show", "license-config").exit);
    }

    @Test
    public void devices() throws Exception {
        // Added on the server side; mfpadm only lists, changes and removes the device here.
        server.addDevice("mfp", "dev1", "Pixel", "alice", "com.example.app");
        // --query alice must match dev1, which was registered with user alice.
        assertHas(mfpadm("list", "devices", "mfp", "--query", "alice"), "dev1", "ACTIVE");
        mfpadm("device", "mfp", "dev1", "set", "status", "lost");
        mfpadm("device", "mfp", "dev1", "set", "appstatus", "com.example.app", "disabled");
        // The XML listing shows the upper-case forms of the words given: LOST for the device
        // status and DISABLED for the app status.
        assertHas(mfpadm("list", "devices", "--xml", "mfp"), "status=\"LOST\"", "status=\"DISABLED\"");
        mfpadm("remove", "device", "mfp", "dev1");
        assertFalse(mfpadm("list", "devices", "mfp").contains("dev1"));
    }

    @Test
    public void keystore() throws Exception {
        // An empty PKCS12 keystore, created in memory and stored to a file with password changeit,
        // is enough for deploy keystore.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        File file = new File(tmp.getRoot(), "keystore.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, "changeit".toCharArray());
        }
        // alias=mfp follows the file as a free name=value argument.
        mfpadm("deploy", "keystore", "mfp", file.getPath(), "alias=mfp");
        assertHas(mfpadm("show", "keystore", "mfp"), "pkcs12");
        mfpadm("delete", "keystore", "mfp");
        // After delete, show keystore fails with a nonzero exit.
        assertNotEquals(0, run("show", "keystore", "mfp").exit);
    }

    /**
     * Returns a new array with head first and tail after it; neither argument is changed, so v can
     * be reused for every call.
     */
    private static String[] cat(String[] head, String... tail) {
        String[] all = new String[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
