/*
 * Runs a VPN session as an Android VpnService that clients control through a Messenger. Start,
 * stop, mode-change, status-query and auto-stop requests arrive as messages and are handled one at
 * a time on the handler's thread. A start builds a tun interface that routes all IPv4 traffic,
 * hands its descriptor and the client's settings to the BiuBiuJni native engine, and then re-reads
 * the DNS servers every five seconds. Native connection events are posted back to the same handler
 * as status-update messages. The state, code, param and session id fields are guarded by a
 * ReentrantLock shared with timer threads, and each change is broadcast as an intent, with doStop
 * as the common teardown.
 */
package app.garrevex.sdk;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

/**
 * Implementing the native callback interface lets the engine report connection changes through
 * onBiuBiuConnection once this instance is registered in dealStartMsg.
 */
public class BiuBiuService extends VpnService implements BiuBiuJni.BiuBiuConnectionCallback {

    /**
     * Values of Message.what understood by the handler; VPNMSG_STAT_UPDATE is also posted by the
     * service to itself, and VPNMSG_AUTO_STOP reads its delay from the "sec" key.
     */
    public static final int VPNMSG_STAT = 1;
    public static final int VPNMSG_START = 2;
    public static final int VPNMSG_STOP = 3;
    public static final int VPNMSG_VPNMODE = 4;
    public static final int VPNMSG_STAT_UPDATE = 5;
    public static final int VPNMSG_AUTO_STOP = 6;
    public static final int VPNMSG_CONNECTMODE = 7;

    /**
     * Filled by getIpAddress; the two DNS fields are set only for a Wi-Fi network whose DHCP data
     * has them.
     */
    private class LocalNetworkInfo {
        public String address;
        public String dns1;
        public String dns2;
    };

    private static final String TAG = "biubiu";
    /**
     * The same MTU goes to the tun builder and into the tunSpec string handed to the native
     * engine, so the two always agree.
     */
    private static final int VPN_MTU = 1500;
    private static final String PRIVATE_VLAN = "26.26.26.%d";
    private ParcelFileDescriptor fileDescriptor = null;
    /**
     * Holds a BiuBiu.VPNSTATE_* value; transitions are made under lock so the handler and the
     * auto-stop timer thread see a consistent value.
     */
    private int state = BiuBiu.VPNSTATE_IDLE;
    private int code = 0;
    private String param = "";
    private String sessionId = "";
    private ReentrantLock lock = new ReentrantLock();
    private Timer autoStopTimer = null;
    private TimerTask autoStopTask = null;
    /**
     * Absolute wall-clock deadline in milliseconds for the auto stop, or 0 when none is pending.
     */
    private long autoStopTime = 0;
    private long autoStopLastLogTime = 0;
    private Timer dnsCheckTimer = null;
    private TimerTask dnsCheckTask = null;
    /**
     * Comma-joined list last passed to the native engine, compared by the DNS check task to detect
     * changes and cleared by doStop.
     */
    private String dnsServers;
    private DnsServersDetector dnsServersDetector;

    /**
     * Its binder is what clients bind to, and onBiuBiuConnection sends through it too, so native
     * events queue behind client messages on one thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private boolean logInited = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system after being killed; the service lives through its bindings.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dnsServersDetector = new DnsServersDetector(this);
    }

    @Override
    public void onDestroy() {
        // The session and native resources are released with the service.
        doStop();
        // Runs after doStop, because the native session must be stopped before the engine is
        // uninitialised.
        BiuBiuJni.getInstance().uninit();
        super.onDestroy();
    }

    /**
     * The starting and stopping states are transitional and are reported to clients as
     * connecting, so a client never sees them.
     */
    private int getShowState() {
        lock.lock();
        int currentState = state;
        lock.unlock();
        if (currentState == BiuBiu.VPNSTATE_STARTING || currentState == BiuBiu.VPNSTATE_STOPPING) {
            currentState = BiuBiu.VPNSTATE_CONNECTING;
        }

        return currentState;
    }

