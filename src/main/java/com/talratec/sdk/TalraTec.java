/*
 * Keeps an app-side view of a VPN running in TalraTecService and forwards commands to it as
 * Messenger messages. init registers a broadcast receiver, starts the service if needed and binds
 * to it. On connect a what-1 query is sent, and each state report, from the reply handler or a
 * STAT_MSG_ID broadcast, goes through onStat; the first report starts a one-second polling timer,
 * runs any queued startVpn action and raises onTalraTecInited. Command methods send only while the
 * binding is working, except startVpn, which queues its request while the bind is pending. The
 * lock guards vpnState, vpnSvrState, remoteIp and serviceEvent, and init must come before any
 * command because it sets context.
 */
package com.talratec.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client side of TalraTecService over a bound Messenger. vpnSvrState goes IDLE, then
 * CONNECT_SERVICE once the bind is accepted, then QUERY_STATE on connect, then SERVICE_WORKING on
 * the first state reply. A disconnect returns it to IDLE.
 */
public class TalraTec {
    private static final String TAG = "talratec";

    public static final int VPNSTATE_IDLE = 0;
    public static final int VPNSTATE_CONNECTING = 1;
    public static final int VPNSTATE_CONNECTED = 2;
    public static final int VPNSTATE_ERROR = 3;
    public static final int VPNSTATE_STARTING = 4;
    public static final int VPNSTATE_STOPPING = 5;

    public static final int VPNCLI_ERR_USER_AUTH = 500; //鉴权失败
    public static final int VPNCLI_ERR_USER_STATUS = 501;
    public static final int VPNCLI_ERR_MAX_DEVICE = 502; //超过连接上限
    public static final int VPNCLI_ERR_CNT_SERVER = 503; //连接服务器失败
    public static final int VPNCLI_ERR_INIT = 1000; //初始化失败
    public static final int VPNCLI_ERR_CNT_ROUTE = 1001; // CDN路由失败

    public static final int VPNMODE_DISABLE = 0;
    public static final int VPNMODE_PAC = 1;
    public static final int VPNMODE_ALL = 2;

    public static final int VPNSVR_IDLE = 0;
    public static final int VPNSVR_CONNECT_SERVICE = 1;
    public static final int VPNSVR_QUERY_STATE = 2;
    public static final int VPNSVR_SERVICE_WORKING = 7;

    /**
     * Broadcast action the receiver listens for; its intents carry "state", "code" and "remote_ip"
     * extras like the reply messages, but no speed.
     */
    public static final String STAT_MSG_ID = "talratec_stat_msg";

    /**
     * Last state reported by the service, read and written under lock and reset to IDLE on
     * disconnect.
     */
    private int vpnState = VPNSTATE_IDLE;
    private int code = 0;
    /**
     * Command methods check this under lock before sending anything to the service.
     */
    private int vpnSvrState = VPNSVR_IDLE;

    private Context context = null;
    /**
     * Set in onServiceConnected and cleared on disconnect; unInit leaves it as is, since
     * unbindService does not trigger onServiceDisconnected.
     */
    private Messenger mService = null;
    /**
     * Makes repeated init or unInit calls no-ops; init sets it before taking the lock.
     */
    private boolean isInited = false;
    /**
     * onTalraTecInited fires at most once between init and unInit.
     */
    private boolean firstInit = true;

    /**
     * Last remote_ip from the service, or null when a reply or broadcast lacks that key.
     */
    private String remoteIp = "";
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Polling timer; startQueryStatTimer cancels any earlier one, so at most one runs.
     */
    private Timer timer = null;

    /**
     * The handler is built on the main looper, so replies are handled on the main thread; this
     * Messenger goes out as replyTo with queries and start requests.
     */
    private Messenger mRecevierReplyMsg = new Messenger(new ReceiverReplyMsgHandler(Looper.getMainLooper()));
    private TalraTecEvent eventListener = null;

    /**
     * onTalraTecInited carries the first state once the binding works, onTalraTecState carries
     * later changes with their code, and onVPNSpeed comes with every reply message.
     */
    public interface TalraTecEvent {
        void onTalraTecInited(int state);

