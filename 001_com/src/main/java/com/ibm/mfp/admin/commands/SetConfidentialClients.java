/*
 * Replaces the whole list of confidential clients of a runtime with a PUT to the runtime's
 * confidentialclients URL. The nested ActionClient carries either a file or a JSON string as the
 * body, and the outer class only passes it to the LockedActionInterface constructor.
 * SetConfidentialClientsRule constructs the nested class itself to write back a list it has read
 * and changed.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Set the entire list of confidential clients.
 */
public class SetConfidentialClients extends LockedActionInterface {
    static class SetConfidentialClientsLocked extends ActionClient {
        private final String runtime;
        private final File file;
        /**
         * Exactly one of file and contentsAsJSON is set, depending on the constructor. A null file
         * makes getResponse send the string.
         */
        private final String contentsAsJSON;
    
        public SetConfidentialClientsLocked(String runtime, File file) {
            this.runtime = runtime;
            this.file = file;
            this.contentsAsJSON = null;
        }
        
        public SetConfidentialClientsLocked(String runtime, String contentsAsJSON) {
            this.runtime = runtime;
            this.file = null;
            this.contentsAsJSON = contentsAsJSON;
        }
    
        @Override protected String getPath() {
            return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime)
                    + "/confidentialclients";
        }
        
        /**
         * Returns the inherited query parameters unchanged, so the URL carries exactly what
         * ActionClient would add.
         */
        @Override
        protected String getQueryParameters() {
            return super.getQueryParameters();
        }

        @Override
        protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
                throws RESTException {
            HttpEntity entity;
            if (file != null) {
                ContentType fileType;
                try {
                    FileInputStream stream = new FileInputStream(file);
                    try {
                        // The first byte picks the content type: '<' means XML and '{' means JSON.
                        // An empty file (read gives -1), or one that starts with whitespace or any
                        // other byte, is rejected before anything is sent.
                        int firstByte = stream.read();
                        if (firstByte == '<')
                            fileType = ContentType.create("application/xml");
                        else
                        if (firstByte == '{')
                            fileType = ContentType.APPLICATION_JSON;
                        else
                            throw new RESTException("Contents of file " + file + " is neither XML nor JSON.");
                    }
                    finally {
                        // Closed before the FileEntity is built, because FileEntity reopens the
                        // file from its path when the body is written.
                        stream.close();
                    }
                } catch (IOException e) {
                    // Covers a missing or unreadable file. The cause is kept on the RESTException.
                    throw new RESTException("Could not access file " + file + ": " + e.getMessage(), e);
                }
                entity = new FileEntity(file, fileType);
            }
            else
                entity = new StringEntity(contentsAsJSON, ContentType.APPLICATION_JSON);
            return getPUTResponse(uri, entity, "text/xml", client, cp);
        }
    
        @Override
        protected String getSchemaBaseName() {
            return "set-confidential-clients.xsd";
        }
    
        @Override
        protected String getExpectedXMLRootElement() {
            return "set-confidential-clients-result";
        }
    }

    public SetConfidentialClients(String runtime, File file) {
        super(new SetConfidentialClientsLocked(runtime, file));
    }

    public SetConfidentialClients(String runtime, String contentsAsJSON) {
        super(new SetConfidentialClientsLocked(runtime, contentsAsJSON));
    }
}
