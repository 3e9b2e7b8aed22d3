package com.ibm.mfp.push.simulator.apns;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class starts a Gateway thread and a Feedback thread.
 * The Gateway thread spawns a thread for each connection.
 * The thread reads notification commands on the Gateway port.
 * For every notification, the thread waits for a random amount
 * of time.  Each thread has an internal ID (1 to k) and 
 * reports this ID in the log along with the notification
 * identifier, device token and the total bytes that the
 * command has consumed.  For example:
 * 
 *     Thread = 1; Notification Identifier = 201; 
 *         Device token =  53FD3D72 EB25D763 7AAA60A1 95602194 
 *         FCC5DC5E C4110A59 4DD1F63B 0E27A1A0; 
 *         Total Bytes = 83; 
 *
 * The feedback thread accepts connections and does not care
 * what is written in the socket.
 *
 *
 *                    Feedback thread
 *                      /
 * Gateway thread ====)-== Thread1
 *                      \  Thread2
 *                       == Thread3
 *
 */
public class APNSSimulatorSocket {

    static final String PROPERTIES_FILE = "/WEB-INF/conf/simulator.properties";
    static final String PROPERTIES_MIN_DELAY = "simulator.delay.min";
    static final String PROPERTIES_MAX_DELAY = "simulator.delay.max";
    static final Logger logger = LoggerFactory.getLogger(APNSSimulatorSocket.class);

    static final Random randomGenerator = new Random();
    private final ServerSocketFactory sslFactory;
    private final int gatewayPort;
    private final int feedbackPort;
    
    GatewayThread gatewayThread; 
    FeedbackThread feedbackThread; 
    /**
     * Starts with zero permits. Each listener thread releases one once its server socket exists,
     * so two permits mean both ports are bound.
     */
    private final Semaphore startUp = new Semaphore(0);

    /**
     * These defaults are used when the properties file, or a value in it, can't be read. Both
     * delays are in microseconds.
     */
    private int minDelayInMicroSeconds = 50;
    private int maxDelayInMicroSeconds = 100;
    
    
    public APNSSimulatorSocket(ServerSocketFactory sslFactory, int gatewayPort, int feedbackPort) {
        this.sslFactory = sslFactory;
        this.gatewayPort = gatewayPort;
        this.feedbackPort = feedbackPort;
        // Properties are read before start(), so every service thread uses the same delay range.
        loadProperties();
    }
    
    public void start() {
        gatewayThread = new GatewayThread();
        feedbackThread = new FeedbackThread();
        gatewayThread.start();
        feedbackThread.start();
    }

    /**
     * This only clears flags. A thread blocked in accept() or read() sees the change after that
     * call returns.
     */
    public void stop() {
        gatewayThread.shutdown();
        feedbackThread.shutdown();
    }

/**
 *
 * <p/>This thread listens for connections on the Feedback port and does nothing.
 * It can't do anything as the feedback message is formed by the runtime.
 */
private class FeedbackThread extends Thread {
    volatile boolean keepRunning = true;

