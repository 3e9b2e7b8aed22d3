/*
 * Keeps one TLS connection to the APNs gateway, optionally tunnelled through an HTTP proxy, and
 * uses it to push one payload to a list of device tokens, reporting each outcome to a
 * NettyApnsDelegate. start connects and publishes connectionReadyPromise, which NettyApnHandler
 * completes once ALPN settles on HTTP/2 and the APNs handler is installed. push blocks on that
 * promise, registers a response promise per notification in responsePromises, then writes the
 * notification; handlePushNotificationResponse and handleServerError resolve those promises, and
 * NotificationResponseHandler passes results to the delegate. When the channel closes, pending
 * promises fail and, if a connection had been ready before, start is rescheduled with a growing
 * delay; stop cancels that and shuts the event loop down.
 */
package com.ibm.mfp.push.server.notification.nettyapns;

import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.ScheduledFuture;
import io.netty.util.concurrent.SucceededFuture;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NettyApnsService {

    /**
     * Besides connecting, the bootstrap is the lock for connectionReadyPromise,
     * reconnectionPromise and reconnectDelaySeconds, taken by start, the reconnect listeners and
     * stop.
     */
    private final Bootstrap nettyBootstrap;

    /**
     * Pending delayed call to start, set by NettyReconnectOnCloseListener; stop cancels it so no
     * reconnect runs during shutdown.
     */
    private ScheduledFuture<?> scheduledReconnectFuture;
    /**
     * Limit for a single write before WriteTimeoutHandler fails it, i.e. 20 s.
     */
    public static final long DEFAULT_WRITE_TIMEOUT_MILLIS = 20000;
    public static final String NO_FALL_BACK_PROTOCOL = "";
    public static final int DEFAULT_NIO_EVENT_GROUP = 1;
    /**
     * APNs rejection reasons after which NotificationResponseHandler asks the delegate to delete
     * the device; any other reason is only logged.
     */
    public static final String BAD_DEVICE_TOKEN = "BadDeviceToken";
    public static final String UNREGISTERED = "Unregistered";

    /**
     * PushWorks Logger
     */
    private static final PushWorksLogger LOG = new PushWorksLogger(NettyApnsService.class,
            BaseLogger.MessagesBundles.CORE);
    /**
     * The delegate used to handle events.
     */
    private NettyApnsDelegate apnsDelegate;

    /**
     * <p>
     * The connection ready promise, that is, the promise of a connection to the
     * APNs gateway which is ready for notification pushes.
     * </p>
     *
     * <p>
     * Since promises cannot be reset once completed, but reconnections will
     * create new connection promises, this field will be constantly reassigned.
     * Even though an ordinary reference variable would work in most cases, the
     * variable should always be {@code volatile} to ensure safe publication.
     * </p>
     *
     * @see #reconnectionPromise
     */
    private volatile ChannelPromise connectionReadyPromise;

    /**
     * Null until the first connection becomes ready; from then on an unfinished promise whose
     * presence tells NettyReconnectOnCloseListener to schedule a reconnect, and which
     * NettyReconnectListenerSetup completes when a later connection becomes ready.
     */
    private volatile ChannelPromise reconnectionPromise;

    /**
     * Reconnect backoff bounds: the delay doubles on each close up to the cap, 1 -> 2, 4, 8, 16,
     * 32, then 60 seconds, and goes back to 1 whenever a connection becomes ready.
     */
    private static final long INITIAL_RECONNECT_DELAY_SECONDS = 1L;
    private static final long MAX_RECONNECT_DELAY_SECONDS = 60L;

    private long reconnectDelaySeconds = INITIAL_RECONNECT_DELAY_SECONDS;

    /**
     * Idle timeout to be used
     */
    private long idleTimeout;

    /**
     * Sent as the topic of every notification built by createNettyApnsNotification.
     */
    private String bundleId;

    /**
     * Notifications awaiting an APNs answer, keyed by object identity, so two notifications with
     * equal fields stay separate entries; push, its write listener and the close listener touch
     * the map only from the channel's single event-loop thread.
     */
    private final Map<NettyApnsNotification, Promise<NettyNotificationResponse>> responsePromises = new IdentityHashMap<NettyApnsNotification, Promise<NettyNotificationResponse>>();

    /**
     * The Netty bootstrap handler implementation.
     */
    class NettyChannelHandler extends ChannelInitializer<SocketChannel> {
        private SslContext sslContext;
        private NettyProxy nettyProxy;

        NettyChannelHandler(SslContext sslContext, NettyProxy nettyProxy) {
            this.sslContext = sslContext;
            this.nettyProxy = nettyProxy;
        }

        /**
         * Builds each new channel's pipeline in the order proxy (if configured), write timeout,
         * TLS, protocol negotiation, so TLS traffic runs through the proxy tunnel and negotiation
         * reacts to the protocol chosen during the TLS handshake.
         */
        @Override
        protected void initChannel(SocketChannel channel) throws Exception {
            ChannelPipeline pipeline = channel.pipeline();

            if (nettyProxy.getSocketAddress() != null) {
                HttpProxyHandler proxy;

                // Credentials are used only when both user name and password are non-empty;
                // otherwise the proxy is contacted without authentication.
                if (!nettyProxy.getApnsProxyUserName().equals("") && !nettyProxy.getApnsProxyPassword().equals(""))
                    proxy = new HttpProxyHandler(nettyProxy.getSocketAddress(), nettyProxy.getApnsProxyUserName(),
                            nettyProxy.getApnsProxyPassword());
                else
                    proxy = new HttpProxyHandler(nettyProxy.getSocketAddress());

                // Placed at the head of the pipeline so the TLS handler added below sends its
                // bytes through the proxy connection.
                pipeline.addFirst(proxy.createProxyHandler());
            }

            pipeline.addLast(new WriteTimeoutHandler(DEFAULT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
            // The ALPN result of this TLS handler is what NettyApnHandler receives as the
            // protocol.
            pipeline.addLast(sslContext.newHandler(channel.alloc()));
            pipeline.addLast(new NettyApnHandler());
        }

    }

    /**
     * The Netty Handler implementation
     */
    class NettyApnHandler extends ApplicationProtocolNegotiationHandler {

        NettyApnHandler() {
            // If negotiation yields no protocol, this fallback reaches configurePipeline, which
            // accepts only HTTP/2, so such a connection is closed.
            super(NO_FALL_BACK_PROTOCOL);
        }

        @Override
        protected void configurePipeline(ChannelHandlerContext context, String protocol) throws Exception {
            LOG.debug("configurePipeline",
                    String.format("Connect using protocol %s and context %s", protocol, context.name()));
            // For HTTP/2 the idle-state handler and the APNs handler are appended behind TLS, the
            // latter under the name push looks up later.
            if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
                final NettyApnsHandler.NettyApnsHandlerBuilder builder = new NettyApnsHandler.NettyApnsHandlerBuilder()
                        .server(false).apnsClient(NettyApnsService.this);

                final NettyApnsHandler apnsHandler = builder.build();

                // Fires an idle event after idleTimeout milliseconds with neither reads nor
                // writes; the reader and writer limits of 0 are disabled.
                context.pipeline().addLast(
                        new IdleStateHandler(0, 0, idleTimeout, TimeUnit.MILLISECONDS));
                context.pipeline().addLast("NettyApnsHandler", apnsHandler);
                // The ready promise is read when this task is created and completed in a later
                // event-loop task, after the handlers are in place; that wakes callers blocked in
                // ensureApnsConnectivity and triggers NettyReconnectListenerSetup.
                context.channel().eventLoop().submit(new Runnable() {
                    private final ChannelPromise crp = connectionReadyPromise;

                    @Override
                    public void run() {
                        if (crp != null) {
                            LOG.debug("configurePipeline", "Connected to APNS Server");
                            crp.trySuccess();
                        }
                    }
                });
            } else {
                // Any other protocol closes the channel, and the close listener then fails
                // connectionReadyPromise.
                context.close();
            }
        }

        @Override
        protected void handshakeFailure(ChannelHandlerContext context, Throwable cause) throws Exception {
            // A failed TLS handshake fails the current ready promise, so waiting pushes throw with
            // this cause instead of blocking.
            final ChannelPromise crp = connectionReadyPromise;
            if (crp != null) {
                crp.tryFailure(cause);
            }
            super.handshakeFailure(context, cause);
        }

    }

    /**
     * Constructor for creating nettyApnsService object
     *
     * @param sslContext SSl context
     * @param apnsDelegate APNS delegate implementation
     */
    public NettyApnsService(SslContext sslContext, NettyApnsDelegate apnsDelegate, long idleTimeout, String bundleId,
            NettyProxy nettyProxy) {
        LOG.trace("NettyApnsService","Netty is bootstrapping");
        nettyBootstrap = new Bootstrap();
        this.apnsDelegate = apnsDelegate;
        this.idleTimeout = idleTimeout;
        this.bundleId = bundleId;
        final EventLoopGroup workerGroup;

        // A one-thread NIO group serves the connection, so every channel callback, scheduled
        // reconnect and responsePromises task runs on that same thread; nothing connects until
        // start is called.
        workerGroup = new NioEventLoopGroup(DEFAULT_NIO_EVENT_GROUP);

        nettyBootstrap.group(workerGroup);
        nettyBootstrap.channel(NioSocketChannel.class);
        // Disables Nagle batching so each small notification frame goes out without delay.
        nettyBootstrap.option(ChannelOption.TCP_NODELAY, true);
        nettyBootstrap.handler(new NettyChannelHandler(sslContext, nettyProxy));
    }

    /**
     * Shutdown the service. All unresolved notifications will fail.
     */
    public final void stop() {
        Future<Void> closeFuture;

        // if there is any scheduled reconnect attempt, stop it.
        if (scheduledReconnectFuture != null) {
            // Stops a reconnect that has not run yet from opening a new channel during shutdown.
            scheduledReconnectFuture.cancel(true);
        }

        // if there is connection, close it.
        final ChannelPromise crp = connectionReadyPromise;
        if (crp != null) {
            // Closing the channel fires NettyReconnectOnCloseListener, which fails all pending
            // response promises.
            closeFuture = crp.channel().close();
        } else {
            // With no connection an already succeeded future is used, so the listener below shuts
            // the group down at once.
            closeFuture = new SucceededFuture<Void>(GlobalEventExecutor.INSTANCE, null);
        }

        synchronized (nettyBootstrap) {
            closeFuture.addListener(new GenericFutureListener<Future<Void>>() {

                public void operationComplete(Future<Void> future) throws Exception {
                    // The group is shut down only after the channel close has finished.
                    nettyBootstrap.config().group().shutdownGracefully();
                }

            });
        }

        try {
            // Blocks the caller until the group has terminated; afterwards start always throws,
            // because the group reports itself shut down.
            nettyBootstrap.config().group().terminationFuture().sync();

        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interruption rethrown as PushWorksException,
            // so the disconnect log line below is skipped.
            Thread.currentThread().interrupt();
            LOG.debug(e, "stop()", "The termination was interuppted");
            throw new PushWorksException(e);
        }

        LOG.info("stop()", "logger.apnsDisconnect", new Object[0]);
    }

    /**
     * Logs and always throws, so statements after each call run only with a usable connection; a
     * non-null cause is logged with the disconnect message, a null one with the connection-failed
     * message.
     */
    private void throwConnectionFailedException(Throwable cause, String nid) throws PushWorksException {
        String sourceMethod = "throwConnectionFailedException()";

        if (cause != null) {
            LOG.error(cause, sourceMethod, "logger.apnsDisconnect", nid);
        } else {
            LOG.error(sourceMethod, "logger.apnsConnectionFailed", nid);
        }
        throw new PushWorksException("Connecting to APNS Service failed");
    }

    /**
     * Returns only if the current ready promise succeeded, waiting while it is unfinished; with no
     * promise at all (start never called, or the channel closed) it throws at once.
     */
    private void ensureApnsConnectivity(String nid) {
        String sourceMethod = "ensureApnsConnectivity()";

        final ChannelPromise crp = connectionReadyPromise;

        if (crp == null) {
            throwConnectionFailedException(null, nid);
        }

        if (!crp.isDone()) {
            LOG.debug(sourceMethod, "Wait for the connection to be established");
            try {
                crp.await();
                LOG.info(sourceMethod, "logger.apnsSuccess", new Object[0]);
            } catch (InterruptedException e) {
                // After an interrupted wait the flag is restored; the promise is still unfinished,
                // so the success check below throws with a null cause.
                LOG.error(e, sourceMethod, "logger.apnsConnectionFailed");
                Thread.currentThread().interrupt();
            }
        }

        if (!crp.isSuccess()) {
            throwConnectionFailedException(crp.cause(), nid);
        }
    }

    /**
     * Each call yields a new object, so every token gets its own responsePromises key; the topic
     * is always the service's bundle id.
     */
    private NettyApnsNotification createNettyApnsNotification(String payloadStr, String nid, String token, String host,
            String port) {
        final NettyApnsNotification nettyNotification = new NettyApnsNotification();
        nettyNotification.setPayload(payloadStr);
        nettyNotification.setNid(nid);
        nettyNotification.setToken(token);
        nettyNotification.setHost(host);
        nettyNotification.setPort(port);
        nettyNotification.setTopic(this.bundleId);
        return nettyNotification;
    }

    /**
     * Netty notification handler implementation
     */
    private class NotificationResponseHandler implements GenericFutureListener<Future<NettyNotificationResponse>> {
        /**
         * Runs on the event loop when a response promise settles: accepted answers go to
         * messageSent, a bad or unregistered token makes the delegate delete that device, every
         * rejection is logged, and a failed promise (write error, disconnect, server error) is
         * only logged.
         */
        public void operationComplete(Future<NettyNotificationResponse> future) throws Exception {
            String sourceMethod = "operationComplete()";

            if (future.isSuccess()) {
                // The notification was sent successfully. Check the response to determine if it
                // failed or not.
                final NettyNotificationResponse response = future.getNow();
                if (response.isAccepted()) {
                    LOG.trace(sourceMethod,
                            String.format("The message %s has been accepted by the APNS server",
                            response.getPushNotification().getNid()));
                    apnsDelegate.messageSent(response.getPushNotification().getToken(), response.getPushNotification().getNid());
                } else {
                    if (NettyApnsService.BAD_DEVICE_TOKEN.equals(response.getRejectionReason()) || NettyApnsService.UNREGISTERED.equals(response.getRejectionReason())) {
                    	LOG.trace(sourceMethod,
                              String.format("The token %s is unregistered or bad",
                              response.getPushNotification().getToken()));
                        String token = response.getPushNotification().getToken();
                        apnsDelegate.deleteDeviceWithToken(token, response.getPushNotification().getNid(),response.getRejectionReason());
                    }
                    LOG.trace(sourceMethod,
                            String.format("The message with nid %s has been rejected for the reason %s",
                                    response.getPushNotification().getNid(), response.getRejectionReason()));
                }
            } else {
                LOG.error(future.cause(), sourceMethod, "logger.apnsFailedSendNoDetails",
                        future.cause().getLocalizedMessage());
            }
        }

    }

    /**
     *
     * @param tokens The list of device tokens to send the notifications to
     * @param payloadStr The payloadStr to be sent in the notification
     * @param host APNS server host
     * @param port APNS server port
     */
    public final void push(List<String> tokens, String payloadStr, String nid, String host, String port) {
        // Writes since the slot count was last read, and that count; once the writes reach the
        // count, push waits for the current write and rereads it. With 3 slots, tokens 1-3 raise
        // streamCount to 3, token 4 triggers the wait and refresh, and the count restarts at 1.
        int currStreamsAvailable = 0;
        int streamCount = 0;
        // Throws PushWorksException before any token is sent if no ready connection exists; with
        // an empty token list only these checks run.
        ensureApnsConnectivity(nid);

        final ChannelPromise crp = connectionReadyPromise;
        // The handler exists only after configurePipeline installed it under this name.
        final NettyApnsHandler nettyApnsHandler = crp == null ? null : (NettyApnsHandler) crp.channel().pipeline()
                .get("NettyApnsHandler");
        if (nettyApnsHandler == null) {
            throwConnectionFailedException(crp == null ? null : crp.cause(), nid);
        }

        nettyApnsHandler.waitAndGetMaxStreams();

        // The channel is rechecked for each token, so a disconnect midway throws and leaves later
        // tokens unsent while earlier ones keep their pending promises.
        for(String token: tokens) {

        final NettyApnsNotification nettyNotification = createNettyApnsNotification(payloadStr,nid,token,host,port);

        // check to see if we have a connection
        if (crp != null && crp.isSuccess() && crp.channel().isActive()) {
            LOG.debug("push()", "Already connected to the APNS server");

            // Bound to the channel's event loop, so NotificationResponseHandler runs on that
            // thread.
            final Promise<NettyNotificationResponse> responsePromise = new DefaultPromise<NettyNotificationResponse>(
                    crp.channel().eventLoop());

            // Registration is queued on the single event-loop thread before writeAndFlush queues
            // the write there, so the entry exists by the time the notification is processed and
            // answered.
            crp.channel().eventLoop().submit(new Runnable() {

                @Override
                public void run() {
                    // With identity keys this only rejects the very same notification object
                    // pushed again while still pending.
                    if (responsePromises.containsKey(nettyNotification)) {
                        responsePromise.setFailure(
                                new IllegalStateException("The given notification has already been sent and not yet resolved."));
                    } else {
                        responsePromises.put(nettyNotification, responsePromise);
                    }
                }
            });

            final Future<NettyNotificationResponse> notificationResponseFuture = responsePromise;
            notificationResponseFuture.addListener(new NotificationResponseHandler());

            nettyApnsHandler.waitUntilStreamAvailable();

            // The first slot count is read on the first token, after a slot is available.
            if (currStreamsAvailable == 0) {
                currStreamsAvailable = nettyApnsHandler.getAvailableStreamSlots();
            }
            nettyApnsHandler.acquireStream();
            // send the notification to the chnanel
            final ChannelFuture cf = crp.channel().writeAndFlush(nettyNotification);

            final GenericFutureListener<ChannelFuture> notificationDoneListener = new GenericFutureListener<ChannelFuture>() {
                @Override
                public void operationComplete(final ChannelFuture channelWriteFuture) throws Exception {
                    // A failed write will get no answer, so its entry is removed and its promise
                    // failed here; a successful write leaves the promise pending until the server
                    // answers or the channel closes.
                    if (!channelWriteFuture.isSuccess()) {
                        responsePromises.remove(nettyNotification);
                        responsePromise.tryFailure(channelWriteFuture.cause());
                    }
                }
            };

            cf.addListener(notificationDoneListener);

            // Throttle: after as many writes as the slot count, the caller waits for this write to
            // finish and for a free slot, then takes a fresh count.
            if (streamCount >= currStreamsAvailable) {
                try {
                    cf.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                streamCount = 0;

                nettyApnsHandler.waitUntilStreamAvailable();
                currStreamsAvailable = nettyApnsHandler.getAvailableStreamSlots();
            }

            streamCount++;
        } else {

            // Throws and ends the loop, whether the channel went inactive or the ready promise
            // failed.
            if (crp != null) {
                throwConnectionFailedException(crp.cause(), nid);
            } else {
                throwConnectionFailedException(null, nid);
            }

        }
       }
    }

    /**
     * Auxiliary class that extends GenericFutureListener used to complete the connection future.
     */
    private class NettyConnCompletionListener implements GenericFutureListener<ChannelFuture> {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            // Only connect failures act here, failing the ready promise so waiting pushes stop; a
            // successful TCP connect leaves readiness to ALPN in NettyApnHandler.
            if (!future.isSuccess()) {
                final ChannelPromise crpLocal = connectionReadyPromise;
                if (crpLocal != null) {
                    LOG.debug("operationComplete()", "Invoke failure to connect");
                    crpLocal.tryFailure(future.cause());
                }
            }
        }
    }

    /**
     * Auxiliary class that extends GenericFutureListener used to setup reconnect future. Also
     * include logger statement after conneciton is successful.
     */
    private class NettyReconnectListenerSetup implements GenericFutureListener<ChannelFuture> {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            if (future.isSuccess()) {
                LOG.trace("operationComplete()", "The connection ready promise is success");
                synchronized (nettyBootstrap) {
                    // A non-null reconnection promise means an earlier connection had been ready,
                    // so this one restores it and completes that promise.
                    if (reconnectionPromise != null) {
                        LOG.debug("operationComplete()", "Connection restored to " + future.channel().remoteAddress());

                        reconnectionPromise.trySuccess();
                    } else {
                        LOG.debug("operationComplete()", "Connected to " + future.channel().remoteAddress());
                    }

                    // create a new promise for the next reconnect attempt (if any)
                    reconnectDelaySeconds = INITIAL_RECONNECT_DELAY_SECONDS;
                    // Arming a new promise makes later closes schedule a reconnect; before the
                    // first ready connection none exists, so a failed first connect is not
                    // retried.
                    reconnectionPromise = future.channel().newPromise();
                }
            } else {
                // A failed ready promise is only logged; any retry comes from the close listener.
                LOG.error(future.cause(), "opeartionComplete()", "logger.apnsConnectionFailed", future.cause());
            }
        }
    }

    /**
     * Auxiliary class that extends GenericFutureListener used to setup reconnect
     * behavior when the channel is closed.
     */
    private class NettyReconnectOnCloseListener implements GenericFutureListener<ChannelFuture> {
        private String host;
        private int port;

        NettyReconnectOnCloseListener(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            // ensure only one thread can access this context at a time
            synchronized (nettyBootstrap) {
                // fail a connection that never became ready
                if (connectionReadyPromise != null) {
                    // tryFailure does nothing if the promise already succeeded; clearing the field
                    // lets the next start call open a new connection.
                    connectionReadyPromise.tryFailure(
                            new IllegalStateException("Channel closed before HTTP/2 preface completed."));
                    connectionReadyPromise = null;
                }

                // if we have since within a reconnnect loop
                if (reconnectionPromise != null) {
                    // lets try to reconnect again after some delay
                    reconnectDelaySeconds = Math.min(reconnectDelaySeconds + reconnectDelaySeconds, MAX_RECONNECT_DELAY_SECONDS);

                    LOG.debug("operationComplete", String.format("Disconnected. Reconnect after %s seconds", reconnectDelaySeconds));

                    // Runs on the event loop after the delay; if start throws, the error is only
                    // logged.
                    scheduledReconnectFuture = future.channel().eventLoop().schedule(new Runnable() {
                        @Override
                        public void run() {
                            LOG.debug("operationComplete", "Attempting to reconnect.");
                            try {
                                NettyApnsService.this.start(host, port);
                            } catch (Exception e) {
                                LOG.error(e, "operationComplete", "logger.apnsConnectionFailed", e.getMessage());
                            }
                        }
                    }, reconnectDelaySeconds, TimeUnit.SECONDS);

                    reconnectDelaySeconds = (reconnectDelaySeconds < MAX_RECONNECT_DELAY_SECONDS ? reconnectDelaySeconds : MAX_RECONNECT_DELAY_SECONDS);
                }
            }

            //clear all connections upon disconnect
            future.channel().eventLoop().submit(new Runnable() {
                @Override
                public void run() {
                    for (final Promise<NettyNotificationResponse> responsePromise : responsePromises.values()) {
                        responsePromise.tryFailure(new Exception("Client disconnected unexpectedly."));
                    }

                    responsePromises.clear();
                }
            });
        }
    }

    /**
     * Connects to the designated push notification gateway host on the given TCP
     * port.
     *
     * @param host the push notification gateway host name
     * @param port the TCP port on which to connect
     *
     * @throws PushWorksException if the service is shutting down or has been shut down
     */
    public final void start(String host, int port) {
        // use Netty worker thread group to syncronise the check.
        // This will prevent multiple threads entering the connect method and overwriting fields
        if (nettyBootstrap.config().group().isShuttingDown() || nettyBootstrap.config().group().isShutdown()) {
            // Refused once stop has begun, because a shut-down group cannot create channels.
            throw new PushWorksException("logger.apnsStartWhileShutdown", new Object[0]);
        }
        synchronized (nettyBootstrap) {
            // A non-null promise means a connection exists or is in progress, so repeated calls do
            // nothing until the close listener clears it.
            if (connectionReadyPromise == null) {

                // The unresolved address leaves the name lookup to the bootstrap at connect time.
                final ChannelFuture connectFuture = nettyBootstrap
                        .remoteAddress(InetSocketAddress.createUnresolved(host, port)).connect();

                // create only when we try to connect to apns
                connectionReadyPromise = connectFuture.channel().newPromise();

                connectFuture.addListener(new NettyConnCompletionListener());
                connectionReadyPromise.addListener(new NettyReconnectListenerSetup());

                // connections that get established later (that is, reconnects) should be notified via a listener on
                // their close futures
                connectFuture.channel().closeFuture().addListener(new NettyReconnectOnCloseListener(host, port));
            }
        }
    }

    /**
     * Fails the pending response of a notification.
     *
     * @param pushNotification the notification
     * @param message the message to send
     */
    public final void handleServerError(NettyApnsNotification pushNotification, String message) {
        // Removes the entry and fails its promise, which NotificationResponseHandler then logs.
        this.responsePromises.remove(pushNotification).tryFailure(new Exception(message));
    }

    /**
     * Resolves the pending response of the push notification.
     *
     * @param response the response from the server
     */
    public final void handlePushNotificationResponse(NettyNotificationResponse response) {
        // The answer finds its pending promise by the identity of its notification object, and
        // completing it triggers NotificationResponseHandler.
        final Promise<NettyNotificationResponse> responsePromise = this.responsePromises
                .remove(response.getPushNotification());

        responsePromise.setSuccess(response);

    }

    /**
     * HTTP/2 answers report unregistered tokens with each send, so no feedback list is kept.
     */
    public Map<String, Date> getInactiveDevices() {
        // Returns an immutable empty map on every call.
        return Collections.emptyMap();
    }

}