        void onTalraTecState(int state, int code);

        void onVPNSpeed(int up, int down);
    }

    private class ReceiverReplyMsgHandler extends Handler {
        public ReceiverReplyMsgHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // what 1 is the state reply to queryStat and doStartVpn; any other code is ignored.
            switch (msg.what){
                case 1:
                    // Missing keys give 0 for the ints and null for remote_ip.
                    int state = msg.getData().getInt("state");
                    int code = msg.getData().getInt("code");
                    String rip = msg.getData().getString("remote_ip");
                    onStat(state, code, rip);

                    // speed packs two 32-bit counters: high word first argument, low word second
                    long speed = msg.getData().getLong("speed");
                    // Example: speed 0x0000000500000003 gives up = 3 and down = 5, so the call is
                    // onVPNSpeed(5, 3); a word with its top bit set comes out negative after the
                    // int cast.
                    int up = (int)(speed & 0xFFFFFFFFL);
                    int down = (int)(speed >> 32);
                    if (eventListener != null) {
                        eventListener.onVPNSpeed(down, up);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    public void setEventListener(TalraTecEvent ev) {
        eventListener = ev;
    }

    /**
     * Must precede startVpn and the other commands, since it stores the context they use.
     */
    public void init(Context ctx) {
        if (isInited) {
            return;
        }
        context = ctx;
        isInited = true;

        lock.lock();
        // With a bind already pending or live, init keeps the existing connection and skips
        // registering the receiver.
        if (vpnSvrState != VPNSVR_IDLE) {
            lock.unlock();
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STAT_MSG_ID);
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps the receiver from taking STAT_MSG_ID
        // broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(messageReceiver, intentFilter);
        }
        // No queued action here; if the bind fails, vpnSvrState stays IDLE, so a later startVpn
        // tries binding again.
        doStartVpnService(null);

        lock.unlock();
    }

    public int getVpnState() {
        lock.lock();
        int st = vpnState;
        lock.unlock();
        return st;
    }

    /**
     * Failures while unregistering or unbinding, such as a receiver that init never registered,
     * are logged and skipped so the rest of the teardown still runs.
     */
    public void unInit() {
        if (!isInited) {
            return;
        }

        try {
            context.unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stopped before unbinding so the timer thread stops sending queries over the binding
        // being released.
        stopQueryStatTimer();
        try {
            context.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only vpnSvrState is reset; vpnState, mService and serviceEvent keep their values because
        // unbindService does not call onServiceDisconnected, yet commands still refuse since they
        // check vpnSvrState.
        lock.lock();
        vpnSvrState = VPNSVR_IDLE;
        lock.unlock();

        isInited = false;
        // Lets the next init report onTalraTecInited again.
        firstInit = true;
    }

    public String getRemoteIp() {
        lock.lock();
        String ip = remoteIp;
        lock.unlock();
        return ip;
    }

    /**
     * Starting the service as well as binding keeps it running after unbind until it is stopped;
     * the check skips the start when it is already listed as running.
     */
    private void doStartService(Context ctx) {
        if (isServiceRunning(ctx, TalraTecService.class.getName())) {
            VLog.i("service is running");
            return;
        }

        ctx.startService(new Intent(ctx, TalraTecService.class));
    }

    // Called with lock held; the caller releases it.
    private void doStartVpnService(OnVpnServiceEvent evt) {
        doStartService(context);
        Intent intent = new Intent(context, TalraTecService.class);

        VLog.i("do bind vpnservice");
        // Flag 0 omits BIND_AUTO_CREATE, so the bind does not create the service; the start above
        // brings it up, and onServiceConnected follows once it runs.
        boolean b = context.bindService(intent, mConnection, 0);
        // A failed bind drops evt and leaves vpnSvrState IDLE, which makes startVpn return false.
        if (!b) {
            VLog.e("bind vpnservice err");
            return;
        }
        // State and evt change only after a successful bind; init passes null here, replacing any
        // action queued earlier.
        vpnSvrState = VPNSVR_CONNECT_SERVICE;
        serviceEvent = evt;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VLog.i("vpn service connected");
            mService = new Messenger(service);

            lock.lock();
            // QUERY_STATE makes the reply to the query below take onStat's first-report path.
            vpnSvrState = VPNSVR_QUERY_STATE;
            lock.unlock();

            queryStat();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            VLog.i("vpn service disconnected");

            // Drops any queued startVpn action without telling the listener; the binding itself
            // stays registered, so the system calls onServiceConnected again if the service comes
            // back and the query path restarts.
            lock.lock();
            mService = null;
            vpnState = VPNSTATE_IDLE;
            vpnSvrState = VPNSVR_IDLE;
            serviceEvent = null;
            stopQueryStatTimer();
            lock.unlock();
        }
    };

    /**
     * Runs on the main thread from onServiceConnected and on the timer thread while polling; a
     * null mService or a dead service throws inside the try and is only logged.
     */
    private void queryStat() {
        Message msg = Message.obtain(null, 1, 0, 0);
        try {
            msg.replyTo = mRecevierReplyMsg;
            mService.send(msg);
        } catch (DeadObjectException e) {
            VLog.w(e.toString());
        } catch (Exception e) {
            VLog.w(e.toString());
        }
    }

    /**
     * Called under lock from onStat's first-report path; polling starts one second later and
     * repeats every second until stopQueryStatTimer.
     */
    private void startQueryStatTimer() {
        stopQueryStatTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                queryStat();
            }
        }, 1000, 1000);
    }

