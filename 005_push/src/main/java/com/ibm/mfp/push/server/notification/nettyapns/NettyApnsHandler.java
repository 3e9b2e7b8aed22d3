/*
 * Turns each NettyApnsNotification written to the channel into an HTTP/2 POST to APNs on a new
 * odd-numbered stream, and reports each response to NettyApnsService. The headers go out first,
 * then the payload. A notification is stored under its stream id only after both writes succeed.
 * The inner frame adapter reads the response's closing HEADERS or DATA frame, looks up that
 * notification and passes it with the status either to handleServerError (for 500) or to
 * handlePushNotificationResponse. Threads outside the event loop use monitor waits to block until
 * a SETTINGS frame is read and until enough stream slots are free; the connection listener
 * releases a slot on each stream close. Idle events send a PING, and the channel closes if no
 * reply arrives within 30 seconds.
 */
package com.ibm.mfp.push.server.notification.nettyapns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.apns.ErrorResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http2.AbstractHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2ConnectionAdapter;
import io.netty.handler.codec.http2.Http2ConnectionDecoder;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;
import io.netty.handler.codec.http2.Http2ConnectionHandler;
import io.netty.handler.codec.http2.Http2Exception;
import io.netty.handler.codec.http2.Http2FrameAdapter;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2Stream;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.WriteTimeoutException;
import io.netty.util.AsciiString;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.PromiseCombiner;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * HTTP/2 connection handler that sends notifications to APNs. 
 * </p>
 */