    /**
     * Dispatches every message received by IncomingHandler; cases that change the session take the
     * lock only around reads and writes of the shared fields.
     */
    private void handleRemoteMessage(Message msg) {
        switch (msg.what) {
            case VPNMSG_STAT:
                // Replies go to the sender's replyTo messenger; without one, send throws and the
                // empty catch drops the reply.
                Messenger client = msg.replyTo;
                Message m = Message.obtain(null, VPNMSG_STAT);
                Bundle bundle = new Bundle();
                bundle.putInt("state", getShowState());
                bundle.putInt("code", this.code);
                bundle.putString("param", this.param);
                bundle.putString("session_id", this.sessionId);
                bundle.putString("remote_ip", BiuBiuJni.getInstance().getRemoteIp());
                // Speed is only reported in this direct reply, not in the broadcast built by
                // notifyStatus.
                bundle.putLong("speed", BiuBiuJni.getInstance().getSpeed());
                m.setData(bundle);

                try {
                    client.send(m);
                } catch (Exception e) {

                }

                break;
            case VPNMSG_START:
                dealStartMsg(msg);
                break;
            case VPNMSG_STOP:
                dealStopMsg();
                break;

            case VPNMSG_VPNMODE:
                lock.lock();
                // Mode changes are accepted only while connected.
                if(state != BiuBiu.VPNSTATE_CONNECTED){
                    VLog.w("vpn service not working:" + state);
                    lock.unlock();
                    return;
                }
                lock.unlock();

                // A missing key reads as 0, which is passed to the native engine unchanged.
                int vpnMode = msg.getData().getInt("vpnMode");
                VLog.i("vpn change mode:" + String.valueOf(vpnMode));
                BiuBiuJni.getInstance().changeVpnMode(vpnMode);
                break;

            case VPNMSG_CONNECTMODE:
                lock.lock();
                if(state != BiuBiu.VPNSTATE_CONNECTED){
                    VLog.w("vpn service not working:" + state);
                    lock.unlock();
                    return;
                }
                lock.unlock();

                int connectMode = msg.getData().getInt("connectMode");
                VLog.i("vpn change connect mode:" + String.valueOf(connectMode));
                BiuBiuJni.getInstance().changeConnectMode(connectMode);
                break;

            // Posted by onBiuBiuConnection; a bundle without a state key yields -1 and is ignored,
            // so only real native states are stored.
            case VPNMSG_STAT_UPDATE:
                Bundle newbundle = msg.getData();
                if (newbundle == null){
                    return;
                }

                int s = newbundle.getInt("state", -1);
                int c = newbundle.getInt("code", 0);
                String si = newbundle.getString("session_id", "");
                String p = newbundle.getString("param", "");
                if(s < 0){
                    return;
                }

                // All four fields change under one lock hold, so a concurrent status query never
                // mixes values from two updates.
                lock.lock();
                state = s;
                code = c;
                param = p;
                sessionId = si;

                boolean onDisconnect = false;
                // A native disconnect (error) tears down the tun and timers but leaves the error
                // state; dealStartMsg treats it like idle and skips a second doStop.
                if (s == BiuBiu.VPNSTATE_ERROR) {
                    onDisconnect = true;
                }
                lock.unlock();

                if (onDisconnect) {
                    doStop();
                }
                // The broadcast comes after doStop, so clients hear of the error only once the tun
                // and timers are gone.
                notifyStatus();
                break;
            case VPNMSG_AUTO_STOP:
                newbundle = msg.getData();
                if (newbundle == null){
                    return;
                }

                // A missing or non-positive sec only cancels any pending auto stop, because
                // startAutoStopTimer returns after stopping the old timer.
                int sec = newbundle.getInt("sec", 0);

                lock.lock();
                try {
                    startAutoStopTimer(sec);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Cancelling from inside the timer's own task, as dealStopMsg does, lets the current run
     * finish but prevents any further runs.
     */
    private void stopAutoStopTimer() {
        VLog.i("disable auto stop");

        if (autoStopTimer == null){
            return;
        }

        autoStopTime = 0;
        autoStopTimer.cancel();
        autoStopTimer = null;
        autoStopTask = null;
    }

    /**
     * Replaces any earlier auto stop. For time = 3600 the deadline is now + 3,600,000 ms; the task
     * first runs after 10 s and then every 10 s, so the stop fires at most about 10 s after the
     * deadline.
     */
    private void startAutoStopTimer(int time) {
        stopAutoStopTimer();

        if (time <= 0){
            return;
        }

        VLog.i("set auto stop, sec:" + String.valueOf(time));
        autoStopLastLogTime = System.currentTimeMillis();
        autoStopTime = autoStopLastLogTime + 1000 * time;
        autoStopTask = new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Logs the deadline at most once every ten minutes so a long wait does not flood
                // the log.
                if (now - autoStopLastLogTime >= 10*60*1000) {
                    VLog.i("auto stop time:" + autoStopTime + " " + now);
                    autoStopLastLogTime = now;
                }
                if (now >= autoStopTime){
                    // Runs on the Timer thread rather than the handler, so dealStopMsg takes the
                    // lock itself, and its status broadcast is sent here.
                    dealStopMsg();
                    notifyStatus();
                }
            }
        };
        autoStopTimer = new Timer();
        autoStopTimer.schedule(autoStopTask, 1000*10, 1000*10);
    }

    private void stopDnsCheckTimer() {
        if (dnsCheckTimer == null){
            return;
        }

        dnsCheckTimer.cancel();
        dnsCheckTimer = null;
        dnsCheckTask = null;
    }

    /**
     * The task first runs five seconds after start and then every five seconds; the native engine
     * is told only when the joined server list differs from dnsServers, which dealStartMsg seeds
     * before the tun is built.
     */
    private void startDnsCheckTimer() {
        stopDnsCheckTimer();

        VLog.i("start dns check");

        dnsCheckTask = new TimerTask() {
            @Override
            public void run() {
                String dnss = getDnsServers();
                if(!dnss.equals(dnsServers)){
                    dnsServers = dnss;
                    BiuBiuJni.getInstance().updateDnsServer(dnsServers);
                }
            }
        };
        dnsCheckTimer = new Timer();
        dnsCheckTimer.schedule(dnsCheckTask, 5*1000, 5*1000);
    }

    /**
     * Applies the same connecting mapping as getShowState and sends the status to any receiver
     * registered for BiuBiu.STAT_MSG_ID.
     */
    private void notifyStatus() {
        int ss = state;
        if (ss == BiuBiu.VPNSTATE_STARTING || ss == BiuBiu.VPNSTATE_STOPPING) {
            ss = BiuBiu.VPNSTATE_CONNECTING;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(BiuBiu.STAT_MSG_ID);
            intent.putExtra("state", ss);
            intent.putExtra("code", code);
            intent.putExtra("param", param);
            intent.putExtra("session_id", sessionId);
            intent.putExtra("remote_ip", BiuBiuJni.getInstance().getRemoteIp());
            VLog.i("notify vpn status:" + String.valueOf(ss));
            sendBroadcast(intent);
        } catch (Exception e) {
            VLog.e(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The stopping state is set under the lock before doStop, so a start still in progress sees it
     * afterwards and tears itself down. The lock is released across doStop so native shutdown does
     * not run while holding it.
     */
    private void dealStopMsg() {
        boolean needStop = false;
        lock.lock();

        // The auto stop is cancelled first, so even a stop while idle clears a pending deadline.
        stopAutoStopTimer();

        if (state == BiuBiu.VPNSTATE_IDLE) {
            lock.unlock();
            return;
        }
        if (state == BiuBiu.VPNSTATE_CONNECTING
                || state == BiuBiu.VPNSTATE_CONNECTED
                || state == BiuBiu.VPNSTATE_STARTING
                || state == BiuBiu.VPNSTATE_ERROR) {
            state = BiuBiu.VPNSTATE_STOPPING;
            needStop = true;
        }

        // Already stopping, meaning a stop is under way, so only the status is re-broadcast.
        if (!needStop) {
            lock.unlock();
            notifyStatus();
            return;
        }

        lock.unlock();

        doStop();


        lock.lock();
        // No broadcast is made here; the auto-stop task sends one after calling this.
        state = BiuBiu.VPNSTATE_IDLE;
        code = 0;
        lock.unlock();
    }

    /**
     * Takes ownership of pfd: its whole content is read as UTF-8, and both the stream and the
     * descriptor are closed on every path. A read failure returns "".
     */
    private String memFileToString(ParcelFileDescriptor pfd){
        String rstr = "";
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(pfd.getFileDescriptor());
            rstr = IOUtils.toString(fin, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if (fin != null)
                    fin.close();
            }catch (Exception e){
            }

            try {
                if(pfd != null)
                    pfd.close();
            }catch (Exception e){
            }
        }
        return rstr;
    }

    /**
     * Order matters: the native log is set up, then the request is read, any old session is
     * stopped, starting is broadcast, the tun is built, and the native engine is started before a
     * stop that arrived meanwhile is honoured.
     */
    private void dealStartMsg(Message msg) {
        Bundle bundle = msg.getData();

        String logPath = bundle.getString("logPath");

        // Native init runs once per service instance with the first start's logPath; later starts
        // only open a new log file.
        if (!logInited){
            BiuBiuJni.getInstance().init(logPath, "");
            logInited = true;
        }

        String netlogPath = logPath + "/virtlan1.log";
        BiuBiuJni.getInstance().newLogFile(netlogPath);

        String ssServer = bundle.getString("ssServer");
        String cdnRouter = bundle.getString("cdnRouter");

        String uid = bundle.getString("uid");
        String token = bundle.getString("token");
        String deviceId = bundle.getString("deviceId");
        String appName = bundle.getString("appName");
        sessionId = bundle.getString("sessionId");
        boolean enableDebug = bundle.getBoolean("enableDebug");
        boolean enableUdp = bundle.getBoolean("enableUdp");
        int connectMode = bundle.getInt("connectMode");

        // The four skip lists arrive as file descriptors and are read in full; an absent key
        // leaves the list empty.
        ParcelFileDescriptor pfd = bundle.getParcelable("skipIps");
        String skipIps = "";
        if(pfd != null){
            skipIps = memFileToString(pfd);
        }

        pfd = bundle.getParcelable("skipDomains");
        String skipDomains = "";
        if(pfd != null){
            skipDomains = memFileToString(pfd);
        }

        pfd = bundle.getParcelable("forceSkipIps");
        String forceSkipIps = "";
        if(pfd != null){
            forceSkipIps = memFileToString(pfd);
        }

        pfd = bundle.getParcelable("forceSkipDomains");
        String forceSkipDomains = "";
        if(pfd != null){
            forceSkipDomains = memFileToString(pfd);
        }

        // If allowVpnApps or disallowVpnApps is absent, the size() call in the try block below
        // throws and the start ends in the catch path.
        ArrayList<String> allowVpnApps = bundle.getStringArrayList("allowVpnApps");
        ArrayList<String> disallowVpnApps = bundle.getStringArrayList("disallowVpnApps");

        int vpnMode = bundle.getInt("vpnMode");

        // Any running session is stopped before starting again, with idle broadcast in between. A
        // session in the error state was already stopped by its disconnect.
        lock.lock();
        stopAutoStopTimer();
        if (state != BiuBiu.VPNSTATE_IDLE && state != BiuBiu.VPNSTATE_ERROR) {
            state = BiuBiu.VPNSTATE_STOPPING;
            lock.unlock();
            doStop();
            lock.lock();
            state = BiuBiu.VPNSTATE_IDLE;
            lock.unlock();
            notifyStatus();
            lock.lock();
        }

        code = 0;
        // The starting state is set and broadcast before the tun is built, so clients see the start
        // at once.
        state = BiuBiu.VPNSTATE_STARTING;
        lock.unlock();
        notifyStatus();

        VLog.i("start vpn:" + sessionId);

        try {
            dnsServers = getDnsServers();
            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession(appName).setMtu(VPN_MTU).addAddress("26.26.26.2", 24);
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("26.26.26.3");

            // For Android 5
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // A non-empty allow list routes only those apps. Otherwise the disallow list and
                // this package are excluded, so the service's own traffic bypasses the tunnel. The
                // builder refuses to mix allowed and disallowed apps, which is why only one kind
                // is ever added.
                int vs = allowVpnApps.size();
                for(int i = 0; i < vs; i++){
                    builder.addAllowedApplication(allowVpnApps.get(i));
                }

                if(allowVpnApps.size() == 0){
                    vs = disallowVpnApps.size();
                    for(int i = 0; i < vs; i++){
                        builder.addDisallowedApplication(disallowVpnApps.get(i));
                    }
                    builder.addDisallowedApplication(getPackageName());
                }
            }

            VLog.i("start tun");

            // establish returns null when the VPN is not prepared; the getFd call then throws, and
            // the catch below stops, resets to idle and broadcasts it.
            fileDescriptor = builder.establish();
            VLog.i("start tun:" + fileDescriptor.getFd() + ":" + VPN_MTU);

            // Registered before the native start so connection events raised during start reach
            // onBiuBiuConnection; doStop unregisters it.
            BiuBiuJni.getInstance().setBiuBiuConnectionCallback(this);
            VpnClientConfig vpnConfig = new VpnClientConfig();
            vpnConfig.ssServer = ssServer;
            vpnConfig.cdnRouter = cdnRouter;
            vpnConfig.uid = uid;
            vpnConfig.token = token;
            vpnConfig.deviceId = deviceId;
            vpnConfig.skipIps = skipIps;
            vpnConfig.skipDomains = skipDomains;
            vpnConfig.forceSkipIps = forceSkipIps;
            vpnConfig.forceSkipDomains = forceSkipDomains;
            // Descriptor number and MTU joined with a colon, for example fd 57 gives "57:1500".
            vpnConfig.tunSpec = fileDescriptor.getFd() + ":" + VPN_MTU;
            vpnConfig.vpnMode = vpnMode;
            vpnConfig.dnsServers = dnsServers;
            vpnConfig.enableUdp = enableUdp;
            vpnConfig.connectMode = connectMode;
            vpnConfig.sessionId = sessionId;
            VLog.d("dnsserver:" + vpnConfig.dnsServers);

            if(enableDebug){
                BiuBiuJni.getInstance().enableLogConsole();
            }

            BiuBiuJni.getInstance().start(getApplicationContext(), vpnConfig);
            startDnsCheckTimer();

            // A stop that came during the native start left it stopping; finish that teardown now.
            boolean needStop = false;
            lock.lock();
            if(state == BiuBiu.VPNSTATE_STOPPING){
                needStop = true;
            }
            lock.unlock();

            if(needStop){
                doStop();
                lock.lock();
                state = BiuBiu.VPNSTATE_IDLE;
                lock.unlock();
            }

        } catch (Exception e) {
            VLog.w(e.getMessage());
            e.printStackTrace();

            // Any failure while building the tun or starting the engine is rolled back the same
            // way, and the idle state is broadcast.
            doStop();
            lock.lock();
            state = BiuBiu.VPNSTATE_IDLE;
            lock.unlock();
            notifyStatus();
        }
    }

    /**
     * Tears down without touching state, so callers set idle themselves. Timers stop first, so no
     * DNS update reaches the engine after this point. The callback is cleared before the native
     * stop, so events raised during shutdown are not posted as status updates. Repeated calls are
     * harmless, because each resource is null-checked or reset.
     */
    private void doStop(){
        VLog.i("do stop");

        stopAutoStopTimer();
        stopDnsCheckTimer();
        dnsServers = "";
        BiuBiuJni.getInstance().setBiuBiuConnectionCallback(null);
        try {
            BiuBiuJni.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (Exception e) {

            }
            fileDescriptor = null;
        }
    }

    /**
     * Returns null when no network is active and connected, or when it is neither mobile nor
     * Wi-Fi. On mobile it takes the first non-loopback IPv4 address of any interface and returns
     * null if none is found.
     */
    private LocalNetworkInfo getIpAddress() {
        LocalNetworkInfo info = new LocalNetworkInfo();
        ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conectivityManager
                .getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return null;
        }
        if (!activeNetInfo.isConnected()) {
            return null;
        }
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress instanceof Inet4Address) {
                            info.address = inetAddress.getHostAddress();
                            return info;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiMgr = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            info.address = intIP2StringIP(wifiInfo.getIpAddress());        //得到IPV4地址
            DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
            // A zero DHCP field means no server, so that DNS entry stays null.
            if (0 != dhcpInfo.dns1){
                info.dns1 = intIP2StringIP(dhcpInfo.dns1);
            }
            if (0 != dhcpInfo.dns2){
                info.dns2 = intIP2StringIP(dhcpInfo.dns2);
            }
            return info;
        }
        return null;
    }

