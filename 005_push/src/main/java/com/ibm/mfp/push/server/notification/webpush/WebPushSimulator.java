/*
 * Mediator that never sends to a browser push service itself: every notification goes to
 * sendSimulatorNotification. Environment registration only records ids in a set guarded by
 * synchronized methods, and the platform reported is the one given to the constructor.
 */
package com.ibm.mfp.push.server.notification.webpush;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Web push mediator for simulating push message sending, for the browser platform it is built
 * for (the browser mediators are final, so one simulator serves all three).</p>
 */
public class WebPushSimulator extends Mediator {

	private final Platform platform;
	private final Set<String> environments = new HashSet<String>();

	public WebPushSimulator(PushServiceImpl pushService, Platform platform) {
		super(pushService);
		this.platform = platform;
	}

	@Override
	protected void sendNotification(Notification notification) {
		sendSimulatorNotification(notification);
	}

	@Override
	protected synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials, String applicationId) {
		environments.add(environmentId);
	}

	@Override
	protected synchronized void unregisterEnvironment(String environmentId) {
		environments.remove(environmentId);
	}

	@Override
	public Collection<String> getRegisteredEnvironments() {
		// Returns a read-only view, not a copy, so it reflects later registrations.
		return Collections.unmodifiableCollection(environments);
	}

	@Override
	public Platform getPlatform() {
		return platform;
	}

	@Override
	public int getMaxConnections() {
		// Fixed limits of one connection and, below, one thread; maintain has nothing to do.
		return 1;
	}

	@Override
	protected int getMaxThreads() {
		return 1;
	}

	@Override
	public void maintain() {
	}
}
