package app.garrevex.sdk;

/**
 * One host for PingClient.pingStart: the engine connects to host:port and reports its latency.
 */
public class RemoteHost {
    public String host;
    public int port;

    public RemoteHost(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
