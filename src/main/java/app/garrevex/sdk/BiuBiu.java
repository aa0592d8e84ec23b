/*
 * Client side of a VPN service that runs as a separate Android service, talked to through a
 * Messenger. init starts and binds BiuBiuService, and registers a broadcast receiver for status
 * pushes. Once bound, it sends a state query. The first status answer moves the client to the
 * working state, starts a one-second polling timer, and runs any VPN start or auto-stop request
 * that was queued while binding. startVpn, changeVpnMode, changeConnectMode and stopVpn then send
 * commands as Messenger messages. Both replies and broadcasts funnel into onStat, which updates
 * the state under a shared lock and notifies the BiuBiuEvent listener.
 */
package app.garrevex.sdk;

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
 * The ReentrantLock field guards the binding state, the VPN state, remoteIp and the pending
 * serviceEvent. These are touched from the main thread, through the reply handler and the
 * broadcast receiver, and from API callers.
 */
public class BiuBiu {
    private static final String TAG = "biubiu";

    /**
     * VPN states as reported by the service in the "state" value; onStat stores them as received
     * without checking the range.
     */
    public static final int VPNSTATE_IDLE = 0;
    public static final int VPNSTATE_CONNECTING = 1;
    public static final int VPNSTATE_CONNECTED = 2;
    public static final int VPNSTATE_ERROR = 3;
    public static final int VPNSTATE_STARTING = 4;
    public static final int VPNSTATE_STOPPING = 5;

    /**
     * Binding lifecycle, moving forward only: IDLE, then CONNECT_SERVICE once bindService
     * succeeds, then QUERY_STATE in onServiceConnected, then SERVICE_WORKING after the first
     * status reaches onStat. A disconnect or unInit returns it to IDLE.
     */
    public static final int VPNSVR_IDLE = 0;
    public static final int VPNSVR_CONNECT_SERVICE = 1; //connecting to service
    public static final int VPNSVR_QUERY_STATE = 2; //querying vpn state
    public static final int VPNSVR_SERVICE_WORKING = 7;

    /**
     * Values meant for the vpnMode bundle entry sent by doStartVpn and changeVpnMode.
     */
    public static final int VPNMODE_DISABLE = 0;
    public static final int VPNMODE_PAC = 1;
    public static final int VPNMODE_ALL = 2;

    public static final int VPNCLI_ERR_INIT = 1000;
    public static final int VPNCLI_ERR_CNT_ROUTE = 1001;
    public static final int VPNCLI_ERR_USER_AUTH = 500;
    public static final int VPNCLI_ERR_USER_STATUS = 501;
    public static final int VPNCLI_ERR_MAX_DEVICE = 502;
    public static final int VPNCLI_ERR_CNT_SERVER = 503;

    // service event type
    private static final int MSG_TYPE_QUERY_STATE = 1;
    /**
     * Message.what codes sent to the service; MSG_TYPE_QUERY_STATE is also the only reply code
     * ReceiverReplyMsgHandler acts on.
     */
    private static final int MSG_TYPE_VPN_START = 2;
    private static final int MSG_TYPE_VPN_STOP = 3;
    private static final int MSG_TYPE_VPN_CHGMODE = 4;
    private static final int MSG_TYPE_VPN_AUTO_STOP = 6;
    private static final int MSG_TYPE_VPN_CHGCONN = 7;

    /**
     * Broadcast action registered in init; its intents carry the same state extras as query
     * replies.
     */
    public static final String STAT_MSG_ID = "biubiu_stat_msg";

    private int vpnState = VPNSTATE_IDLE;
    private int code = 0;
    private String param = "";
    private String sessionId = "";

    /**
     * Written only while holding the lock; most commands are refused unless this equals
     * VPNSVR_SERVICE_WORKING.
     */
    private int vpnSvrState = VPNSVR_IDLE;

    private Context context = null;
    private Messenger mService = null;
    private boolean isInited = false;
    /**
     * Lets onBiuBiuInited fire once per init; unInit sets it back to true.
     */
    private boolean firstInit = true;
    private String remoteIp = "";

