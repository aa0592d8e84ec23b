/*
 * Tests BiuBiu against a real BiuBiuService bound through Robolectric and a local TCP server,
 * checking reported states, the remote IP, engine log contents and tun builder inputs. Each test
 * gets a fresh BiuBiu whose listener appends every init, state and speed event to lists; helpers
 * read the last state and wait by pumping the main looper. setUp binds the service before anything
 * else, and tearDown stops the VPN, waits until it leaves CONNECTED, uninits and closes the
 * server. Engine behaviour is checked through virtlan1.log in a temporary log directory.
 */
package app.garrevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tun.ShadowVpnServiceBuilder;

/** BiuBiu drives BiuBiuService, which drives the engine. */
@RunWith(RobolectricTestRunner.class)
public class BiuBiuTest {
    /**
     * inited holds the state from each onBiuBiuInited call, so its size counts init reports.
     */
    private final List<Integer> inited = new CopyOnWriteArrayList<>();
    /**
     * states holds {state, code} pairs, and sessions holds the sessionId of the event at the same
     * index.
     */
    private final List<int[]> states = new CopyOnWriteArrayList<>();
    private final List<String> sessions = new CopyOnWriteArrayList<>();
    private final List<int[]> speeds = new CopyOnWriteArrayList<>();
    private Application app;
    private BiuBiu biubiu;
    private TestHost.Server server;
    private Path logDir;