    public static String intIP2StringIP(int correctIntIP) {
        return (correctIntIP & 0xFF) + "." +
                ((correctIntIP >> 8) & 0xFF) + "." +
                ((correctIntIP >> 16) & 0xFF) + "." +
                (correctIntIP >> 24 & 0xFF);
    }

    @Override
    public void onBiuBiuConnection(int state, int code, String sessionId, String param) {
        try {
            Message m = Message.obtain(null, VPNMSG_STAT_UPDATE);
            Bundle bundle = new Bundle();
            bundle.putInt("state", state);
            bundle.putInt("code", code);
            bundle.putString("session_id", sessionId);
            bundle.putString("param", param);
            m.setData(bundle);
            mMessenger.send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * all messages run there one at a time.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            handleRemoteMessage(msg);
        }
    }

    private String getDnsServers(){
        try {
            StringBuilder sb = new StringBuilder();
            String[] dnss = dnsServersDetector.getServers();
            for (int i = 0; i < dnss.length; i++) {
                if (dnss[i] == null
                        || dnss[i].isEmpty()
                        || dnss[i].indexOf(":") >= 0
                        || dnss[i] == "26.26.26.3"
                        || dnss[i].indexOf("26.26.26.") >= 0) {
                    continue;
                }


                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(dnss[i]);
            }

            return sb.toString();
        }catch (Exception e){
            return "";
        }
    }
}
