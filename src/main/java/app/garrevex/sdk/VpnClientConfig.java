package app.garrevex.sdk;

import java.util.ArrayList;

/**
 * What BiuBiu.startVpn takes; BiuBiuService rebuilds it and hands it to the engine, adding
 * tunSpec ("fd:mtu") and dnsServers (comma-separated).
 */
public class VpnClientConfig {
    public String ssServer;
    public String cdnRouter;
    public String appName;
    public String uid;
    public String token;
    public String deviceId;
    public String sessionId;
    public String logPath;
    public String skipIps;
    public String skipDomains;
    public String forceSkipIps;
    public String forceSkipDomains;
    public ArrayList<String> allowVpnApps = new ArrayList<>();
    public ArrayList<String> disallowVpnApps = new ArrayList<>();
    public int connectMode;
    public int vpnMode;
    public boolean enableDebug;
    public boolean enableUdp;
    public String tunSpec;
    public String dnsServers;
}
