/*
 * Checks that PingClient reports one callback per host, for list pings and for grouped pings, and
 * that pingStop ends reporting. An open port comes from a TestHost server and a refused one from a
 * closed ServerSocket; each result is recorded as host, resolved IP, whether latency is
 * non-negative, and loss percent.
 */
package app.garrevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PingClient pings through the engine and reports each host. */
@RunWith(RobolectricTestRunner.class)
public class PingClientTest {
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Test
    public void pingsReportEachHost() throws Exception {
        try (TestHost.Server server = new TestHost.Server(0, 0)) {
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            closed.close();
            int open = server.socket.getLocalPort();
            PingClient client = new PingClient();
            client.init();
            client.setPingStatusCallback((host, ip, latency, loss) ->
                    results.add(host + " " + ip + " " + (latency >= 0) + " " + loss));

            client.pingStart(Arrays.asList(new RemoteHost("127.0.0.1", open), new RemoteHost("localhost", closed.getLocalPort())));
            assertTrue(TestHost.pump(() -> results.size() == 2, 10000));
            // A reachable host gives a non-negative latency and loss 0; the refused port gives a
            // negative latency and loss 100, with localhost resolved to 127.0.0.1.
            assertEquals(Arrays.asList("127.0.0.1 127.0.0.1 true 0", "localhost 127.0.0.1 false 100"), results);

            results.clear();
            // Two groups of comma-separated host:port entries; three results are expected, in the
            // order listed.
            client.pingGroups("127.0.0.1:" + open + ",localhost:" + open, "127.0.0.1:" + closed.getLocalPort(), true);
            assertTrue(TestHost.pump(() -> results.size() == 3, 10000));
            assertEquals(Arrays.asList("127.0.0.1 127.0.0.1 true 0", "localhost 127.0.0.1 true 0",
                    "127.0.0.1 127.0.0.1 false 100"), results);

            results.clear();
            client.pingStart(Arrays.asList(new RemoteHost("127.0.0.1", open)));
            client.pingStop();
            int reported = results.size();
            TestHost.pump(() -> false, 500);
            // No result may arrive after pingStop, so the count taken right after it must hold for
            // 500 ms.
            assertEquals(reported, results.size());
            client.uninit();
        }
    }
}
