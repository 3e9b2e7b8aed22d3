/*
 * Resolves XML external entities by downloading each system identifier as a URL and keeping the
 * bytes in a map of soft references keyed by URL string, so the garbage collector may drop them
 * under memory pressure. resolveEntity asks getEntity, which serves cached bytes or falls back to
 * cacheEntity to download and store them. Each call gets its own stream over the bytes, and any
 * failure becomes a null result.
 */
package com.ralsalor.common.xml;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CachingResolver implements EntityResolver {

    private RalsalorServerLogger logger = new RalsalorServerLogger(CachingResolver.class, RalsalorLogger.MessagesBundles.CORE);
    /**
     * An entry can still be present after its referent was cleared; getEntity treats that as a
     * miss.
     */
    private Map<String, SoftReference<byte[]>> cache = new ConcurrentHashMap<String, SoftReference<byte[]>>();
    /**
     * Bounds only connecting; no read timeout is set on the connection.
     */
    private int HTTP_CONN_TIMEOUT_IN_MS = 1000;

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {
        logger.debug("resolveEntity", "Resolving entity with systemId: " + systemId);

        InputStream entity = getEntity(systemId);

        // Returning null tells the SAX parser to open the system identifier by its own means.
        if (entity == null) {
            return null;
        }

        InputSource src = new InputSource(entity);
        src.setSystemId(systemId);
        src.setPublicId(publicId);

        return src;
    }

    private InputStream getEntity(String systemId) {
        byte[] entity = null;

	    SoftReference<byte[]> reference = this.cache.get(systemId);
	    if (reference != null) {
	        entity = reference.get();
        }

        // not in cache
        if (entity == null) {
            return this.cacheEntity(systemId);

        } else {
            logger.debug("getEntity", "Cache hit for: " + systemId);
            // Each hit gets a fresh stream, so concurrent parses never share a read position.
            return new ByteArrayInputStream(entity);
        }
    }

    private InputStream cacheEntity(String systemId) {
        try {
            URL remoteURL = new URL(systemId);
            URLConnection con = remoteURL.openConnection();
            con.setConnectTimeout(HTTP_CONN_TIMEOUT_IN_MS);

            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The whole body is buffered in memory before anything is cached or returned.
                IOUtils.copy(in, out);
            } finally {
                IOUtils.closeQuietly(in);
            }
            byte[] read = out.toByteArray();

            logger.debug("cacheEntity", "Cached " + remoteURL);
            // Two threads missing at once both download, and the later put replaces the earlier
            // entry.
            this.cache.put(remoteURL.toString(), new SoftReference<byte[]>(read));

            return new ByteArrayInputStream(read);

        } catch (Throwable ex) {
            logger.debug(ex, "cacheEntity", "Exception while resolving:" + ex.getLocalizedMessage());
            return null;
        }
    }
}
