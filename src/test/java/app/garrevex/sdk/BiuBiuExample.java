/*
 * Runs the SDK end to end as an app would: bind the service, init, start the VPN, change modes,
 * stop, uninit, then ping hosts through PingClient. Each step waits by pumping the main looper
 * until the listener-updated state reaches the wanted value or a timeout passes, so the steps run
 * in order. Server and ping targets come from system properties and default to a local test server
 * that sends 1000-byte chunks, 100 times.
 */
package app.garrevex.sdk;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK run as an app would run it: mvn -q test -Dtest=BiuBiuExample [-Dserver=host:port]
 * [-Dping=host:port,host:port]. Without -Dserver it opens its own server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BiuBiuExample {
    @Test
    public void run() throws Exception {
        try (TestHost.Server own = new TestHost.Server(1000, 100)) {
            String server = System.getProperty("server", own.address());
            String ping = System.getProperty("ping", own.address());
            Application app = TestHost.bindService();

            BiuBiu biubiu = new BiuBiu();
            // -1 means no event yet; the listener overwrites it with each reported state, and the
            // waits below poll it.
            AtomicInteger state = new AtomicInteger(-1);
            biubiu.setEventListener(new BiuBiu.BiuBiuEvent() {
                public void onBiuBiuInited(String sessionId, int s) {
                    System.out.println("inited: session '" + sessionId + "' state " + s);
                    state.set(s);
                }

                public void onBiuBiuState(int s, int code, String sessionId, String reason) {
                    System.out.println("state " + s + " code " + code + " session " + sessionId + " " + reason);
                    state.set(s);
                }

                public void onVPNSpeed(int down, int up, boolean active) {
                    System.out.println("speed: down " + down + " B/s, up " + up + " B/s, active " + active);
                }
            });
            biubiu.init(app);
            // Waiting for a state >= 0 waits for the init callback; the result is not checked, so
            // the run goes on even after a timeout.
            TestHost.pump(() -> state.get() >= 0, 5000);

            VpnClientConfig config = new VpnClientConfig();
            config.ssServer = server;
            config.appName = "example";
            config.sessionId = "example-session";
            config.logPath = Files.createTempDirectory("biubiu-log").toString();
            config.skipIps = "10.0.0.0/8\n192.168.0.0/16";
            config.skipDomains = "example.org";
            config.vpnMode = BiuBiu.VPNMODE_PAC;
            config.enableDebug = true;
            System.out.println("start vpn: " + server);
            biubiu.startVpn(config);
            // The wait ends on CONNECTED or on any state numbered above it, but only an exact
            // CONNECTED runs the mode changes and the stop; otherwise the run goes straight to
            // unInit.
            TestHost.pump(() -> state.get() >= BiuBiu.VPNSTATE_CONNECTED, 10000);
            if (state.get() == BiuBiu.VPNSTATE_CONNECTED) {
                System.out.println("remote ip: " + biubiu.getRemoteIp());
                System.out.println("changeVpnMode: " + biubiu.changeVpnMode(BiuBiu.VPNMODE_ALL));
                System.out.println("changeConnectMode: " + biubiu.changeConnectMode(1));
                // The condition is always false, so this just runs the looper for 3 seconds and
                // lets speed events print.
                TestHost.pump(() -> false, 3000);
                biubiu.stopVpn();
                TestHost.pump(() -> state.get() == BiuBiu.VPNSTATE_IDLE, 5000);
            }
            biubiu.unInit();
            System.out.println("log: " + new File(config.logPath, "virtlan1.log"));

            List<RemoteHost> hosts = new ArrayList<>();
            for (String hostPort : ping.split(",")) {
                int colon = hostPort.lastIndexOf(':');
                hosts.add(new RemoteHost(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))));
            }
            AtomicInteger results = new AtomicInteger();
            PingClient pingClient = new PingClient();
            pingClient.init();
            pingClient.setPingStatusCallback((host, ip, latency, loss) -> {
                System.out.println("ping " + host + " (" + ip + "): " + latency + " ms, loss " + loss + "%");
                results.incrementAndGet();
            });
            pingClient.pingStart(hosts);
            // Waits for one callback per host before stopping and releasing the client.
            TestHost.pump(() -> results.get() == hosts.size(), 10000);
            pingClient.pingStop();
            pingClient.uninit();
        }
    }
}
