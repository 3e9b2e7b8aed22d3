/*
 * Builds and sends a DELETE request that removes one server from a runtime's farm, passing the
 * force flag as a query parameter; the base ActionClient drives the call through these overrides
 * and uses the schema and root-element names for the XML reply.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Removes a server from the farm members of a runtime; force removes it even while it is
 * connected.
 */
public class RemoveFarmMember extends ActionClient {
    private final String runtime;
    private final String serverId;
    private final boolean force;

    public RemoveFarmMember(String runtime, String serverId, boolean force) {
        this.runtime = runtime;
        this.serverId = serverId;
        this.force = force;
    }

    @Override
    protected String getPath() {
        // Runtime and serverId are each path-encoded, so runtime r1 and server s1 give
        // management-apis/2.0/runtimes/r1/farm/s1.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/farm/" + encodeForURLPath(serverId);
    }

    @Override
    protected String getQueryParameters() {
        // Any superclass parameters are kept, and force is always written out, as force=true or
        // force=false.
        return combineQueryParameters(super.getQueryParameters(), "force=" + force);
    }

    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // The request goes out as a DELETE with text/xml as its media type.
        return getDELETEResponse(uri, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
        return "remove-farm-member.xsd";
    }

    @Override
    protected String getExpectedXMLRootElement() {
        return "remove-farm-member-result";
    }
}
