/*
 * Downloads a zip archive over GET and extracts a single named entry instead of saving the whole
 * archive. The private execute opens the response as the parent class does and walks the entries
 * with ZipInputStream until one's name equals elementName. It then hands the decoder, positioned
 * at that entry's data, to a ZipEntryConsumer. The two public overrides supply consumers that copy
 * the entry's bytes to a file or to a caller's stream. If no entry matches, a RESTException names
 * the entry and the URI.
 */
package com.ibm.mfp.admin.restclient;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class GetBinaryZipElementClient extends GetBinaryClient {
    private final String elementName;
    
    public GetBinaryZipElementClient(String elementName) {
        this.elementName = elementName;
    }
            
    /**
     * Callback that reads the current entry's data from the decoder; the caller closes the entry
     * and the decoder after it returns or throws.
     */
    private interface ZipEntryConsumer {
        void consumeEntry(ZipInputStream zipDecoder) throws EOFException, RESTException, IOException;
    }
    private void execute(ZipEntryConsumer consumer, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "application/octet-stream", client, cp);
        try {
            HttpEntity entity = response.getEntity();
            InputStream stream;
            try {
                stream = entity.getContent();
            } catch(IOException e) {
                throw new RESTException("Error starting to read from " + uri, e);
            }
            stream = new BufferedInputStream(stream);
            try {
                boolean found = false;
                try {
                    ZipInputStream zipDecoder = new ZipInputStream(stream);
                    try {
                        while(true) {
                            ZipEntry entry = zipDecoder.getNextEntry();
                            if(entry == null) {
                                break;
                            }
                            try {
                                // Names are compared exactly, including any directory prefix
                                // inside the archive; the first match is consumed and the loop
                                // stops, so later entries with the same name are ignored.
                                if(entry.getName().equals(elementName)) {
                                    consumer.consumeEntry(zipDecoder);
                                    found = true;
                                    break;
                                }
                            } finally {
                                // closeEntry runs after every entry, matched or not, and also when
                                // the consumer throws.
                                zipDecoder.closeEntry();
                            }
                        }
                    } finally {
                        zipDecoder.close();
                    }
                } catch(EOFException e) {
                    // re-handle this in the below test
                }
                // An EOFException, whether from a truncated archive or from a consumer turning a
                // SocketException into one, arrives here with found still false, so it is reported
                // as the entry not existing.
                if(!found) {
                    throw new RESTException("Entry '" + elementName + "' does not exist in zip read from " + uri);
                }
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore: the stream could not be closed
                }
            }
        } finally {
            closeResponse(response);
        }
    }

    @Override
    public void execute(final File destination, CloseableHttpClient client, final ConnectionParams cp) throws RESTException, IOException {
        execute(new ZipEntryConsumer() {
            @Override
            public void consumeEntry(ZipInputStream zipDecoder) throws EOFException, RESTException, IOException {
                FileOutputStream ostream = new FileOutputStream(destination);
                boolean success = false;
                try {
                    // Entry data is copied in 4096-byte chunks until read returns -1 at the end of
                    // the entry.
                    byte[] buffer = new byte[4096];
                    while(true) {
                        int n;
                        try {
                            n = zipDecoder.read(buffer);
                        } catch(SocketException e) {
                            throw new EOFException();
                        } catch(IOException e) {
                            URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
                            throw new RESTException("Error decoding zip read from " + uri, e);
                        }
                        if(n < 0) {
                            break;
                        }
                        ostream.write(buffer, 0, n);
                    }
                    success = true;
                } finally {
                    try {
                        ostream.close();
                    } finally {
                        // As in the parent class, a partial file is deleted when copying does not
                        // complete.
                        if(!success) {
                            destination.delete();
                        }
                    }
                }
            }
        }, client, cp);
    }
    
    @Override
    public void execute(final OutputStream destination, CloseableHttpClient client, final ConnectionParams cp) throws RESTException, IOException {
        execute(new ZipEntryConsumer() {
            @Override
            public void consumeEntry(ZipInputStream zipDecoder) throws EOFException, RESTException, IOException {
                // Same copy loop as the file version, but the caller's stream is left open and
                // keeps any bytes written before a failure.
                byte[] buffer = new byte[4096];
                while(true) {
                    int n;
                    try {
                        n = zipDecoder.read(buffer);
                    } catch(SocketException e) {
                        throw new EOFException();
                    } catch(IOException e) {
                        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
                        throw new RESTException("Error decoding zip read from " + uri, e);
                    }
                    if(n < 0) {
                        break;
                    }
                    destination.write(buffer, 0, n);
                }
            }
        }, client, cp);
    }
}
