/*
 * Wraps the native ping engine reached through BiuBiuJni. init and uninit bracket its lifetime,
 * while pingStart and pingGroups register this object as the native status callback before
 * starting. Each status report is passed on to the most recently set listener, which is read under
 * a lock so another thread can replace it.
 */
package app.garrevex.sdk;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class PingClient implements PingStatusCallback {
    private ReentrantLock cbLock = new ReentrantLock();
    private PingStatusCallback pingCb = null;

    public void init() {
        BiuBiuJni.getInstance().pingInit();
    }
    public void uninit() {
        BiuBiuJni.getInstance().pingUninit();
    }
    public void setPingStatusCallback(PingStatusCallback cb) {
        cbLock.lock();
        pingCb = cb;
        cbLock.unlock();
    }
    public void pingStart(List<RemoteHost> hosts) {
        BiuBiuJni.getInstance().setPingStatusCallback(this);
        BiuBiuJni.getInstance().pingStart(hosts);
    }
    public void pingGroups(String servers, String cdns, boolean isBiubiu) {
        BiuBiuJni.getInstance().setPingStatusCallback(this);
        BiuBiuJni.getInstance().pingGroups(servers, cdns, isBiubiu);
    }
    // Detaches this client from the native callback before stopping
    public void pingStop() {
        BiuBiuJni.getInstance().setPingStatusCallback(null);
        BiuBiuJni.getInstance().pingStop();
    }

    @Override
    public void onPingStatus(String host, String ip, int latency, int loss) {
        cbLock.lock();
        // The listener is copied under the lock and called after unlocking, so cbLock is never
        // held during the listener's own work.
        PingStatusCallback cb = pingCb;
        cbLock.unlock();

        if (cb != null) {
            cb.onPingStatus(host, ip, latency, loss);
        }
    }
}