public class NettyApnsHandler extends Http2ConnectionHandler {
	private static final PushWorksLogger LOG = new PushWorksLogger(NettyApnsHandler.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * APNs request header names used by write; expiration is always sent, while collapse id,
	 * priority and topic are added only when the notification carries them.
	 */
	private static final AsciiString APNS_COLLAPSE_ID_HEADER = new AsciiString("apns-collapse-id");
	private static final AsciiString APNS_PRIORITY_HEADER = new AsciiString("apns-priority");
	private static final AsciiString APNS_TOPIC_HEADER = new AsciiString("apns-topic");
	private static final AsciiString APNS_EXPIRATION_HEADER = new AsciiString("apns-expiration");

	/**
	 * Only the starting size; writeBytes grows the buffer, so payloads larger than this still fit.
	 */
	private static final int INITIAL_PAYLOAD_BUFFER_CAPACITY = 4096;
	/**
	 * Stream ids are kept in a long and cast to int in write; closing the connection once the next
	 * id reaches this value keeps the cast from wrapping negative.
	 */
	private static final long STREAM_ID_RESET_THRESHOLD = Integer.MAX_VALUE;

	/**
	 * The device token is appended to this path to form the request path.
	 */
	private static final String APNS_PATH = "/3/device/";
	/**
	 * Seconds to wait for a PING ACK before the channel is closed.
	 */
	private static final int PING_TIMEOUT = 30;
	/**
	 * Reserve kept free: waitUntilStreamAvailable blocks while free slots are at most this many.
	 * Example: limit 100 with 98 acquired gives 2 and blocks; with 97 acquired it gives 3 and
	 * returns.
	 */
	private static final int MIN_STREAMS = 2;
	
	/**
	 * Filled by write's completion listener only after both frames are written, and emptied when
	 * the response stream ends, so a failed write leaves no entry behind.
	 */
	private final Map<Integer, NettyApnsNotification> notificationsByStreamId = new HashMap<>();
	/**
	 * Holds response headers that did not end the stream, until the final DATA frame arrives and
	 * its status is parsed there.
	 */
	private final Map<Integer, Http2Headers> headersByStreamId = new HashMap<>();

	private Random rand = new Random();
	/**
	 * Starts at a random value and is post-incremented for each PING sent.
	 */
	private long nextPingId = rand.nextLong();
	/**
	 * The pending close-on-timeout task from the last PING; a PING ACK cancels it.
	 */
	private ScheduledFuture<?> pingTimeoutFuture;
	private NettyApnsService nettyApnsService;

	/**
	 * Client-initiated HTTP/2 streams use odd ids, so this starts at 1 and write advances it by 2.
	 */
	private long nextStreamId = 1L;
	/**
	 * Monitor that waitUntilStreamAvailable waits on; the connection listener notifies it on
	 * stream close and on GOAWAY.
	 */
	private Object streamCloseEvent = new Object();
	/**
	 * Set by onSettingsRead under maxStreamFlowEvent and never reset, so waitAndGetMaxStreams
	 * returns at once after the first SETTINGS frame.
	 */
	private boolean maxStreamsRead = false;
	private Object maxStreamFlowEvent = new Object();
	/**
	 * Slots taken by acquireStream and released by onStreamClosed; atomic because callers and the
	 * listener may run on different threads.
	 */
	private AtomicInteger acquiredStreamSlots = new AtomicInteger(0);

	/**
	 * Netty Apns Handler Builder Class.
	 *
	 */
	public static class NettyApnsHandlerBuilder extends AbstractHttp2ConnectionHandlerBuilder<NettyApnsHandler, NettyApnsHandlerBuilder> {

		/**
		 * Passed to the handler's constructor in build, so apnsClient must be called before build.
		 */
		private NettyApnsService nettyApnsService;

		@SuppressWarnings("javadoc")
		@Override
		protected NettyApnsHandlerBuilder server(boolean isServer) {
			LOG.trace("server()", "Set the server flag to " + isServer);
			return super.server(isServer);
		}

		@SuppressWarnings("javadoc")
		@Override
		protected NettyApnsHandler build(Http2ConnectionDecoder decoder, Http2ConnectionEncoder encoder, Http2Settings initialSettings)
				throws Exception {
			LOG.trace("build()", "Create a Netty APNS handler");			
			NettyApnsHandler handler = new NettyApnsHandler(decoder, encoder, initialSettings, getNettyApnsService());
			// The adapter is an inner instance of the new handler, so it can only be created once
			// the handler exists, and is registered here as the builder's frame listener.
			frameListener(handler.new ApnsClientHandlerFrameAdapter());

			return handler;
		}

		/**
		 * Returns the Netty APNS handler.
		 */
		@Override
		public NettyApnsHandler build() {
			LOG.trace("build()", "Build and return the netty apns handler");
			return super.build();
		}

		/**
		 * Sets the Netty APNS service.
		 * @param nettyApnsServiceParam the netty APNS service object
		 * @return the netty apns handler builder
		 */
		public final NettyApnsHandlerBuilder apnsClient(NettyApnsService nettyApnsServiceParam) {
			this.nettyApnsService = nettyApnsServiceParam;
			return this;
		}

		public final NettyApnsService getNettyApnsService() {
			return this.nettyApnsService;
		}

	}

	private class ApnsClientHandlerFrameAdapter extends Http2FrameAdapter {
		private final ObjectMapper mapper = new ObjectMapper();

		public void onSettingsRead(ChannelHandlerContext ctx, Http2Settings settings) throws Http2Exception {
			LOG.trace("onSettingsRead()", "A settings frame was read " + settings.toString());
			// notify wakes a single thread in waitAndGetMaxStreams; any other waiter wakes only on
			// a later SETTINGS frame.
			synchronized (maxStreamFlowEvent) {
				maxStreamsRead = true;
				maxStreamFlowEvent.notify();
			}
		}

		/**
		 * Handles a response body. Only an end-of-stream frame is treated as a complete response:
		 * the stored headers and notification are removed and the status is parsed. Example: a 400
		 * with a JSON body is parsed into ErrorResponse, and its reason and timestamp are reported
		 * with success false.
		 */
		public int onDataRead(ChannelHandlerContext ctx, int streamId, ByteBuf data, int padding, boolean endOfStream) throws Http2Exception {
			String sourceMethod = "onDataRead()";
			NettyApnsNotification pushNotification = null;
			boolean success = false;
			try {
				LOG.debug(sourceMethod,
						String.format("Received data from APNs gateway on stream %d: %s", streamId, data.toString(StandardCharsets.UTF_8)));

				// Always return the entire frame size, even if we discard the
				// data.
				final int bytesProcessed = data.readableBytes() + padding;
				if (endOfStream) {
					final Http2Headers headers = headersByStreamId.remove(streamId);
					pushNotification = notificationsByStreamId.remove(streamId);
					// Parse the headers
					HttpResponseStatus status = HttpResponseStatus.parseLine(headers.status());
					// Get the error message, if there is one.
					final String responseBody = data.toString(StandardCharsets.UTF_8);
					// Set before parsing so the catch block reports the real status; a 200 whose
					// body fails to parse is still reported with success true.
					success = HttpResponseStatus.OK.equals(status);
					// A server error is handled separately, otherwise parse the
					// json and create the response
					if (HttpResponseStatus.INTERNAL_SERVER_ERROR.equals(status)) {
						// A 500 bypasses JSON parsing; the raw body goes to handleServerError.
						nettyApnsService.handleServerError(pushNotification, responseBody);
					} else {
						LOG.debug(sourceMethod, String.format("The response code %d received from APNS server with response body %s",
								status.code(), responseBody));
						// Jackson parse failures are IOExceptions and land in the catch below.
						ErrorResponse errorResponse = mapper.readValue(responseBody, ErrorResponse.class);
						String reason = null;
						Date timeStamp = null;
						// readValue yields null when the body is the JSON literal null, leaving
						// reason and timestamp null.
						if (errorResponse != null) {
							reason = errorResponse.getReason();
							timeStamp = errorResponse.getTimestamp();
						}
						nettyApnsService.handlePushNotificationResponse(new NettyNotificationResponse(pushNotification, success, reason,
								timeStamp));
					}
				} else {
					LOG.debug(sourceMethod,"Gateway sent a DATA frame that was not the end of a stream.");
				}
				return bytesProcessed;
			} catch (IOException e) {
				LOG.debug(e, sourceMethod,"Error while reading data "+e.getLocalizedMessage());
				nettyApnsService.handlePushNotificationResponse(new NettyNotificationResponse(pushNotification, success, null, null));
			}
			// Reached only after an IOException; returns the same full frame size as the normal
			// path.
			return data.readableBytes() + padding;
		}

		public void onHeadersRead(ChannelHandlerContext ctx, int streamId, Http2Headers headers, int streamDependency, short weight,
				boolean exclusive, int padding, boolean endStream) throws Http2Exception {
			// Priority fields are ignored; handling is the same as for a plain HEADERS frame.
			onHeadersRead(ctx, streamId, headers, padding, endStream);
		}

		/**
		 * End-of-stream HEADERS mean a response with no body, so the outcome is decided from the
		 * status alone; otherwise the headers are kept for onDataRead.
		 */
		public void onHeadersRead(ChannelHandlerContext ctx, int streamId, Http2Headers headers, int padding, boolean endOfStream)
				throws Http2Exception {
			String sourceMethod = "onHeadersRead()";
			LOG.debug(sourceMethod, String.format("Received headers from APNs gateway on stream %d: %s", streamId, headers));
			if (endOfStream) {
				HttpResponseStatus status = HttpResponseStatus.parseLine(headers.status());
				final boolean success = HttpResponseStatus.OK.equals(status);
				final NettyApnsNotification pushNotification = notificationsByStreamId.remove(streamId);
				if (success) {
					nettyApnsService.handlePushNotificationResponse(new NettyNotificationResponse(pushNotification, success, null, null));
				} else {
					LOG.debug(sourceMethod, "Gateway sent an end-of-stream HEADERS frame"
							+ "for an unsuccessful notification. Status is " + status);
					if (HttpResponseStatus.INTERNAL_SERVER_ERROR.equals(status)) {
						// No body accompanies this 500, so the server error handler receives null.
						nettyApnsService.handleServerError(pushNotification, null);
					} else {
						nettyApnsService.handlePushNotificationResponse(new NettyNotificationResponse(pushNotification, success, null, null));
					}
				}
			} else {
				headersByStreamId.put(streamId, headers);
			}
		}

		public void onPingAckRead(ChannelHandlerContext ctx, ByteBuf data) throws Http2Exception {
			String methodName = "onPingAckRead()";
			// The PING payload is not compared, so any ACK cancels the pending timeout.
			if (pingTimeoutFuture != null) {
				LOG.debug(methodName, "Received reply to ping.");
				pingTimeoutFuture.cancel(false);
			} else {
				LOG.debug(methodName, "Received PING ACK, but no corresponding outbound PING found.");
			}
		}

		public void onGoAwayRead(ChannelHandlerContext ctx, int lastStreamId, long errorCode, ByteBuf debugData)
				throws Http2Exception {
			// GOAWAY is only logged here; waiting senders are woken by the connection listener's
			// onGoAwayReceived.
			LOG.debug("onGoAwayRead()", "Server sent goaway " + debugData.toString(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Constructs the handler with a given decoder, encoder, settings and Apns service.
	 * @param decoder the connection decoder
	 * @param encoder the connection encoder
	 * @param initialSettings the settings for the remote endpoint.
	 * @param nettyApnsService the Apns service object
	 */
	protected NettyApnsHandler(Http2ConnectionDecoder decoder, Http2ConnectionEncoder encoder, Http2Settings initialSettings,
			NettyApnsService nettyApnsService) {
		super(decoder, encoder, initialSettings);
		this.nettyApnsService = nettyApnsService;
		// Registers the listener that frees stream slots and wakes waiters when streams close.
		encoder().connection().addListener(new NettyConnectionListener());
	}

	/**
	 * Write method to push request to Apns server.
	 * 
	 * @see io.netty.channel.ChannelDuplexHandler#write(io.netty.channel.ChannelHandlerContext,
	 *      java.lang.Object, io.netty.channel.ChannelPromise)
	 */
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise writePromise) throws Exception {
		String methodName = "write()";

		// Get the current stream ids
		final NettyApnsNotification message = (NettyApnsNotification) msg;
		// msg must be a NettyApnsNotification; any other type fails the cast with
		// ClassCastException.
		final int streamId = (int) nextStreamId;

		LOG.trace(methodName, String.format("Now sending the message %s to the token %s", message.getPayload(), message.getToken()));

		// Construct the headers
		final Http2Headers headers = new DefaultHttp2Headers().method(HttpMethod.POST.asciiName()).scheme("https")
				.path(APNS_PATH + message.getToken());
		// Host and port are sent as plain headers only when the notification sets them.
		if (message.getHost() != null) {
			headers.set("host", message.getHost());
		}
		if (message.getPort() != null) {
			headers.set("port", message.getPort());
		}
		// An expiry of -1 means unset; 0 is sent instead, so the header is present on every
		// request.
		if (message.getExpiry() != -1) {
			headers.addInt(APNS_EXPIRATION_HEADER, message.getExpiry());
		} else {
			headers.addInt(APNS_EXPIRATION_HEADER, 0);
		}
		if (message.getCollapseId() != null) {
			headers.add(APNS_COLLAPSE_ID_HEADER, message.getCollapseId());
		}
		// Priority uses -1 as unset too, but then the header is omitted entirely.
		if (message.getPriority() != -1) {
			headers.addInt(APNS_PRIORITY_HEADER, message.getPriority());

		}
		if (message.getTopic() != null) {
			headers.add(APNS_TOPIC_HEADER, message.getTopic());
		}

		// Write the headers
		final ChannelPromise headersPromise = ctx.newPromise();
		// endStream is false because the payload DATA frame follows on the same stream.
		encoder().writeHeaders(ctx, streamId, headers, 0, false, headersPromise);

		// Now write the data
		final ChannelPromise dataPromise = ctx.newPromise();
		final ByteBuf payloadBuffer = ctx.alloc().ioBuffer(INITIAL_PAYLOAD_BUFFER_CAPACITY);
		payloadBuffer.writeBytes(message.getPayload().getBytes(StandardCharsets.UTF_8));

		// endStream true closes the local side of the stream after the payload.
		encoder().writeData(ctx, streamId, payloadBuffer, 0, true, dataPromise);

		// Collect the written future options into this single promise to
		// propagate onward.
		PromiseCombiner promiseCombiner = new PromiseCombiner();
		// writePromise succeeds only when both the headers and data promises succeed, and fails if
		// either fails.
		promiseCombiner.addAll(headersPromise, dataPromise);
		promiseCombiner.finish(writePromise);
		LOG.trace(methodName, "Finished writing the message");
		// When the write is complete, either propagate the successful operation
		// or fail it if the write failed.
		writePromise.addListener(new GenericFutureListener<ChannelPromise>() {

			@Override
			public void operationComplete(ChannelPromise future) throws Exception {
				if (future.isSuccess()) {
					LOG.trace(methodName, "The message was successfully written to APNS");
					// Storing only on success keeps the response lookup from finding notifications
					// that never reached the wire.
					notificationsByStreamId.put(streamId, message);
				} else {
					LOG.debug(future.cause(), methodName, "There was an issue while writing to APNS Server");
				}
			}
		});

		// Ids go 1, 3, 5 and so on, one per notification, whether or not the write succeeds.
		nextStreamId += 2;

		// Are we about to run out of stream IDs? If so, close this connection
		// gracefully.
		if (nextStreamId >= STREAM_ID_RESET_THRESHOLD) {
			ctx.close();
		}
	}

	/**
	 * Gets triggered on user/system event like IdleState event or a connection close by APNS server, etc.,
	 * 
	 * @see io.netty.channel.ChannelHandlerAdapter#userEventTriggered(io.netty.channel.ChannelHandlerContext,
	 *      java.lang.Object)
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
		LOG.debug("userEventTriggered()", "User event trigger " + event.toString());
		if (event instanceof IdleStateEvent) {
			// The ping id is post-incremented, so every PING carries a distinct value.
			encoder().writePing(ctx, false, nextPingId++, ctx.newPromise()).addListener(new GenericFutureListener<ChannelFuture>() {

				@Override
				public void operationComplete(final ChannelFuture future) throws Exception {
					if (future.isSuccess()) {
						// The PING write was successful. Now schedule a
						// timeout.
						pingTimeoutFuture = future.channel().eventLoop().schedule(new Runnable() {

							@Override
							public void run() {
								LOG.debug("operationComplete", "Closing channel due to ping timeout.");
								future.channel().close();
							}
						}, PING_TIMEOUT, TimeUnit.SECONDS);
					} else {
						LOG.debug("operationComplete()", "Failed to write PING frame." + future.cause());
						// Failing to even write a PING is treated as a dead connection.
						future.channel().close();
					}
				}

			});
			// Make sure it goes over the wire.
			flush(ctx);
		}

		// The event is always passed on, idle or not.
		super.userEventTriggered(ctx, event);
	}

	/**
	 * Exception event handler for any exception from APNS.
	 * 
	 * @see io.netty.channel.ChannelHandlerAdapter#exceptionCaught(io.netty.channel.ChannelHandlerContext,
	 *      java.lang.Throwable)
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// If there was a problem writing, close the connection.
		if (cause instanceof WriteTimeoutException) {
			// Only write timeouts close the channel; other exceptions are logged and the
			// connection stays open.
			LOG.debug(cause, "exceptionCaught()", "Write error while communicating with APNS");
			ctx.close();
		} else {
			LOG.debug(cause, "exceptionCaught()", "Unknown error while communicating with APNS");
		}
	}

	/**
	 * Used to acquire a slot from the list of available streams.
	 */
	public final void acquireStream() {
		// Increments without checking capacity; waitUntilStreamAvailable is what holds a caller
		// back when slots run low.
		this.acquiredStreamSlots.incrementAndGet();
	}

	/**
	 * Gets the available stream slots count.
	 * @return the count of available stream slots.
	 */
	public final int getAvailableStreamSlots() {
		// Free slots are the connection's local active-stream limit minus the slots taken.
		// Example: limit 1000 with 3 acquired gives 997.
		return this.encoder().connection().local().maxActiveStreams() - this.acquiredStreamSlots.get();
	}

	/**
	 * Blocks until a stream slot is available.
	 */
	public final void waitUntilStreamAvailable() {
		String methodName = "waitUntilStreamAvailable()";
		boolean interrupted = false;
		synchronized (streamCloseEvent) {
			// The count is rechecked after each wake-up because a GOAWAY or a single close may
			// still leave too few slots.
			while (getAvailableStreamSlots() <= MIN_STREAMS) {
				try {
					LOG.debug(methodName, "Wait for Stream close event");
					streamCloseEvent.wait();
					LOG.debug(methodName, "Wait for Stream close event completed");
				} catch (InterruptedException e) {
					// An interrupt does not end the wait; it is remembered and the thread's
					// interrupt flag is restored after the loop.
					interrupted = true;
					LOG.debug(e, "stop()", "The wait for stream was interuppted");
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Blocks until the settings of the endpoint, including its maximum streams, have been read.
	 */
	public final void waitAndGetMaxStreams() {
		String methodName = "waitAndGetMaxStreams()";
		boolean interrupted = false;
		synchronized (maxStreamFlowEvent) {
			// Loops until onSettingsRead sets the flag, rechecking after each wake-up.
			while (!maxStreamsRead) {
				try {
					LOG.debug(methodName, "Wait for maximum streams flow");
					maxStreamFlowEvent.wait();
					LOG.debug(methodName, "Wait for maximum streams flow completed");
				} catch (InterruptedException e) {
					// As in waitUntilStreamAvailable, the interrupt is recorded and re-asserted
					// after the wait ends.
					interrupted = true;
					LOG.debug(e, "waitAndGetMaxStreams()", "The wait for max streams was interuppted");
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * <p>
	 * Internal Listener class for netty connections.
	 * </p>
	 * 
	 */
	class NettyConnectionListener extends Http2ConnectionAdapter {

		public void onStreamRemoved(Http2Stream stream) {
		}

		public void onStreamHalfClosed(Http2Stream stream) {

		}

		/**
		 * Every closed stream decrements the slot count, then one waiter is woken to recheck.
		 */
		public void onStreamClosed(Http2Stream stream) {
			acquiredStreamSlots.decrementAndGet();
			synchronized (streamCloseEvent) {
				streamCloseEvent.notify();
			}
		}

		public void onStreamAdded(Http2Stream stream) {

		}

		public void onStreamActive(Http2Stream stream) {

		}

		public void onPriorityTreeParentChanged(Http2Stream stream, Http2Stream oldParent) {

		}

		public void onPriorityTreeParentChanging(Http2Stream stream, Http2Stream newParent) {

		}

		public void onWeightChanged(Http2Stream stream, short weight) {

		}

		public void onGoAwaySent(int lastStreamId, long errorCode, ByteBuf debugData) {
			// Wakes one waiter so it rechecks the slot count after this GOAWAY.
			synchronized (streamCloseEvent) {
				streamCloseEvent.notify();
			}
		}

		public void onGoAwayReceived(int lastStreamId, long errorCode, ByteBuf debugData) {
			// A received GOAWAY wakes one waiter, although the slot count itself is unchanged.
			synchronized (streamCloseEvent) {
				streamCloseEvent.notify();
			}
		}

	}

}
