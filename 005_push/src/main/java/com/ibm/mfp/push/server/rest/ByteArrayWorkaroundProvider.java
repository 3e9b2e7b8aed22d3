/*
 * Reads and writes JAX-RS entity bodies of type ByteArrayWorkaround as raw bytes. isWriteable and
 * isReadable accept only that exact class, so the runtime uses this provider for the wrapper
 * alone. getSize reports the wrapped array length. writeTo copies the array to the response stream
 * and quietly ends when the client disconnects. readFrom buffers the entire request stream in
 * memory until end of stream, then wraps it. The static simulateSlowNetwork flag is shared by
 * every instance and changes what writeTo sends.
 */
package com.ibm.mfp.push.server.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Reads and writes entity bodies as raw bytes.
 * 
 * It is a narrow approach that requires explicit use of a ByteArrayWorkaround
 * instead of simply byte[].
 */
@Provider
@Produces
@Consumes
public class ByteArrayWorkaroundProvider implements MessageBodyWriter<ByteArrayWorkaround>,
    MessageBodyReader<ByteArrayWorkaround>  {
    /**
     * Passed as the source class to logp and throwing so log records name this provider.
     */
    private static final String sClassName = ByteArrayWorkaroundProvider.class.getName();
    /** Testing aid: when set, only the first half of payloads larger than 100 bytes is written. */
    public static boolean simulateSlowNetwork = false;
    
    @Override
    public long getSize(ByteArrayWorkaround value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Always the full array length, even when simulateSlowNetwork makes writeTo send only
        // half; for a 200-byte array, 200 is reported and 100 bytes are written.
        return value.getBytes().length;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Uses equals, not isAssignableFrom, so subclasses of the wrapper are not matched.
        return (type != null && type.equals(ByteArrayWorkaround.class));
    }

    @Override
    public void writeTo(ByteArrayWorkaround t, Class<?> type, Type genericType, Annotation[] annotations,
                        MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
                        OutputStream entityStream) throws IOException, WebApplicationException {
        final String sourceMethod = "writeTo";
        
        /*
         * An IOException with a "Broken pipe" message anywhere in its cause chain means
         * the client has dropped the connection; it is logged and not propagated.
         */
        try {
            byte [] allBytes = t.getBytes();
            // The test is strictly greater than 100, so a 100-byte payload is sent whole; with 201
            // bytes, integer division gives 100 bytes written.
            if (simulateSlowNetwork && allBytes.length > 100) {
                byte [] partialBytes = new byte[allBytes.length / 2];
                java.lang.System.arraycopy(allBytes, 0, partialBytes, 0, partialBytes.length);
                entityStream.write(partialBytes);
            } else {
                entityStream.write(allBytes);
            }
        } catch (IOException ex) {
            // A message of null makes equalsIgnoreCase return false, so exceptions without a
            // message are skipped and the walk moves to their cause.
            for (Throwable th = ex; th != null; th = th.getCause()) {
                if ("Broken pipe".equalsIgnoreCase(th.getMessage())) {
                    Logger logger = Logger.getLogger(ByteArrayWorkaroundProvider.class.getName());
                    logger.fine("Broken pipe, probably harmless, while transferring binary bytes");
                    logger.logp(Level.FINER, sClassName, sourceMethod, "Caught exception", ex);
                    // Returning instead of throwing lets the runtime treat the write as finished.
                    return;
                }
            }
            
            // The original exception is rethrown, not the cause that was inspected.
            throw ex;
        }
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return (type != null && type.equals(ByteArrayWorkaround.class));
    }

    @Override
    public ByteArrayWorkaround readFrom(Class<ByteArrayWorkaround> type, Type genericType, Annotation[] annotations,
                                        MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
                                            throws IOException {
        final String sourceMethod = "readFrom";
        
        // Starts at 32 KiB and grows as needed, so the body size is limited only by available
        // heap.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
        try {
            byte[] buffer = new byte[32 * 1024];
            int numberOfBytesRead = 0;
            try {
                // Each read may fill less than the buffer; only the returned count is copied, and
                // -1 ends the loop.
                while ((numberOfBytesRead = entityStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, numberOfBytesRead);
                }
            } catch (OutOfMemoryError th) {
                Logger logger = Logger.getLogger(ByteArrayWorkaroundProvider.class.getName());
                logger.severe("Out of memory error: Please increase the memory of the application server and restart!");
                logger.throwing(sClassName, sourceMethod, th);
                // The error is logged and then rethrown, so the caller still sees the failure.
                throw th;
            }
            
            // An empty body yields a zero-length array, not null.
            ByteArrayWorkaround rc = new ByteArrayWorkaround(bos.toByteArray());
            
            return rc;
        }
        finally {
            // Only the in-memory buffer is closed; the entity stream is left open.
            IOUtils.closeQuietly(bos);
        }
    }
    
}