    /**
     * Called under lock on disconnect and without it from unInit.
     */
    public void stopQueryStatTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles every state report from replies and broadcasts on the main thread. The first report
     * after connecting stores state and code without raising onTalraTecState, while later reports
     * raise it only when the state changed. Each branch releases the lock before any listener or
     * queued action runs.
     */
    private void onStat(int st, int err_code, String rip) {
        lock.lock();
        int oldstate = vpnState;
        if (oldstate != st) {
            VLog.i("stat:" + st);
        }


        // Updated on every report, even when the state is unchanged.
        remoteIp = rip;
        if (vpnSvrState == VPNSVR_QUERY_STATE) {
            startQueryStatTimer();

            // The queued action is taken and cleared under lock, so it runs once.
            OnVpnServiceEvent evt = serviceEvent;
            serviceEvent = null;
            vpnSvrState = VPNSVR_SERVICE_WORKING;
            vpnState = st;
            code = err_code;
            lock.unlock();

            VLog.d("can start vpn");
            if (evt != null)
                evt.onVpnServiceStarted();


            // If no listener is set at the first report, firstInit stays true, but later reports
            // skip this branch, so onTalraTecInited only comes after a reconnect passes through
            // QUERY_STATE again.
            if (eventListener != null && firstInit) {
                firstInit = false;
                eventListener.onTalraTecInited(st);
            }
        } else {
            vpnState = st;
            lock.unlock();

            // Example: with vpnState 2, a report of 2 raises nothing and a report of 0 raises
            // onTalraTecState(0, code).
            if (eventListener != null && oldstate != st) {
                eventListener.onTalraTecState(st, err_code);
            }
        }
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra gives -1 and the broadcast is ignored; a missing code arrives
            // as -1.
            int st = intent.getIntExtra("state", -1);
            if (st<0)
                return;
            int code = intent.getIntExtra("code", -1);
            String rip = intent.getStringExtra("remote_ip");
            onStat(st, code, rip);
        }
    };

    /**
     * Copies s into a shared-memory region and returns a duplicated descriptor to it, or null if
     * any step throws. Null or empty s is written as a single "\n", so the region always has at
     * least one byte. The descriptor is fetched by reflection on the declared getFileDescriptor
     * method.
     */
    private ParcelFileDescriptor stringToMemfile(String name, String s) {
        MemoryFile memory = null;
        try {
            byte[] buf = null;
            if (s == null || s.length() == 0) {
                buf =  "\n".getBytes();
            } else {
                // getBytes uses the platform default charset.
                buf =  s.getBytes();
            }

            memory = new MemoryFile(name, buf.length);
            memory.writeBytes(buf, 0, 0, buf.length);

            Method method = memory.getClass().getDeclaredMethod(
                    "getFileDescriptor");
            FileDescriptor fd = (FileDescriptor) method
                    .invoke(memory);

            // The duplicate stays valid after the finally block closes the MemoryFile, keeping the
            // region alive for the receiving side.
            return ParcelFileDescriptor.dup(fd);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (memory != null) {
                memory.close();
            }
        }
        return null;
    }

    /**
     * Sends what 6 with "sec" only while the binding works; unlike the other commands it sends
     * while holding the lock, and the finally releases it on every return.
     */
    public boolean setAutoStopDelay(int sec) {
        lock.lock();
        try {
            if (vpnSvrState != VPNSVR_SERVICE_WORKING) {
                VLog.e("bad state:"+vpnSvrState);
                return false;
            }

            Message msg = Message.obtain(null, 6, 0, 0);
            Bundle config = new Bundle();

            config.putInt("sec", sec);
            VLog.i("setAutoStopDelay:"+sec);

            msg.setData(config);
            mService.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Returns true when the start was sent or queued. IDLE binds with the request as the queued
     * action, CONNECT_SERVICE and QUERY_STATE replace the queued action, and SERVICE_WORKING sends
     * at once.
     */
    public boolean startVpn(VpnClientConfig vpnConfig) {
        lock.lock();
        try {
            if (vpnSvrState == VPNSVR_IDLE) {
                doStartVpnService(new OnVpnServiceEvent() {
                    @Override
                    public void onVpnServiceStarted() {
                        VLog.i("do start vpn");
                        doStartVpn(vpnConfig);
                    }
                });
                // True only if the bind succeeded and moved the state on; a failed bind returns
                // false.
                boolean queued = vpnSvrState == VPNSVR_CONNECT_SERVICE;
                lock.unlock();
                return queued;
            } else if (vpnSvrState == VPNSVR_CONNECT_SERVICE
                || vpnSvrState == VPNSVR_QUERY_STATE) {
                // Replaces any earlier queued request, so of several calls before the first report
                // only the last config is sent.
                serviceEvent = new OnVpnServiceEvent() {
                    @Override
                    public void onVpnServiceStarted() {
                        VLog.i("do start vpn1");
                        doStartVpn(vpnConfig);
                    }
                };
                lock.unlock();
                return true;
            } else if (vpnSvrState == VPNSVR_SERVICE_WORKING) {
                // Released before sending so the message goes out without holding the lock.
                lock.unlock();
                VLog.i("direct start vpn");
                return doStartVpn(vpnConfig);
            }
        } catch (Exception e) {
            lock.unlock();
            return false;
        }

        // Reached only for a vpnSvrState value outside the four handled.
        lock.unlock();
        return false;
    }

    /**
     * Fills null cdnRouter and logPath in vpnConfig with "". The bundle keys must match what the
     * service reads: forceSkipIps travels as "forceIpRange" and forceSkipDomains as "forceDomain".
     * A descriptor that fails is left out. A dead service returns false; its disconnect then resets
     * state.
     */
    private boolean doStartVpn(VpnClientConfig vpnConfig) {
        VLog.i("do start vpn: " + vpnConfig.ssServer);
        // what 2 carries the start config; replyTo lets the service answer through the same reply
        // handler as state queries.
        Message msg = Message.obtain(null, 2, 0, 0);
        Bundle config = new Bundle();

        config.putString("ssServer", vpnConfig.ssServer);
        if (vpnConfig.cdnRouter == null)
            vpnConfig.cdnRouter = "";
        config.putString("cdnRouter", vpnConfig.cdnRouter);

        config.putString("appName", vpnConfig.appName);
        config.putString("uid", vpnConfig.uid);
        config.putString("token", vpnConfig.token);
        config.putString("deviceId", vpnConfig.deviceId);
        config.putInt("connectMode", vpnConfig.connectMode);

        if (vpnConfig.logPath == null)
            vpnConfig.logPath = "";
        config.putString("logPath", vpnConfig.logPath);

        ParcelFileDescriptor memf = null;
        // Each list travels as a descriptor to a shared-memory copy; a null list still becomes a
        // one-line region.
        memf = stringToMemfile("skipIps", vpnConfig.skipIps);
        if (memf != null) {
            config.putParcelable("skipIps", memf);
        }

        memf = stringToMemfile("skipDomains", vpnConfig.skipDomains);
        if (memf != null) {
            config.putParcelable("skipDomains", memf);
        }

        memf = stringToMemfile("forceSkipIps", vpnConfig.forceSkipIps);
        if (memf != null) {
            config.putParcelable("forceIpRange", memf);
        }

        memf = stringToMemfile("forceSkipDomains", vpnConfig.forceSkipDomains);
        if (memf != null) {
            config.putParcelable("forceDomain", memf);
        }

        // The app lists are passed as given, so a null list leaves the key with a null value.
        config.putStringArrayList("allowVpnApps", vpnConfig.allowVpnApps);
        config.putStringArrayList("disallowVpnApps", vpnConfig.disallowVpnApps);

        config.putInt("vpnMode", vpnConfig.vpnMode);
        config.putBoolean("enableDebug", vpnConfig.enableDebug);
        config.putBoolean("enableUdp", vpnConfig.enableUdp);

        msg.setData(config);

        try {
            msg.replyTo = mRecevierReplyMsg;
            mService.send(msg);
        } catch (DeadObjectException e) {
            VLog.w(e.toString());
            return false;
        } catch (Exception e) {
            VLog.w(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Checks the state under lock but sends outside it; if the service disconnects between the
     * two, mService is null and the exception in the send yields false.
     */
    public boolean changeVpnMode(int mode) {
        VLog.i("vpn change mode:" + String.valueOf(mode));
        lock.lock();
        if (vpnSvrState != VPNSVR_SERVICE_WORKING) {
            VLog.w("vpn service not working");
            lock.unlock();
            return false;
        }
        lock.unlock();

        // what 4 with "vpnMode"; no replyTo is set on this message.
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle config = new Bundle();

        config.putInt("vpnMode", mode);

        msg.setData(config);
        try {
            mService.send(msg);
        } catch (DeadObjectException e) {
            VLog.w(e.toString());
            return false;
        } catch (Exception e) {
            VLog.w(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Same pattern as changeVpnMode, sending what 7 with "connectMode".
     */
    public boolean changeConnectMode(int mode) {
        VLog.i("vpn change connect mode:" + String.valueOf(mode));
        lock.lock();
        if (vpnSvrState != VPNSVR_SERVICE_WORKING) {
            VLog.w("vpn service not working");
            lock.unlock();
            return false;
        }
        lock.unlock();

        Message msg = Message.obtain(null, 7, 0, 0);
        Bundle config = new Bundle();

        config.putInt("connectMode", mode);

        msg.setData(config);
        try {
            mService.send(msg);
        } catch (DeadObjectException e) {
            VLog.w(e.toString());
            return false;
        } catch (Exception e) {
            VLog.w(e.toString());
            return false;
        }
        return true;
    }


    /**
     * Sends what 3 without data; outside SERVICE_WORKING it does nothing, and send errors are only
     * logged, so callers learn the outcome from later state reports.
     */
    public void stopVpn() {
        VLog.i("stop vpn");

        lock.lock();
        if (vpnSvrState != VPNSVR_SERVICE_WORKING) {
            VLog.i("vpn is not working");
            lock.unlock();
            return;
        }
        lock.unlock();

        Message msg = Message.obtain(null, 3, 0, 0);
        try {
            mService.send(msg);
        } catch (Exception e) {
            VLog.w(e.toString());
        }
    }

    /**
     * One-shot action stored in serviceEvent and run by onStat after the first state report.
     */
    private interface OnVpnServiceEvent {
        void onVpnServiceStarted();
    }

    /**
     * Guarded by lock; set by doStartVpnService or startVpn and cleared by onStat or disconnect.
     */
    private OnVpnServiceEvent serviceEvent = null;

    /**
     * Compares class names of the running services the system reports, scanning at most 300
     * entries; from API 26 the system reports only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(300);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0;i< serviceList.size(); ++i) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
