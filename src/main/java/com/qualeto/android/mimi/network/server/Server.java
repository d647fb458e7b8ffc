/*
 * Describes one backend endpoint by ip, port, domain and priority, and tracks in memory whether
 * its last reachability ping succeeded. ServerManager stores and orders these objects, and
 * ServerReachabilityChecker pings them and reports each result through setValid.
 * needCheckReachability then reads the resulting success streak to space out later pings. The
 * static parseServers converts the MobileServer list from a servers response into this type, and
 * getHost or getDomainHost build the base URL that callers connect to.
 */
package com.qualeto.android.mimi.network.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.android.mimi.models.IProguardKeeper;
import com.qualeto.mimi.model.domain.mobile.MobileServer;

import java.util.ArrayList;
import java.util.List;

public class Server implements IProguardKeeper {
    public static final String PROTOCOL = "https://";

    private String ip;
    private String port;
    private String domain;
    private int priority;
    /**
     * This field and the two below are ignored for JSON, so they are not written with the stored
     * list, and an instance read back starts from these initial values: valid, zero attempts and
     * no timestamp.
     */
    @JsonIgnore
    private boolean valid = true;

    /**
     * Count of consecutive successful checks; it scales the wait in needCheckReachability.
     */
    @JsonIgnore
    private int attempts = 0;
    @JsonIgnore
    private long lastValidTimestamp = 0;

    public Server() {

    }

    public Server(String ip, String port, String domain, int priority, boolean valid) {
        this.ip = ip;
        this.port = port;
        this.domain = domain;
        this.priority = priority;
        this.valid = valid;
    }

    public Server(String ip, String port, String domain, int priority) {
        this(ip, port, domain, priority, true);
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getDomain() {
        return domain;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * A success extends the streak and stamps the time; a failure resets the streak to zero, so
     * the next check is due at once while the old timestamp is kept.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
        if (valid) {
            ++attempts;
            this.lastValidTimestamp = System.currentTimeMillis();
        } else {
            attempts = 0;
        }
    }

    // A reachable server is checked less often the more times in a row it was reachable.
    public boolean needCheckReachability() {
        long currentTime = System.currentTimeMillis();
        // Example: after three successes in a row attempts is 3, so the server is rechecked only
        // once more than 180000 ms have passed since the last success; with attempts at 0, any
        // elapsed time above zero qualifies.
        return currentTime - lastValidTimestamp > attempts * 60L * 1000;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((ip == null) ? 0 : ip.hashCode());
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        result = prime * result + priority;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Server))
            return false;
        Server other = (Server) obj;
        if (domain == null) {
            if (other.domain != null)
                return false;
        } else if (!domain.equals(other.domain))
            return false;
        if (ip == null) {
            if (other.ip != null)
                return false;
        } else if (!ip.equals(other.ip))
            return false;
        if (port == null) {
            if (other.port != null)
                return false;
        } else if (!port.equals(other.port))
            return false;
        if (priority != other.priority)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Server [ip=" + ip + ", port=" + port + ", domain=" + domain + ", priority=" + priority + "]";
    }

    public String getHost() {
        if (host == null) {
            StringBuilder hostBuilder = new StringBuilder(PROTOCOL);
            hostBuilder.append(ip != null ? ip : domain);
            if (port != null) {
                hostBuilder.append(":").append(port);
            }
            hostBuilder.append("/");
            host = hostBuilder.toString();
        }
        return host;
    }

    public String getDomainHost() {
        // Like getHost, but always uses the domain even when an ip is set, and caches its result
        // in a separate field.
        if (domainHost == null) {
            StringBuilder hostBuilder = new StringBuilder(PROTOCOL);
            hostBuilder.append(domain);
            if (port != null) {
                hostBuilder.append(":").append(port);
            }
            hostBuilder.append("/");
            domainHost = hostBuilder.toString();
        }
        return domainHost;
    }

    @JsonIgnore
    private String host;
    @JsonIgnore
    private String domainHost;

    /**
     * Returns null for a null entry; every parsed server starts out valid, and the port is turned
     * into text with String.valueOf.
     */
    private static Server parseServer(MobileServer mobileServer) {
        if (mobileServer == null) {
            return null;
        }
        Server server = new Server();
        server.ip = mobileServer.getIp();
        server.port = String.valueOf(mobileServer.getPort());
        server.domain = mobileServer.getDomain();
        server.priority = mobileServer.getPriority();
        server.valid = true;

        return server;
    }

    public static List<Server> parseServers(List<MobileServer> mobileServers) {
        List<Server> servers = new ArrayList<Server>();
        // Null entries in the input are skipped, but the list itself is iterated directly and must
        // not be null.
        for (MobileServer mobileServer : mobileServers) {
            if (null != parseServer(mobileServer)) {
                servers.add(parseServer(mobileServer));
            }
        }
        return servers;
    }



}