    @Before
    public void setUp() throws IOException {
        app = TestHost.bindService();
        logDir = Files.createTempDirectory("biubiu-test");
        biubiu = new BiuBiu();
        biubiu.setEventListener(new BiuBiu.BiuBiuEvent() {
            public void onBiuBiuInited(String sessionId, int state) {
                inited.add(state);
            }

            public void onBiuBiuState(int state, int code, String sessionId, String reason) {
                states.add(new int[]{state, code});
                sessions.add(sessionId);
            }

            public void onVPNSpeed(int down, int up, boolean active) {
                speeds.add(new int[]{down, up, active ? 1 : 0});
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        biubiu.stopVpn();
        // The wait is not asserted, so a test that never connected passes straight through.
        TestHost.pump(() -> biubiu.getVpnState() != BiuBiu.VPNSTATE_CONNECTED, 5000);
        biubiu.unInit();
        if (server != null) server.close();
    }

    /**
     * Minimal config: the server address, a fixed app name, session-1, and the per-test directory
     * the engine writes virtlan1.log into.
     */
    private VpnClientConfig config(String ssServer) {
        VpnClientConfig config = new VpnClientConfig();
        config.ssServer = ssServer;
        config.appName = "test";
        config.sessionId = "session-1";
        config.logPath = logDir.toString();
        return config;
    }

    private String engineLog() {
        Path log = logDir.resolve("virtlan1.log");
        try {
            // A missing log reads as empty, so contains() checks fail instead of throwing.
            return Files.exists(log) ? Files.readString(log) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int lastState() {
        // -1 when no state event has arrived yet.
        return states.isEmpty() ? -1 : states.get(states.size() - 1)[0];
    }

    private boolean waitState(int state, long timeoutMs) throws InterruptedException {
        return TestHost.pump(() -> lastState() == state, timeoutMs);
    }

    /**
     * Requires the service bound in setUp; fails the test unless the last reported state is
     * CONNECTED within 5 s.
     */
    private void connect(VpnClientConfig config) throws Exception {
        biubiu.init(app);
        biubiu.startVpn(config);
        assertTrue(waitState(BiuBiu.VPNSTATE_CONNECTED, 5000));
    }

    private void connect() throws Exception {
        // With chunk 0 and times 0 the server accepts and drains but sends nothing.
        server = new TestHost.Server(0, 0);
        connect(config(server.address()));
    }

    @Test
    public void initReportsOnceUntilUnInit() throws Exception {
        // The second init comes before the first report and must not produce a second
        // onBiuBiuInited.
        biubiu.init(app);
        biubiu.init(app);
        assertTrue(TestHost.pump(() -> !inited.isEmpty(), 5000));
        // An extra 300 ms of pumping gives a duplicate report time to show up before the list is
        // compared.
        TestHost.pump(() -> false, 300);
        assertEquals(Arrays.asList(BiuBiu.VPNSTATE_IDLE), inited);
        assertEquals(BiuBiu.VPNSTATE_IDLE, biubiu.getVpnState());
        // Only this app may send the state broadcast.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction(BiuBiu.STAT_MSG_ID) && r.flags == Context.RECEIVER_NOT_EXPORTED));

        biubiu.unInit();
        // After unInit a new init reports again, making two entries.
        biubiu.init(app);
        assertTrue(TestHost.pump(() -> inited.size() == 2, 5000));
    }

    @Test
    public void startBeforeBindConnectsToServer() throws Exception {
        connect();
        assertEquals(BiuBiu.VPNSTATE_CONNECTING, states.get(0)[0]);
        assertEquals(BiuBiu.VPNSTATE_CONNECTED, biubiu.getVpnState());
        // The remote IP is the host part of the server address, which TestHost.Server binds to
        // loopback.
        assertEquals("127.0.0.1", biubiu.getRemoteIp());
        assertEquals("session-1", sessions.get(sessions.size() - 1));
        // The server must see the engine's connection as exactly one client.
        assertTrue(TestHost.pump(() -> server.clients.size() == 1, 3000));
    }

    @Test
    public void unreachableServerGivesError503() throws Exception {
        // Binding port 0 and then closing the socket leaves a loopback port with nothing
        // listening, so the connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        biubiu.init(app);
        biubiu.startVpn(config("127.0.0.1:" + closed.getLocalPort()));
        assertTrue(waitState(BiuBiu.VPNSTATE_ERROR, 5000));
        // Index 1 of the last states entry is the code reported with ERROR.
        assertEquals(BiuBiu.VPNCLI_ERR_CNT_SERVER, states.get(states.size() - 1)[1]);
        assertEquals("", biubiu.getRemoteIp());
    }

    @Test
    public void stopReturnsToIdle() throws Exception {
        connect();
        biubiu.stopVpn();
        assertTrue(waitState(BiuBiu.VPNSTATE_IDLE, 5000));
        // Polled rather than read once, so the test passes whether the IP clears before or after
        // the IDLE event.
        assertTrue(TestHost.pump(() -> biubiu.getRemoteIp().isEmpty(), 3000));
    }

    @Test
    public void modesReachEngineWhileConnected() throws Exception {
        connect();
        assertTrue(biubiu.changeVpnMode(BiuBiu.VPNMODE_ALL));
        assertTrue(biubiu.changeConnectMode(3));
        // VPNMODE_ALL shows in the engine log as "vpnMode 2"; both changes must arrive within 3 s.
        assertTrue(TestHost.pump(() -> engineLog().contains("vpnMode 2") && engineLog().contains("connectMode 3"), 3000));
    }

    @Test
    public void callsWhileNotWorkingDoNothing() throws Exception {
        // The client has no service yet.
        assertFalse(biubiu.changeVpnMode(BiuBiu.VPNMODE_ALL));
        assertFalse(biubiu.changeConnectMode(1));
        biubiu.stopVpn();
        assertEquals(BiuBiu.VPNSTATE_IDLE, biubiu.getVpnState());

        // The service works but the VPN is idle: it drops the mode changes.
        biubiu.init(app);
        assertTrue(TestHost.pump(() -> !inited.isEmpty(), 5000));
        // The mode calls return true once the service works, even with the engine idle; the log
        // checks below show they were not applied.
        assertTrue(biubiu.changeVpnMode(BiuBiu.VPNMODE_ALL));
        assertTrue(biubiu.changeConnectMode(5));
        biubiu.stopVpn();
        TestHost.pump(() -> false, 500);
        // No state event at all: stopVpn on an idle service reports nothing.
        assertTrue(states.isEmpty());
        assertFalse(engineLog().contains("vpnMode 2"));
        assertFalse(engineLog().contains("connectMode 5"));
    }

    @Test
    public void autoStopStopsTheVpn() throws Exception {
        connect();
        // With a delay of 1, the VPN must be back to IDLE within 15 s without any stopVpn call.
        assertTrue(biubiu.setAutoStopDelay(1));
        assertTrue(waitState(BiuBiu.VPNSTATE_IDLE, 15000));
    }

    @Test
    public void autoStopSetBeforeServiceWorksIsSentOnceItDoes() throws Exception {
        connect();
        biubiu.unInit();
        // Called while unbound and still returns true; the test expects the value to reach the
        // service after the next init.
        assertTrue(biubiu.setAutoStopDelay(1));

        biubiu.init(app);
        assertTrue(TestHost.pump(() -> inited.size() == 2, 5000));
        // The second init reports CONNECTED, since the VPN kept running across unInit.
        assertEquals(BiuBiu.VPNSTATE_CONNECTED, (int) inited.get(1));
        assertTrue(waitState(BiuBiu.VPNSTATE_IDLE, 15000));
    }

    @Test
    public void speedCountsBothDirections() throws Exception {
        // The server sends 1000 bytes twice, 200 ms apart, to each client, so 2000 bytes come
        // down.
        server = new TestHost.Server(1000, 2);
        connect(config(server.address()));
        // An app sends 3000 bytes into the tun; the tun stand-in also loops the server's 2000 back.
        try (FileOutputStream app = new FileOutputStream(ShadowVpnServiceBuilder.tun)) {
            app.write(new byte[3000]);
        }
        // Speeds are summed over all events: down must total the server's 2000, and up the 3000
        // written plus the 2000 looped back, 5000.
        assertTrue(TestHost.pump(() -> sum(0) == 2000 && sum(1) == 5000, 5000));
        assertTrue(speeds.stream().anyMatch(s -> s[2] == 1));
    }

    private int sum(int index) {
        return speeds.stream().mapToInt(s -> s[index]).sum();
    }

    @Test
    public void listsReachEngineAndTunBuilder() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        // The allowed app has to be installed, because the builder shadow looks up each package.
        shadowOf(app.getPackageManager()).installPackage(browser);
        server = new TestHost.Server(0, 0);
        VpnClientConfig config = config(server.address());
        config.skipIps = "10.1.0.0/16";
        config.skipDomains = "skip.example";
        config.forceSkipIps = "10.2.0.0/16";
        config.forceSkipDomains = "force.example";
        config.allowVpnApps = new ArrayList<>(Arrays.asList("com.example.browser"));
        connect(config);
        String log = engineLog();
        assertTrue(log.contains("skipIps: 10.1.0.0/16"));
        assertTrue(log.contains("skipDomains: skip.example"));
        assertTrue(log.contains("forceSkipIps: 10.2.0.0/16"));
        assertTrue(log.contains("forceSkipDomains: force.example"));
        assertEquals(Arrays.asList("com.example.browser"), ShadowVpnServiceBuilder.allowedApps);
        assertTrue(ShadowVpnServiceBuilder.disallowedApps.isEmpty());
    }

    @Test
    public void disallowedAppsReachTunBuilderAndUnknownAppFailsStart() throws Exception {
        server = new TestHost.Server(0, 0);
        VpnClientConfig config = config(server.address());
        config.disallowVpnApps = new ArrayList<>(Arrays.asList(app.getPackageName()));
        connect(config);
        // Two copies of the app's own package are expected, although the config lists it once.
        assertEquals(Arrays.asList(app.getPackageName(), app.getPackageName()), ShadowVpnServiceBuilder.disallowedApps);

        config.disallowVpnApps = new ArrayList<>(Arrays.asList("com.example.not.installed"));
        // Restarting with a package that is not installed makes the builder shadow's lookup throw,
        // so the start fails.
        biubiu.startVpn(config);
        assertTrue(TestHost.pump(() -> states.size() == 5, 5000));
        // Expected: CONNECTING 1, CONNECTED 2, IDLE 0 as the restart stops the session, CONNECTING
        // 1, then IDLE 0 from the failed start, with no ERROR.
        assertEquals(Arrays.asList(1, 2, 0, 1, 0), stateSequence());
        assertEquals("", biubiu.getRemoteIp());
        // The failed start is also broadcast, not only seen by polling.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries IDLE in its "state" extra.
        assertEquals(BiuBiu.VPNSTATE_IDLE, sent.get(sent.size() - 1).getIntExtra("state", -1));
    }

    @Test
    public void dnsServersReachEngineAtStartAndOnChange() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties props = new LinkProperties();
        props.addDnsServer(InetAddress.getByName("192.0.2.1"));
        props.addDnsServer(InetAddress.getByName("26.26.26.3"));
        props.addDnsServer(InetAddress.getByName("2001:db8::1"));
        props.addDnsServer(InetAddress.getByName("192.0.2.2"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
        connect();
        assertTrue(engineLog().contains("dnsServers: 192.0.2.1,192.0.2.2\n"));

        LinkProperties changed = new LinkProperties();
        changed.addDnsServer(InetAddress.getByName("192.0.2.3"));
        // Changing the link properties after connecting must push the new list to the engine
        // within 8 s.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), changed);
        assertTrue(TestHost.pump(() -> engineLog().contains("dnsServers: 192.0.2.3\n"), 8000));
    }

    @Test
    public void serverDisconnectGivesErrorAndNewStartWorks() throws Exception {
        connect();
        // Closing the server side of the connection must show up as ERROR with the server-connect
        // code.
        server.dropClients();
        assertTrue(waitState(BiuBiu.VPNSTATE_ERROR, 5000));
        assertEquals(BiuBiu.VPNCLI_ERR_CNT_SERVER, states.get(states.size() - 1)[1]);

        // A new start after the error works without another init.
        biubiu.startVpn(config(server.address()));
        assertTrue(waitState(BiuBiu.VPNSTATE_CONNECTED, 5000));
        assertTrue(TestHost.pump(() -> server.clients.size() == 1, 3000));
    }

    @Test
    public void startWhileConnectedRestartsSession() throws Exception {
        connect();
        VpnClientConfig second = config(server.address());
        second.sessionId = "session-2";
        // Starting again while connected must go CONNECTING, CONNECTED, IDLE, CONNECTING,
        // CONNECTED, ending with session-2.
        biubiu.startVpn(second);
        assertTrue(TestHost.pump(() -> "session-2".equals(sessions.get(sessions.size() - 1))
                && lastState() == BiuBiu.VPNSTATE_CONNECTED, 5000));
        assertEquals(Arrays.asList(1, 2, 0, 1, 2), stateSequence());
    }

    private List<Integer> stateSequence() {
        List<Integer> seen = new ArrayList<>();
        for (int[] s : states) seen.add(s[0]);
        return seen;
    }

    @Test
    public void vlogReachesEngineLogFile() throws Exception {
        connect();
        // Each VLog level must write a line with its letter and the message to the engine log,
        // read right away with no wait.
        VLog.d("marker-d");
        VLog.i("marker-i");
        VLog.w("marker-w");
        VLog.e("marker-e");
        String log = engineLog();
        assertTrue(log.contains(" D marker-d\n"));
        assertTrue(log.contains(" I marker-i\n"));
        assertTrue(log.contains(" W marker-w\n"));
        assertTrue(log.contains(" E marker-e\n"));
    }
}
