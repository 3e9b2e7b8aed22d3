package com.ibm.mfp.adapter.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * MFPF maven plugin goal which pulls the configuration of the adapter
 * from the MFPF server. The needed atrributes are taken from the project/pom
 * properties.
 *
 */
public class MfpMavenAdapterPluginConfigPull extends AbstractMojo {

    /**
     * The MFPF server url.
     */
    private String mfpfUrl;

    /**
     * The MFPF server runtime.
     */
    private String mfpfRuntime;

    /**
     * The MFPF server username.
     */
    private String mfpfUser;

    /**
     * The MFPF server password.
     */
    private String mfpfPassword;

    /**
     * The maven artifactId of the project. The name of the adapter will be taken from the artifactId.
     */
    private String artifactId;

    /**
     * The file to write the pulled configuration to.
     */
    private File mfpfConfigFile;

    /**
     * The adapter name installed in the MFPF server.
     */
    private String adapterName;

    /**
     * The main function which is called when the goal is executed.
     */
    public void execute() throws MojoExecutionException {

        // Derive the adapter name from the artifactId
        adapterName = MfpMavenAdapterPluginUtil.getAdapterNameFromArtifactId(artifactId);

        // Create a new HTTP client.
        CloseableHttpClient client = MfpMavenAdapterPluginUtil.createHttpClient();

        // Get the adapter configuration from the MFPF server
        try {
            getConfigFromServer(client);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Sends a HTTP request to the MFPF server to get the configuration of the adapter.
     * In case of success the configuration will be written to the configuration file location.
     * @param client    The HTTP client which will be used for the request.
     * @throws MojoExecutionException
     */
    private void getConfigFromServer(CloseableHttpClient client) throws MojoExecutionException {
        // The request path is the adapter name followed by "/config" under the runtime's REST URI.
        URI uri = MfpMavenAdapterPluginUtil.getRESTURI(mfpfUrl, mfpfRuntime, adapterName + "/config");
        CloseableHttpResponse response = null;
        try {
            response = MfpMavenAdapterPluginUtil.getResponse(new HttpGet(uri), uri, client, mfpfUser, mfpfPassword);
            writeResponseToFile(response.getEntity());
        } finally {
            // Close errors are ignored. They never replace the outcome of the request or the
            // write.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }

        }
        // Reached only when both the request and the file write completed without an exception.
        this.getLog().info("Adapter '" + adapterName + "' configuration pulled from the server successfully");

    }

    /**
     * Writes the configuration to a file.
     * @param entity    The HTTP entity containing the configuration.
     * @throws MojoExecutionException
     */
    private void writeResponseToFile(HttpEntity entity) throws MojoExecutionException {
        // Parent directories are created first so the copy can write to a new location.
        mfpfConfigFile.getParentFile().mkdirs();
        try {
            InputStream in = entity.getContent();
            // REPLACE_EXISTING lets each pull overwrite the previously pulled configuration file.
            Files.copy(in, Paths.get(mfpfConfigFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MojoExecutionException("Error creating stream", e);
        }
    }

}
