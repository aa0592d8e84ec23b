/*
 * Java face of the native "biubiu" library, loaded once when the class is first used. A lazily
 * created single instance exposes the native calls. The static onBiuBiuStatus and onPingStatus
 * methods forward events to whichever callbacks are registered on that instance, holding one
 * shared lock.
 */
package app.garrevex.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class BiuBiuJni {

    private static BiuBiuJni instance = null;

    /**
     * Creates the instance on first call with no locking, and returns that same object until
     * deInstance clears it.
     */
    public static BiuBiuJni getInstance() {
        if (instance == null) instance = new BiuBiuJni();
        return instance;
    }

    /**
     * Calls the native stop on the current instance before dropping it. After that, the static
     * callbacks find no instance and discard their events.
     */
    public static void deInstance() {
        if(instance != null) instance.stop();
        instance = null;
    }

    private BiuBiuConnectionCallback cb = null;
    /**
     * One lock covers both cb and pingCb. Callbacks run while it is held, so a setter waits for
     * any callback that is running to return.
     */
    private ReentrantLock cbLock = new ReentrantLock();
    private PingStatusCallback pingCb = null;
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;


    static {
        // A load failure is only logged. The class still loads, and any later native method call
        // fails with UnsatisfiedLinkError.
        try {
            System.loadLibrary("biubiu");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("biubiu", "load biubiu err!");
        }
    }

    public interface BiuBiuConnectionCallback {
        void onBiuBiuConnection(int state, int code, String session_id, String reason);
    }
    public native void init(String logPath, String provider);
    public native void start(Context context,VpnClientConfig config);
    public native void stop();
    public native void pingInit();
    public native void changeConnectMode(int connectMode);
    public native void changeVpnMode(int vpnMode);
    public native void pingStop();
    public native void pingUninit();
    public native void uninit();
    public native void enableLogConsole();
    public native void newLogFile(String logName);
    public native void vlog(int level, String data);
    public native void updateDnsServer(String server);
    public native void pingStart(List<RemoteHost> hosts);
    public native void pingGroups(String servers, String cdns, boolean isBiubiu);
    public native long getSpeed();
    public native String getRemoteIp();

    public void setBiuBiuConnectionCallback(BiuBiuConnectionCallback cb) {
        this.cbLock.lock();
        this.cb = cb;
        this.cbLock.unlock();
    }

    /**
     * Static entry point that resolves the current instance, does nothing when there is none, and
     * passes the status to cb if one is set. Exceptions thrown by the callback are discarded, so
     * they never leave this method.
     */
    public static void onBiuBiuStatus(int state, int code, String session_id, String reason) {
        BiuBiuJni instance = BiuBiuJni.instance;
        if(instance == null) return;
        instance.cbLock.lock();
        try {
            if (instance.cb != null)
                instance.cb.onBiuBiuConnection(state, code, session_id, reason);
        } catch (Exception e) {

        } finally {
            instance.cbLock.unlock();
        }
    }

    public void setPingStatusCallback(PingStatusCallback cb) {
        this.cbLock.lock();
        this.pingCb = cb;
        this.cbLock.unlock();
    }

    /**
     * Same dispatch as onBiuBiuStatus for ping results, using pingCb under the same lock.
     */
    public static void onPingStatus(String host, String ip, int latency, int loss) {
        BiuBiuJni instance = BiuBiuJni.instance;
        if(instance == null) return;
        instance.cbLock.lock();
        try {
            if (instance.pingCb != null)
                instance.pingCb.onPingStatus(host, ip, latency, loss);
        } catch (Exception e) {

        } finally {
            instance.cbLock.unlock();
        }
    }
}