    @Override
    public void run() {
        try {
            ServerSocket feedbackSocket = sslFactory.createServerSocket(feedbackPort);
            // indicate that listening will start
            startUp.release();
            while (keepRunning) {
                Socket socket = feedbackSocket.accept();
                InputStream in = socket.getInputStream();
                // loop until either keepRunning changes or an error occurs while reading
                while (keepRunning) {
                    try {
                        // Each byte is discarded. An IOException ends this connection and returns
                        // to accept().
                        if (in.read() < 0) {
                            break;
                        }
                    } catch (IOException e) {
                        break;
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }

            try {
                feedbackSocket.close();
            } catch (IOException e) {
                logger.error("Error when closing Feedback socket: ", e);
            }
        } catch (IOException e) {
            logger.error("Error during opening of or listening on Gateway socket: ", e);
        }
    }

    public void shutdown() {
        keepRunning = false;
    }
}

/**
 *
 * <p/>This thread listens for commands at the Gateway port.
 * It spawns a thread for each connection.
 */
private class GatewayThread extends Thread {
    volatile boolean keepRunning = true;
    ArrayList<ServiceThread> spawnedThreads = new ArrayList<ServiceThread>();
    /**
     * Service thread IDs start at 1 and grow by one per accepted connection. They appear only in
     * log lines.
     */
    int serviceThreadId = 1;

    @Override
    public void run() {
        ServerSocket gatewaySocket;
        try {
            gatewaySocket = sslFactory.createServerSocket(gatewayPort);
        } catch (IOException e) {
            logger.error("Error creating ServerSocket in Gateway thread: ", e);
            return;
        }

        // indicate that listening will start
        startUp.release();

        while (keepRunning) {
            try {
                Socket socket = gatewaySocket.accept();
                ServiceThread serviceThread = new ServiceThread(socket, this, serviceThreadId++);
                serviceThread.start();
                add(serviceThread);
            } catch (IOException e) {
                // An accept() failure does not stop the listener. It keeps accepting while
                // keepRunning holds.
                logger.error("Error while waiting for client connections in Gateway thread: ", e);
            }
        }

        try {
            gatewaySocket.close();
        } catch (IOException e) {
            logger.error("Error when closing ServerSocket in Gateway thread: ", e);
        }
    }

    /**
     * Synchronized with remove() and shutdown(), because the list is changed by this thread and by
     * each service thread as it exits.
     */
    synchronized void add(ServiceThread t) {
        spawnedThreads.add(t);
    }

    public synchronized void remove(ServiceThread t) {
        spawnedThreads.remove(t);
    }

    /**
     * Holding the lock stops service threads from removing themselves while the list is iterated.
     */
    public synchronized void shutdown() {
        keepRunning = false;
        for (ServiceThread t : spawnedThreads) {
            t.keepRunning = false;
        }
    }
}

private class ServiceThread extends Thread {

    Socket socket;
    volatile boolean keepRunning = true;
    GatewayThread parent;
    int id;

    public ServiceThread(Socket socket, GatewayThread parent, int id) {
        this.socket = socket;
        this.parent = parent;
        this.id = id;
    }

    @Override
    public void run() {
        DataInputStream dis;
        try {
            dis = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            logger.error("Error when opening input stream on Gateway socket: ", e);
            return;
        }

        // This inner thread will continuously read from the client socket until 'keepRunning' is set to false.
        while (keepRunning) {
            try {
                String notificationInfo =  readSocketData(dis);
                logger.info("Thread = " + id + "; " + notificationInfo);
      
            } catch (IOException e) {
                // we got an error, kill the thread
                logger.error("Error when reading input on Gateway socket: ", e);
                break;
            }
            
            // "Wait" for the APN service
            long startTime = System.nanoTime();
            // The delay is drawn from [min, max). With the defaults, 50 + nextInt(50) gives 50..99
            // µs. nextInt(0) would throw when min equals max, hence the guard.
            int delayRange = maxDelayInMicroSeconds - minDelayInMicroSeconds;
            sleepMicros(minDelayInMicroSeconds + (delayRange > 0 ? randomGenerator.nextInt(delayRange) : 0));
            long estimatedTime = System.nanoTime() - startTime;
            // The elapsed time is measured so the log shows the actual pause, which can exceed the
            // requested one.
            logger.info("Inserted busy loop for " + estimatedTime / 1000L + " microseconds");
        }

        try {
            dis.close();
        } catch (IOException e) {
        }

        try {
            socket.close();
        } catch (IOException e) {
        }
        // Unregisters from the parent so that shutdown() no longer flags this thread.
        parent.remove(this);
    }
}

/**
 * Sleep precision
 */
private static final long SLEEP_PRECISION = TimeUnit.MILLISECONDS.toNanos(2);

/**
 * Sleep for a number of microseconds, using short sleeps while more than
 * SLEEP_PRECISION is left and zero-length sleeps for the remainder.
 *
 * @param microSeconds the given number of microseconds
 */
static void sleepMicros(int microSeconds) {
    // The multiplication is done as long, so 99 µs becomes 99,000 ns.
    long nanoDuration = microSeconds * 1000L;
    final long end = System.nanoTime() + nanoDuration;
    long timeLeft = nanoDuration;
    // The do-while runs at least once, so even a zero delay makes one sleep call.
    do {
        try {
            // While more than 2 ms is left, this sleeps 1 ms at a time. After that,
            // Thread.sleep(0) only yields, so sub-millisecond delays like the defaults become a
            // busy wait against nanoTime.
            if (timeLeft > SLEEP_PRECISION) {
                Thread.sleep(1L);
            } else {
                Thread.sleep(0L);
            }
        } catch (InterruptedException e) {
            // Interruption is not propagated, and the wait continues to the deadline.
            e.printStackTrace();
        }
        timeLeft = end - System.nanoTime();
    } while (timeLeft > 0);
}

String readSocketData(DataInputStream in) throws IOException {
    StringBuffer stringBuffer = new StringBuffer();

    // Read the command byte; only the notification command (1) is expected
    
    byte command = in.readByte();
    // Any other command ends the connection, because the caller treats this IOException as fatal.
    if (command != 1) {
        // byteToInt is signed, so a command byte of 0x80 is reported as -128.
        throw new IOException("Received unexpected command: " + byteToInt(command));
    }
    
    // The command included an identifier  
    byte[] bytes4 = new byte[4];
    in.readFully(bytes4, 0, 4);
    // The identifier is 4 bytes, big-endian, and decoded as signed.
    stringBuffer.append("Notification Identifier = " + bytesToInt(bytes4));
    
    // The command included an expiration date
    in.readFully(bytes4, 0, 4);
    
    // The two bytes beyond the identifier and the expiration date contain a value for the device token length
    byte[] bytes2 = new byte[2];
    in.readFully(bytes2, 0, 2);
    // The token length is a 2-byte big-endian field, so 00 20 gives 32.
    int tokenLength = bytesToInt(bytes2);

    // Next tokenLength bytes are the device token
    byte[] deviceToken = new byte[tokenLength];
    in.readFully(deviceToken, 0, tokenLength);
    stringBuffer.append("; Device token = " + getDeviceToken(deviceToken));

    // The two bytes beyond the device token contain the payload length
    in.readFully(bytes2, 0, 2);
    int payloadLength = bytesToInt(bytes2);

    // Next payloadLength bytes are the payload
    byte[] payload = new byte[payloadLength];
    // The payload is read only to consume it, so that the next command starts at the right byte.
    in.readFully(payload, 0, payloadLength);

    // Add to the command the length of the command identifier
    //    1 byte for the command byte
    //    4 bytes for the identifier
    //    4 bytes for the expiration time
    //    2 bytes for the device token length
    //    2 bytes for the payload length
    //   tokenLength bytes for the token
    //   payloadLength bytes for the payload
    int totalBytes = 13 + tokenLength + payloadLength;
    // For the 32-byte token in the class example and a 38-byte payload: 13 + 32 + 38 = 83.
    stringBuffer.append("; Total Bytes = " + totalBytes + ";");
    
    return stringBuffer.toString();
}
  
/**
 * Hex-encodes the token in groups of 4 bytes, each group preceded by a space. A 32-byte token
 * gives a leading space and 8 groups of 8 hex digits.
 */
String getDeviceToken(byte arr[]) {
    StringBuffer deviceToken = new StringBuffer();
    for (int i = 0; i < arr.length; i++) {
        if (i % 4 == 0)	{
            deviceToken.append(" ");
        }
        // %02X keeps leading zeros and prints a negative byte as its unsigned value, so (byte) -1
        // becomes FF.
        deviceToken.append(String.format("%02X", arr[i]));
    }
    return deviceToken.toString();
}
 
/**
 * Convert a single byte to a signed integer.
 * 
 * @param val the byte to convert
 * @return signed integer value of the given byte
 */
static int byteToInt(byte val) {
  return bytesToInt(new byte[] { val });
}

/**
 * Convert a big-endian array of bytes to a signed integer.
 * 
 * @param arr the bytes to convert
 * @return signed integer value of the given bytes
 */
static int bytesToInt(byte[] arr) {
  // BigInteger reads the array as two's complement, so the top bit is the sign: FF FF gives -1 and
  // 00 FF gives 255. intValue keeps the low 32 bits.
  return new BigInteger(arr).intValue();
}

    /**
     * Load the properties file (simulator.properties) for additional settings to control operation.
     */
    private void loadProperties() {
        Properties properties = new Properties();
        try {
            // The file sits in the web application's folder, which the class path may not reach;
            // a missing file keeps the defaults as an unreadable one does.
            InputStream in = getClass().getResourceAsStream(PROPERTIES_FILE);
            if (in == null) {
                throw new FileNotFoundException(PROPERTIES_FILE);
            }
            try {
                properties.load(in);
            } finally {
                in.close();
            }

            try {
                // A missing key yields null, which new Integer rejects with NumberFormatException,
                // so the default stays.
                minDelayInMicroSeconds = new Integer(properties.getProperty(PROPERTIES_MIN_DELAY));
            } catch(NumberFormatException e) {
                System.out.println("Error while reading the value of '" + PROPERTIES_MIN_DELAY + "' from " + PROPERTIES_FILE + ". Default value will be used.");
                e.printStackTrace();
            }
            
            try {
                maxDelayInMicroSeconds = new Integer(properties.getProperty(PROPERTIES_MAX_DELAY));
            } catch(NumberFormatException e) {
                System.out.println("Error while reading the value of '" + PROPERTIES_MAX_DELAY + "' from " + PROPERTIES_FILE + ". Default value will be used.");
                e.printStackTrace();
            }
            
            // An inverted range is repaired by doubling the minimum: min 80 with max 60 becomes
            // max 160.
            if (maxDelayInMicroSeconds < minDelayInMicroSeconds) {
                System.out.println("Value specified for '" + PROPERTIES_MAX_DELAY + "' (" + maxDelayInMicroSeconds + ") in " + PROPERTIES_FILE + " is less than the value specified for '" + PROPERTIES_MIN_DELAY + "' (" + minDelayInMicroSeconds + ").");
                maxDelayInMicroSeconds = minDelayInMicroSeconds*2;
                System.out.println("Overriding 'simulator.delay.max' to " + maxDelayInMicroSeconds + " microseconds.");
           }
            
        } catch (IOException e) { // couldn't load properties file
            // Both delays then keep their defaults of 50 and 100.
            System.out.println("Error loading the properties file '" + PROPERTIES_FILE + "'. Default values will be used.");
            e.printStackTrace();
        }
        System.out.println("Delay (in microseconds) that will be inserted after each incoming notification: Min = " +  
                           minDelayInMicroSeconds + ", Max = " + maxDelayInMicroSeconds);
    }

}
