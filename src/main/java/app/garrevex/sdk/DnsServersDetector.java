/*
 * Reads the DNS server addresses of the active network from ConnectivityManager and returns them
 * as numeric address strings, in the order LinkProperties lists them.
 */
package app.garrevex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.List;

/**
 * The DNS servers of the active network, as Android reports them.
 */
public class DnsServersDetector {
    private final Context context;

    public DnsServersDetector(Context context) {
        this.context = context;
    }

    public String[] getServers() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // When there is no active network or no link properties for it, the method returns an
        // empty array rather than null, so callers can loop without a check.
        LinkProperties props = network == null ? null : cm.getLinkProperties(network);
        if (props == null) {
            return new String[0];
        }
        List<InetAddress> servers = props.getDnsServers();
        String[] ret = new String[servers.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = servers.get(i).getHostAddress();
        }
        return ret;
    }
}
