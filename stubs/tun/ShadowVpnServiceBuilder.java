/*
 * Stand-in for Android's tun device under Robolectric, which has no VPN: a shadow of
 * VpnService.Builder. It takes the address, route and DNS server as given, checks each allowed or
 * disallowed app against the installed packages as Android does, and establish() returns a real
 * descriptor: a FIFO opened for reading and writing, so what the engine writes into the tun comes
 * out of it again, as a loopback device would.
 */
package tun;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The last tun established, and its app lists. */
    public static File tun;
    public static List<String> allowedApps = new ArrayList<>();
    public static List<String> disallowedApps = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        tun = new File(Files.createTempDirectory("tun").toFile(), "tun0");
        if (new ProcessBuilder("mkfifo", tun.getPath()).start().waitFor() != 0) {
            throw new IllegalStateException("mkfifo " + tun);
        }
        tun.deleteOnExit();
        tun.getParentFile().deleteOnExit();
        allowedApps = allowed;
        disallowedApps = disallowed;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
