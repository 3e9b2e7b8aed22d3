/*
 * Keeps the simulation-mode flag and the minimum and maximum delay bounds for each platform's
 * simulated send, and picks a random delay between two bounds. The constructor fills a map from
 * platform to a MediatorManager once. Because the managers are inner classes that read the outer
 * fields at call time, values set through the setters after construction are still seen by getMin
 * and getMax. All delay fields start at 0 until a setter is called.
 */
package com.ibm.mfp.push.server.notification;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Manages notifications simulation mode flag and each platform's delay configuration parameters
 * for the simulation mode.
 */
public class NotificationsSimulationManager {
	public static final String BEAN_ID = "notificationsSimulationManager";
	private static final PushWorksLogger logger = new PushWorksLogger(NotificationsSimulationManager.class, BaseLogger.MessagesBundles.CORE);

    /**
     * One shared generator serves every getRandomDelayTimeout call, so delays are drawn from a
     * single random sequence.
     */
    private final Random randomGenerator;
    /**
     * Several keys share one NoDelayManager instance; any platform not put here has no entry.
     */
    private Map<Platform, MediatorManager> mediatorManagers = new HashMap<Platform, MediatorManager>();

    private boolean simulationMode;
    private int simulationModeGcmDelayMin;
    private int simulationModeGcmDelayMax;
    private int simulationModeApnsDelayMin;
    private int simulationModeApnsDelayMax;
    private int simulationModeMpnsDelayMin;
    private int simulationModeMpnsDelayMax;

    public NotificationsSimulationManager() {
        this.randomGenerator = new Random();
        // Each manager holds no bounds of its own and reads the outer fields on each call, so
        // later setter calls change its answers.
        this.mediatorManagers.put(Platform.A, new ApnsManager());
        this.mediatorManagers.put(Platform.G, new GcmManager());
        this.mediatorManagers.put(Platform.M, new MpnsManager());
        this.mediatorManagers.put(Platform.W, new WnsManager());
        // SMS and the web platforms have no delay settings, so their simulated sends take no time.
        MediatorManager noDelay = new NoDelayManager();
        this.mediatorManagers.put(Platform.S, noDelay);
        this.mediatorManagers.put(Platform.WEB_CHROME, noDelay);
        this.mediatorManagers.put(Platform.WEB_FIREFOX, noDelay);
        this.mediatorManagers.put(Platform.WEB_SAFARI, noDelay);
    }

    // SETTERS

    public void setSimulationMode(boolean simulationMode) {
        // Only the switch to true is logged; turning the mode off is silent.
        if (simulationMode) {
            logger.debug("setSimulationMode", "Setting simulationMode flag to true, notifications will not be sent to the mediators.");
        }
        this.simulationMode = simulationMode;
    }

    public void setSimulationModeGcmDelayMin(int timeout) {
        this.simulationModeGcmDelayMin = timeout;
    }

    public void setSimulationModeGcmDelayMax(int timeout) {
        this.simulationModeGcmDelayMax = timeout;
    }

    public void setSimulationModeApnsDelayMin(int timeout) {
        this.simulationModeApnsDelayMin = timeout;
    }

    public void setSimulationModeApnsDelayMax(int timeout) {
        this.simulationModeApnsDelayMax = timeout;
    }

    public void setSimulationModeMpnsDelayMin(int timeout) {
        this.simulationModeMpnsDelayMin = timeout;
    }

    public void setSimulationModeMpnsDelayMax(int timeout) {
        this.simulationModeMpnsDelayMax = timeout;
    }

    // GETTERS

    public boolean isSimulationMode() {
        return this.simulationMode;
    }

    /**
     * Returns a value in the inclusive range [min, max]: for min 100 and max 300, nextInt(201)
     * gives 0..200, plus 100 gives 100..300. If max is below min, the bound passed to nextInt is
     * zero or negative and Random throws IllegalArgumentException.
     */
    public int getRandomDelayTimeout(int min, int max) {
        return ((this.randomGenerator.nextInt((max - min) + 1)) + min);
    }

    /**
     * Returns null for any platform that has no entry in the map built by the constructor.
     */
    public MediatorManager getMediatorManager(Platform type) {
        return this.mediatorManagers.get(type);
    }

    /**
     * Supplies a lower and upper delay bound for one platform, in a form that fits the min and max
     * arguments of getRandomDelayTimeout.
     */
    public abstract class MediatorManager {
        public abstract int getMin();
        public abstract int getMax();
    }

    private class GcmManager extends MediatorManager {
        @Override
        public int getMin() {
        	return simulationModeGcmDelayMin;
        }

        @Override
        public int getMax() {
        	return simulationModeGcmDelayMax;
        }
    }

    private class ApnsManager extends MediatorManager {

        @Override
        public int getMin() {
        	return simulationModeApnsDelayMin;
        }

        @Override
        public int getMax() {
        	return simulationModeApnsDelayMax;
        }
    }

    private class MpnsManager extends MediatorManager {
        @Override
        public int getMin() {
        	return simulationModeMpnsDelayMin;
        }

        @Override
        public int getMax() {
        	return simulationModeMpnsDelayMax;
        }
    }

    // WNS shares the MPNS delay settings
    private class WnsManager extends MediatorManager {
        @Override
        public int getMin() {
        	return simulationModeMpnsDelayMin;
        }

        @Override
        public int getMax() {
        	return simulationModeMpnsDelayMax;
        }
    }

    /**
     * Both bounds are 0, so getRandomDelayTimeout(0, 0) calls nextInt(1), which can only return 0,
     * giving a delay of 0.
     */
    private class NoDelayManager extends MediatorManager {
        @Override
        public int getMin() {
        	return 0;
        }

        @Override
        public int getMax() {
        	return 0;
        }
    }
}
