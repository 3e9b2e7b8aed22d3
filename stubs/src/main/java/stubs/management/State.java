/*
 * Stand-in part: what the management REST server (see ManagementServer) keeps in memory for each
 * runtime: adapters, applications with their versions, configurations, licence configurations,
 * devices, the keystore and the farm members.
 */
package stubs.management;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonObject;

final class State {
    private State() {
    }

    static final class RuntimeState {
        final String name;
        final Map<String, Adapter> adapters = new TreeMap<>();
        final Map<String, App> apps = new TreeMap<>();
        final Map<String, JsonObject> licenses = new TreeMap<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, FarmMember> farm = new LinkedHashMap<>();
        JsonObject config = new JsonObject();
        JsonObject confidentialClients = new JsonObject();
        Keystore keystore;

        RuntimeState(String name) {
            this.name = name;
        }
    }

    static final class Adapter {
        final String name;
        final byte[] archive;
        final String deployTime = Instant.now().toString();
        JsonObject config = new JsonObject();

        Adapter(String name, byte[] archive) {
            this.name = name;
            this.archive = archive;
        }
    }

    static final class App {
        final String name;
        String displayName;
        /** environment -> version -> app version */
        final Map<String, Map<String, AppVersion>> envs = new TreeMap<>();

        App(String name) {
            this.name = name;
        }
    }

    static final class AppVersion {
        final String environment;
        final String version;
        JsonObject descriptor;
        String displayName;
        String deployTime;
        JsonObject config = new JsonObject();
        byte[] webResources;
        byte[] authenticityData;
        boolean authenticityEnabled;
        String validationType;

        AppVersion(String environment, String version) {
            this.environment = environment;
            this.version = version;
        }
    }

    static final class Device {
        final String id;
        final String displayName;
        final String userId;
        String status = "ACTIVE";
        /** application name -> ENABLED or DISABLED */
        final Map<String, String> apps = new TreeMap<>();

        Device(String id, String displayName, String userId) {
            this.id = id;
            this.displayName = displayName;
            this.userId = userId;
        }
    }

    static final class Keystore {
        final byte[] data;
        final String deployTime = Instant.now().toString();

        Keystore(byte[] data) {
            this.data = data;
        }

        /** JKS files start with FEEDFEED, PKCS#12 files with a DER sequence. */
        String type() {
            if (data.length >= 4 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xed && (data[2] & 0xff) == 0xfe && (data[3] & 0xff) == 0xed)
                return "jks";
            return data.length > 0 && data[0] == 0x30 ? "pkcs12" : "unknown";
        }
    }

    /** A server of the farm: here, the stand-in itself, the one server serving every runtime. */
    static final class FarmMember {
        final String serverId;
        final String host;
        final int port;
        final String adminUser;

        FarmMember(String serverId, String host, int port, String adminUser) {
            this.serverId = serverId;
            this.host = host;
            this.port = port;
            this.adminUser = adminUser;
        }
    }
}