    /**
     * An auto-stop request made before the service is working is kept here and sent by onStat on
     * the switch to SERVICE_WORKING. Sending or stopVpn clears it.
     */
    private boolean needSetAutoStop = false;
    private int autoStopSec = 0;
    private ReentrantLock lock = new ReentrantLock();
    private Timer timer = null;

    /**
     * Reply target attached to outgoing messages; its handler runs on the main looper, so the
     * service's replies are handled on the main thread.
     */
    private Messenger mRecevierReplyMsg = new Messenger(new ReceiverReplyMsgHandler(Looper.getMainLooper()));

    private BiuBiuEvent eventListener = null;

    public interface BiuBiuEvent {
        void onBiuBiuInited(String session_id, int state);

        void onBiuBiuState(int state, int code, String session_id, String reason);

        void onVPNSpeed(int down, int up, boolean active);
    }

    private interface OnVpnServiceEvent {
        void onVpnServiceStarted();
    }

    public void setEventListener(BiuBiuEvent event) {
        eventListener = event;
    }

    /**
     * Only the first call after construction or unInit has any effect. isInited is set before the
     * lock is taken, so a call that finds vpnSvrState not IDLE still counts as initialised.
     */
    public void init(Context context) {
        if (isInited) return;

        this.context = context;
        isInited = true;

        this.lock.lock();
        if (this.vpnSvrState != VPNSVR_IDLE) {
            this.lock.unlock();
            return;
        }
        // connect state broadcast
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STAT_MSG_ID);
        // From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts
        // from this app reach it; older releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(messageReceiver, intentFilter);
        }

        // Passes no event, so binding only leads to a state query and then onBiuBiuInited; no VPN
        // start is queued.
        doStartVpnService(null);
        this.lock.unlock();

    }

    public int getVpnState() {
        int ret = BiuBiu.VPNSTATE_IDLE;
        this.lock.lock();
        ret = this.vpnState;
        this.lock.unlock();
        return ret;
    }

    /**
     * Teardown is done in this order: the receiver, then the polling timer, then the binding.
     * Failures from unregistering or unbinding, such as a receiver or binding that does not exist,
     * are only printed so that the state still resets.
     */
    public void unInit() {
        if (!isInited) return;
        try {
            context.unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopQueryStatTimer();
        try {
            context.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.lock.lock();
        this.vpnSvrState = VPNSVR_IDLE;
        this.lock.unlock();
        isInited = false;
        // Resetting firstInit makes the next init report onBiuBiuInited again.
        firstInit = true;
    }


    public String getRemoteIp() {
        String ret = "";
        this.lock.lock();
        ret = remoteIp;
        this.lock.unlock();
        return ret;
    }

    /**
     * Uses startService before binding so the service lives on its own and is not tied only to
     * this binding.
     */
    private void doStartService(Context context) {
        if (isServiceRunning(context, BiuBiuService.class.getName())) {
            VLog.i("service is running");

        } else {
            context.startService(new Intent(context, BiuBiuService.class));
        }
    }

    /**
     * The one pending action to run when the service first reports its state; startVpn sets or
     * replaces it, and onStat or a disconnect clears it.
     */
    private OnVpnServiceEvent serviceEvent = null;

    /**
     * Called with the lock held by both init and startVpn. vpnSvrState moves to CONNECT_SERVICE
     * only when bindService returns true; otherwise it stays IDLE and the event is dropped.
     */
    private void doStartVpnService(OnVpnServiceEvent event) {
        doStartService(this.context);

        Intent intent = new Intent(this.context, BiuBiuService.class);
        VLog.i("do bind vpnservice");
        // Flag 0 means no BIND_AUTO_CREATE, so the bind relies on doStartService having started
        // the service just before.
        boolean result = this.context.bindService(intent, mConnection, 0);
        if (!result) {
            VLog.e("bind vpnservice err");
        } else {
            this.vpnSvrState = VPNSVR_CONNECT_SERVICE;
            this.serviceEvent = event;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {


        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service through a Messenger.

            VLog.i("vpn service connected");
            mService = new Messenger(service);

            lock.lock();
            vpnSvrState = VPNSVR_QUERY_STATE;
            lock.unlock();

            // The reply to this query reaches onStat while vpnSvrState is QUERY_STATE, which
            // completes the startup sequence.
            queryStat();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            VLog.i("vpn service disconnected");
            // Clearing everything back to IDLE makes the next startVpn rebind through
            // doStartVpnService instead of sending to a dead Messenger.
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
     * Broadcast path for status pushes; an intent without a non-negative "state" extra is ignored.
     * A missing "code" becomes -1.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", -1);
            if (state < 0) return;
            int code = intent.getIntExtra("code", -1);
            String reason = intent.getStringExtra("param");
            String remoteIp = intent.getStringExtra("remote_ip");
            String session_id = intent.getStringExtra("session_id");
            onStat(state, code, session_id, reason, remoteIp);
        }
    };

    /**
     * Asks the service for its current status with replies directed to mRecevierReplyMsg. Send
     * failures, including a dead service, are only logged. It is called both from
     * onServiceConnected and from the timer thread.
     */
    private void queryStat() {
        Message msg = Message.obtain(null, MSG_TYPE_QUERY_STATE, 0, 0);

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
     * Replaces any previous timer and polls the state once per second, starting after one second.
     * Each reply also delivers the speed sample read in handleMessage.
     */
    private void startQueryStatTimer() {
        stopQueryStatTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                queryStat();
            }
        }, 1000, 1000);
    }

    public void stopQueryStatTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shared sink for broadcasts and query replies. remoteIp is always overwritten, even with
     * null.
     */
    private void onStat(int state, int code, String session_id, String reason, String remoteIp) {
        lock.lock();
        int oldState = vpnState;
        if (oldState != state) VLog.i("stat:" + state);
        this.remoteIp = remoteIp;
        // The first status after binding finishes startup: it starts polling, takes the pending
        // event, marks the service working and keeps code, param and session id.
        if (this.vpnSvrState == VPNSVR_QUERY_STATE) {
            startQueryStatTimer();
            OnVpnServiceEvent event = this.serviceEvent;
            serviceEvent = null;
            vpnSvrState = VPNSVR_SERVICE_WORKING;
            vpnState = state;
            this.code = code;
            param = reason;
            sessionId = session_id;

            if (needSetAutoStop) {
                sendAutoStopCmd();
            }

            // The lock is released before the pending event and the listener run. The event calls
            // doStartVpn, and a listener may call back into this class.
            lock.unlock();
            VLog.d("can start vpn");
            if (event != null) event.onVpnServiceStarted();
            // onBiuBiuInited is sent once per init, carrying the state seen at that moment, for
            // example VPNSTATE_IDLE when no tunnel is up yet.
            if (eventListener != null && firstInit) {
                firstInit = false;
                eventListener.onBiuBiuInited(session_id, state);
            }
        } else {
            // Once working, the listener hears only real changes, because polling repeats the same
            // state every second. For example, polls reporting 2, 2, 0 produce one
            // onBiuBiuState(0, ...) call.
            vpnState = state;
            lock.unlock();
            if (eventListener != null && oldState != state) {
                eventListener.onBiuBiuState(state, code, session_id, reason);
            }
        }
    }

    // 定义接收服务端返回信息的类
    private class ReceiverReplyMsgHandler extends Handler {
        public ReceiverReplyMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each query reply is turned into a status update through onStat and a speed sample
            // passed to onVPNSpeed.
            if (msg.what == MSG_TYPE_QUERY_STATE) {
                int state = msg.getData().getInt("state");
                int code = msg.getData().getInt("code");
                String reason = msg.getData().getString("param");
                String session_id = msg.getData().getString("session_id");
                String remoteIp = msg.getData().getString("remote_ip");
                onStat(state, code, session_id, reason, remoteIp);

                long speed = msg.getData().getLong("speed");
                // The low 32 bits of speed are the download figure. The high 32 bits hold the
                // upload figure shifted left by one, with bit 0 as the active flag. For example,
                // speed = (5L << 32) | 1000 gives down 1000, a raw up value of 5 (binary 101),
                // active true, and up 5 >> 1 = 2.
                int down = (int) speed & 0xFFFFFFFF;
                int up = (int) (speed >> 32);
                boolean active = false;
                if ((up & 0x1) > 0) active = true;
                up = up >> 1;
                if (eventListener != null) {
                    eventListener.onVPNSpeed(down, up, active);
                }
            }

        }
    }

    /**
     * Copies a text list into an anonymous shared-memory file and returns a duplicated descriptor
     * for it, so the list travels as a file descriptor instead of inline bundle data. It returns
     * null on any failure, and doStartVpn then leaves that key out of the bundle.
     */
    private ParcelFileDescriptor stringToMemfile(String name, String list) {
        MemoryFile file = null;
        try {
            // A null or empty list becomes a single newline, so the memory file is never created
            // with length zero.
            if (list == null || list.length() == 0) list = "\n";
            byte[] bytes = list.getBytes();
            file = new MemoryFile(name, bytes.length);
            file.writeBytes(bytes, 0, 0, bytes.length);
            // getFileDescriptor is reached by reflection. ParcelFileDescriptor.dup creates a new
            // descriptor for the same memory, which stays valid after the MemoryFile is closed in
            // the finally block.
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            return ParcelFileDescriptor.dup((FileDescriptor) method.invoke(file));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (file != null) file.close();
        }
        return null;
    }

    /**
     * Always records the request first. If the service is not working yet, it returns true without
     * sending, and onStat sends the request once startup completes. Otherwise it sends at once
     * while holding the lock.
     */
    public boolean setAutoStopDelay(int seconds) {
        boolean ret = false;
        lock.lock();
        try {
            needSetAutoStop = true;
            autoStopSec = seconds;
            if (this.vpnSvrState != VPNSVR_SERVICE_WORKING) {
                VLog.e("bad state:" + vpnSvrState);
                return true;
            }
            sendAutoStopCmd();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return ret;

    }

    /**
     * Sends the stored delay in seconds under "sec" without a reply target. The pending flag and
     * the delay are cleared whether the send works or not, so a failed request is not retried.
     */
    public void sendAutoStopCmd() {
        try {
            Message msg = Message.obtain(null, MSG_TYPE_VPN_AUTO_STOP, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("sec", autoStopSec);
            VLog.i("setAutoStopDelay:" + autoStopSec);
            msg.setData(bundle);
            mService.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            needSetAutoStop = false;
            autoStopSec = 0;
        }
    }

    /**
     * Behaviour depends on the binding stage. When IDLE, it starts binding with a start action
     * queued. While connecting or querying, it replaces the queued action. When working, it sends
     * the start command at once. Only the working case returns doStartVpn's result. Clearing
     * remoteIp first hides the address of any previous session.
     */
    public boolean startVpn(VpnClientConfig config) {
        boolean ret = false;
        this.lock.lock();
        try {
            remoteIp = "";
            if (this.vpnSvrState == VPNSVR_IDLE) {
                doStartVpnService(new OnVpnServiceEvent() {
                    @Override
                    public void onVpnServiceStarted() {
                        VLog.i("do start vpn");
                        doStartVpn(config);
                    }
                });

                // true only if bindService succeeded; the actual start happens later from onStat.
                ret = this.vpnSvrState == VPNSVR_CONNECT_SERVICE;

            } else if (this.vpnSvrState == VPNSVR_CONNECT_SERVICE || this.vpnSvrState == VPNSVR_QUERY_STATE) {
                // A later call overrides an earlier queued start, so only the most recent config
                // is sent once the service reports in.
                this.serviceEvent = new OnVpnServiceEvent() {
                    @Override
                    public void onVpnServiceStarted() {
                        VLog.i("do start vpn1");
                        doStartVpn(config);
                    }
                };
                ret = true;
            } else if (this.vpnSvrState == VPNSVR_SERVICE_WORKING) {
                // The lock is released first and doStartVpn runs outside it.
                this.lock.unlock();
                VLog.i("direct start vpn");
                return doStartVpn(config);

            }
        } catch (Exception e) {
            // The lock is released here because the normal unlock at the end is skipped by this
            // return.
            this.lock.unlock();
            return false;
        }


        this.lock.unlock();
        return ret;
    }

    /**
     * Builds the start command bundle from config and sends it with replies directed to
     * mRecevierReplyMsg. It returns false only when the send throws.
     */
    private boolean doStartVpn(VpnClientConfig config) {
        VLog.i("do start vpn: " + config.ssServer);
        Message msg = Message.obtain(null, MSG_TYPE_VPN_START, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ssServer", config.ssServer);
        // null cdnRouter and logPath are replaced by "" on the caller's config object itself, not
        // only in the bundle.
        config.cdnRouter = config.cdnRouter == null ? "" : config.cdnRouter;
        bundle.putString("cdnRouter", config.cdnRouter);
        bundle.putString("appName", config.appName);
        bundle.putString("uid", config.uid);
        bundle.putString("token", config.token);
        bundle.putString("deviceId", config.deviceId);
        bundle.putInt("connectMode", config.connectMode);
        bundle.putString("sessionId", config.sessionId);
        config.logPath = config.logPath == null ? "" : config.logPath;
        bundle.putString("logPath", config.logPath);
        // The four skip lists go as memory-file descriptors, each omitted if stringToMemfile
        // returns null.
        ParcelFileDescriptor fd = stringToMemfile("skipIps", config.skipIps);
        if (fd != null)
            bundle.putParcelable("skipIps", fd);

        fd = stringToMemfile("skipDomains", config.skipDomains);
        if (fd != null)
            bundle.putParcelable("skipDomains", fd);

        fd = stringToMemfile("forceSkipIps", config.forceSkipIps);
        if (fd != null)
            bundle.putParcelable("forceSkipIps", fd);


        fd = stringToMemfile("forceSkipDomains", config.forceSkipDomains);
        if (fd != null)
            bundle.putParcelable("forceSkipDomains", fd);

        bundle.putStringArrayList("allowVpnApps", config.allowVpnApps);
        bundle.putStringArrayList("disallowVpnApps", config.disallowVpnApps);

        bundle.putInt("vpnMode", config.vpnMode);
        bundle.putBoolean("enableDebug", config.enableDebug);
        bundle.putBoolean("enableUdp", config.enableUdp);
        msg.setData(bundle);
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
     * Refused, returning false, unless the service has reached SERVICE_WORKING. It sends the mode
     * without a reply target, so the result of the change arrives only through later status
     * updates.
     */
    public boolean changeVpnMode(int opt) {

        VLog.i("vpn change mode:" + String.valueOf(opt));
        this.lock.lock();
        if (this.vpnSvrState != VPNSVR_SERVICE_WORKING) {
            VLog.w("vpn service not working");
            this.lock.unlock();
            return false;
        }
        this.lock.unlock();
        Message msg = Message.obtain(null, MSG_TYPE_VPN_CHGMODE, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("vpnMode", opt);
        msg.setData(bundle);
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
     * Same gate and delivery as changeVpnMode, carrying "connectMode" with MSG_TYPE_VPN_CHGCONN.
     */
    public boolean changeConnectMode(int connectMode) {
        VLog.i("vpn change connect mode:" + String.valueOf(connectMode));
        this.lock.lock();
        if (this.vpnSvrState != VPNSVR_SERVICE_WORKING) {
            VLog.w("vpn service not working");
            this.lock.unlock();
            return false;
        }
        this.lock.unlock();
        Message msg = Message.obtain(null, MSG_TYPE_VPN_CHGCONN, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("connectMode", connectMode);
        msg.setData(bundle);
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
     * A no-op unless the service is working. Send errors are only logged.
     */
    public void stopVpn() {
        VLog.i("stop vpn");
        this.lock.lock();
        if (this.vpnSvrState != VPNSVR_SERVICE_WORKING) {
            VLog.i("vpn is not working");
            this.lock.unlock();
            return;
        }
        // Drops any auto-stop request still pending, so it is not sent after this stop.
        needSetAutoStop = false;
        autoStopSec = 0;
        this.lock.unlock();
        Message msg = Message.obtain(null, MSG_TYPE_VPN_STOP, 0, 0);
        try {
            mService.send(msg);
        } catch (Exception e) {
            VLog.w(e.toString());
        }

    }

    /**
     * Scans at most 300 running services reported by ActivityManager and compares each component's
     * full class name with serviceName.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {

        boolean isWork = false;

        ActivityManager myAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(300);

        if (myList.size() <= 0) {

            return false;

        }

        for (int i = 0; i < myList.size(); i++) {

            String mName = myList.get(i).service.getClassName();

            if (mName.equals(serviceName)) {

                isWork = true;

                break;

            }

        }

        return isWork;

    }
}
