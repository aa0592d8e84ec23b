/*
 * Forwards ping control to the TalraTecJni singleton and relays its results to one user callback.
 * pingStart and pingGroups register this object as the native callback before starting, and
 * pingStop clears that registration before stopping. Results arrive in onPingStatus, which passes
 * them to whatever callback setPingStatusCallback last stored.
 */
package com.talratec.sdk;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class PingClient implements PingStatusCallback {
    private ReentrantLock cbLock = new ReentrantLock();
    private PingStatusCallback pingCb = null;

    public void init() {
        TalraTecJni.getInstance().pingInit();
    }

    public void uninit() {
        TalraTecJni.getInstance().pingUninit();
    }

    public void setPingStatusCallback(PingStatusCallback cb) {
        cbLock.lock();
        pingCb = cb;
        cbLock.unlock();
    }

    public void pingStart(List<RemoteHost> rhs) {
        TalraTecJni.getInstance().setPingStatusCallback(this);
        TalraTecJni.getInstance().pingStart(rhs);
    }

    public void pingGroups(String servers, String cdns, boolean useSdns) {
        TalraTecJni.getInstance().setPingStatusCallback(this);
        TalraTecJni.getInstance().pingGroups(servers, cdns, useSdns);
    }

    public void pingStop() {
        TalraTecJni.getInstance().setPingStatusCallback(null);
        TalraTecJni.getInstance().pingStop();
    }

    @Override
    public void onPingStatus(String host, String ip, int latency, int loss) {
        cbLock.lock();
        // The callback is read under cbLock and called after unlocking, so setPingStatusCallback
        // is not blocked while the user callback runs.
        PingStatusCallback cb = pingCb;
        cbLock.unlock();

        if (cb != null) {
            cb.onPingStatus(host, ip, latency, loss);
        }
    }
}
