/*
 * Receives one ping result per call: host, IP, latency and loss.
 */
package app.garrevex.sdk;

public interface PingStatusCallback {
    void onPingStatus(String host, String ip, int latency, int loss);
}
