/*
 * Gathers the settings of a NettyApnsService through chained setters that each return the builder,
 * and build passes them unchanged to the service constructor.
 */
package com.ibm.mfp.push.server.notification.nettyapns;

import io.netty.handler.ssl.SslContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Builds {@link NettyApnsService} instances.</p>
 *
 **/
public class NettyApnsServiceBuilder {
    private SslContext sslContext;
    private NettyApnsDelegate delegate;
    /**
     * In milliseconds; NettyApnHandler uses the idle timeout as the all-idle limit of its
     * IdleStateHandler, so the default is 60 s without traffic.
     */
    public static final long DEFAULT_IDLE_TIME = 60000;

    private long idleTimeout = DEFAULT_IDLE_TIME;
    private NettyProxy nettyProxy;
    private String bundleId;

    //Pool not implemented; these values are only stored
    private int pooledMax = 1;
    private ExecutorService executor = null;

    public final NettyApnsServiceBuilder withSslContext(SslContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    public final NettyApnsServiceBuilder withApnsDelegate(NettyApnsDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * The int value is widened to long and read as milliseconds.
     */
    public final NettyApnsServiceBuilder withIdleConnectionTimeout(int units) {
        this.idleTimeout = units;
        return this;
    }

    /**
     * No checks are made: unset settings reach the constructor as null, and each call creates a
     * new service with its own event-loop thread.
     */
    public final NettyApnsService build() {

        return new NettyApnsService(this.sslContext, this.delegate, this.idleTimeout, this.bundleId, this.nettyProxy);
    }

    public final NettyApnsServiceBuilder withProxy(NettyProxy nettyProxy) {
        this.nettyProxy = nettyProxy;
        return this;
    }

    public final NettyApnsServiceBuilder withBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public NettyApnsServiceBuilder asPool(int pooledMax) {
        return asPool(Executors.newFixedThreadPool(pooledMax), pooledMax);
    }

    public NettyApnsServiceBuilder asPool(ExecutorService executor, int pooledMax) {
        this.pooledMax = pooledMax;
        this.executor = executor;
        return this;
    }
}
