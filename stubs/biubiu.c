/*
 * Stand-in for the native VPN engine libbiubiu, which is not to be had. It is not the engine: it
 * carries no VPN protocol. It exports exactly the native methods of app.garrevex.sdk.BiuBiuJni and
 * works from its input: start() opens a TCP connection to ssServer and moves bytes both ways between
 * it and the tun descriptor, counting them; the ping calls time a TCP connect to each host; vlog()
 * writes to the file that newLogFile() opened and to stderr. It calls back only through
 * BiuBiuJni.onBiuBiuStatus and BiuBiuJni.onPingStatus. Built by the Maven build with gcc.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define VPNCLI_ERR_CNT_SERVER 503
#define CONNECT_TIMEOUT_MS 5000
#define PING_TIMEOUT_MS 2000

static JavaVM *jvm;
static jclass jniClass;
static jmethodID onStatusId, onPingId;

/* ---- logging ---- */
static pthread_mutex_t logLock = PTHREAD_MUTEX_INITIALIZER;
static FILE *logFile;
static int logConsole;

static void vlogf(int level, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

static void vlogf(int level, const char *fmt, ...) {
    static const char *names[] = {"D", "I", "W", "E"};
    char line[4096], stamp[32];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    time_t now = time(NULL);
    struct tm tm;
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime_r(&now, &tm));
    const char *name = level >= 0 && level <= 3 ? names[level] : "?";
    pthread_mutex_lock(&logLock);
    if (logFile) {
        fprintf(logFile, "%s %s %s\n", stamp, name, line);
        fflush(logFile);
    }
    if (logConsole || !logFile) fprintf(stderr, "%s %s biubiu: %s\n", stamp, name, line);
    pthread_mutex_unlock(&logLock);
}

/* ---- helpers ---- */
static char *getStringField(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    jstring s = (jstring) (*env)->GetObjectField(env, obj, id);
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *ret = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return ret;
}

static int getIntField(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *ret = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return ret;
}

static long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Splits "host:port" (the host may be in brackets); returns 0 on success. */
static int splitHostPort(const char *spec, char *host, size_t hostLen, int *port) {
    const char *colon = strrchr(spec, ':');
    if (!colon || colon == spec || !colon[1]) return -1;
    size_t len = (size_t) (colon - spec);
    if (spec[0] == '[' && len >= 2 && spec[len - 1] == ']') {
        spec++;
        len -= 2;
    }
    if (len >= hostLen) return -1;
    memcpy(host, spec, len);
    host[len] = 0;
    char *end;
    long p = strtol(colon + 1, &end, 10);
    if (*end || p <= 0 || p > 65535) return -1;
    *port = (int) p;
    return 0;
}

/*
 * Connects over TCP to host:port within timeoutMs, giving up early when wakeFd becomes readable.
 * Returns the socket or -1 with err set; ip gets the numeric address tried.
 */
static int tcpConnect(const char *host, int port, int timeoutMs, int wakeFd, char *ip, size_t ipLen,
                      char *err, size_t errLen) {
    struct addrinfo hints = {0}, *res = NULL;
    char portStr[16];
    hints.ai_socktype = SOCK_STREAM;
    snprintf(portStr, sizeof portStr, "%d", port);
    ip[0] = 0;
    int rc = getaddrinfo(host, portStr, &hints, &res);
    if (rc != 0) {
        snprintf(err, errLen, "resolve %s: %s", host, gai_strerror(rc));
        return -1;
    }
    void *addr = res->ai_family == AF_INET6 ? (void *) &((struct sockaddr_in6 *) res->ai_addr)->sin6_addr
                                            : (void *) &((struct sockaddr_in *) res->ai_addr)->sin_addr;
    inet_ntop(res->ai_family, addr, ip, (socklen_t) ipLen);
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd < 0) {
        snprintf(err, errLen, "socket: %s", strerror(errno));
        freeaddrinfo(res);
        return -1;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    rc = connect(fd, res->ai_addr, res->ai_addrlen);
    freeaddrinfo(res);
    if (rc < 0 && errno == EINPROGRESS) {
        struct pollfd p[2] = {{fd, POLLOUT, 0}, {wakeFd, POLLIN, 0}};
        rc = poll(p, 2, timeoutMs);
        if (rc == 0) {
            errno = ETIMEDOUT;
            rc = -1;
        } else if (p[1].revents) {
            errno = ECANCELED;
            rc = -1;
        } else {
            int soErr = 0;
            socklen_t l = sizeof soErr;
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &soErr, &l);
            errno = soErr;
            rc = soErr ? -1 : 0;
        }
    }
    if (rc < 0) {
        snprintf(err, errLen, "connect %s:%d: %s", host, port, strerror(errno));
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    return fd;
}

static JNIEnv *attach(void) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    return env;
}

/* ---- the VPN session ---- */
static pthread_mutex_t sessionLock = PTHREAD_MUTEX_INITIALIZER; /* start / stop */
static pthread_mutex_t stateLock = PTHREAD_MUTEX_INITIALIZER;   /* the fields below */
static pthread_t sessionThread;
static int sessionRunning;
static int sessionWake[2] = {-1, -1};
static int tunFd = -1;
static char serverHost[256], sessionId[256], remoteIp[64];
static int serverPort, stopping;
static uint64_t bytesUp, bytesDown;

static void report(JNIEnv *env, int state, int code, const char *reason) {
    pthread_mutex_lock(&stateLock);
    int quiet = stopping;
    pthread_mutex_unlock(&stateLock);
    if (quiet) return;
    vlogf(1, "state %d code %d %s", state, code, reason);
    jstring sid = (*env)->NewStringUTF(env, sessionId);
    jstring why = (*env)->NewStringUTF(env, reason);
    (*env)->CallStaticVoidMethod(env, jniClass, onStatusId, state, code, sid, why);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, sid);
    (*env)->DeleteLocalRef(env, why);
}

static int writeAll(int fd, const char *buf, ssize_t n) {
    while (n > 0) {
        ssize_t w = send(fd, buf, (size_t) n, MSG_NOSIGNAL);
        if (w < 0 && errno == ENOTSOCK) w = write(fd, buf, (size_t) n);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        buf += w;
        n -= w;
    }
    return 0;
}

static void *sessionMain(void *arg) {
    (void) arg;
    JNIEnv *env = attach();
    char ip[64], err[512], buf[4096];
    int sock = tcpConnect(serverHost, serverPort, CONNECT_TIMEOUT_MS, sessionWake[0], ip, sizeof ip, err, sizeof err);
    if (sock < 0) {
        vlogf(3, "%s", err);
        report(env, 3, VPNCLI_ERR_CNT_SERVER, err);
        (*jvm)->DetachCurrentThread(jvm);
        return NULL;
    }
    pthread_mutex_lock(&stateLock);
    snprintf(remoteIp, sizeof remoteIp, "%s", ip);
    pthread_mutex_unlock(&stateLock);
    vlogf(1, "connected to %s:%d (%s)", serverHost, serverPort, ip);
    report(env, 2, 0, "");

    int tun = tunFd;
    const char *closedWhy = NULL;
    while (!closedWhy) {
        struct pollfd p[3] = {{sessionWake[0], POLLIN, 0}, {sock, POLLIN, 0}, {tun, POLLIN, 0}};
        if (poll(p, 3, -1) < 0) {
            if (errno == EINTR) continue;
            closedWhy = strerror(errno);
            break;
        }
        if (p[0].revents) break; /* stop() */
        if (p[2].revents & POLLIN) {
            ssize_t n = read(tun, buf, sizeof buf);
            if (n > 0 && writeAll(sock, buf, n) == 0) {
                pthread_mutex_lock(&stateLock);
                bytesUp += (uint64_t) n;
                pthread_mutex_unlock(&stateLock);
            } else if (n > 0) {
                closedWhy = "server connection lost";
            }
        } else if (p[2].revents) {
            tun = -1; /* the tun is gone: poll ignores a negative descriptor */
        }
        if (p[1].revents) {
            ssize_t n = recv(sock, buf, sizeof buf, 0);
            if (n <= 0) {
                closedWhy = "server closed the connection";
            } else if (tun >= 0 && writeAll(tun, buf, n) == 0) {
                pthread_mutex_lock(&stateLock);
                bytesDown += (uint64_t) n;
                pthread_mutex_unlock(&stateLock);
            }
        }
    }
    close(sock);
    pthread_mutex_lock(&stateLock);
    remoteIp[0] = 0;
    pthread_mutex_unlock(&stateLock);
    if (closedWhy) {
        vlogf(2, "%s", closedWhy);
        report(env, 3, VPNCLI_ERR_CNT_SERVER, closedWhy);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Ends the session thread; called with sessionLock held. */
static void stopSession(void) {
    if (!sessionRunning) return;
    pthread_mutex_lock(&stateLock);
    stopping = 1;
    pthread_mutex_unlock(&stateLock);
    if (write(sessionWake[1], "x", 1) < 0) vlogf(2, "wake: %s", strerror(errno));
    pthread_join(sessionThread, NULL);
    close(sessionWake[0]);
    close(sessionWake[1]);
    sessionRunning = 0;
}

/* ---- pings ---- */
typedef struct {
    char host[256];
    int port;
} PingHost;

static pthread_mutex_t pingLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t pingThread;
static int pingRunning;
static int pingWake[2] = {-1, -1};
static PingHost *pingHosts;
static int pingCount;

static void *pingMain(void *arg) {
    (void) arg;
    JNIEnv *env = attach();
    for (int i = 0; i < pingCount; i++) {
        char ip[64], err[512];
        long t0 = nowMs();
        int fd = tcpConnect(pingHosts[i].host, pingHosts[i].port, PING_TIMEOUT_MS, pingWake[0], ip, sizeof ip, err, sizeof err);
        int latency = fd >= 0 ? (int) (nowMs() - t0) : -1;
        if (fd >= 0) close(fd);
        else vlogf(0, "ping %s", err);
        struct pollfd p = {pingWake[0], POLLIN, 0};
        if (poll(&p, 1, 0) > 0) break; /* pingStop(): report nothing more */
        jstring h = (*env)->NewStringUTF(env, pingHosts[i].host);
        jstring a = (*env)->NewStringUTF(env, ip);
        (*env)->CallStaticVoidMethod(env, jniClass, onPingId, h, a, latency, fd >= 0 ? 0 : 100);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, h);
        (*env)->DeleteLocalRef(env, a);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Called with pingLock held. */
static void stopPings(void) {
    if (pingRunning) {
        if (write(pingWake[1], "x", 1) < 0) vlogf(2, "wake: %s", strerror(errno));
        pthread_join(pingThread, NULL);
        close(pingWake[0]);
        close(pingWake[1]);
        pingRunning = 0;
    }
    free(pingHosts);
    pingHosts = NULL;
    pingCount = 0;
}

/* Adds each "host:port" of a comma-separated list. */
static void addPingList(const char *list) {
    char *copy = strdup(list), *save = NULL;
    for (char *item = strtok_r(copy, ", ", &save); item; item = strtok_r(NULL, ", ", &save)) {
        PingHost h;
        if (splitHostPort(item, h.host, sizeof h.host, &h.port) != 0) {
            vlogf(2, "ping: bad host %s", item);
            continue;
        }
        pingHosts = realloc(pingHosts, sizeof(PingHost) * (size_t) (pingCount + 1));
        pingHosts[pingCount++] = h;
    }
    free(copy);
}

static void startPings(void) {
    if (pipe(pingWake) == 0 && pthread_create(&pingThread, NULL, pingMain, NULL) == 0) pingRunning = 1;
}

/* ---- JNI ---- */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, "app/garrevex/sdk/BiuBiuJni");
    if (!c) return JNI_ERR;
    jniClass = (*env)->NewGlobalRef(env, c);
    onStatusId = (*env)->GetStaticMethodID(env, c, "onBiuBiuStatus", "(IILjava/lang/String;Ljava/lang/String;)V");
    onPingId = (*env)->GetStaticMethodID(env, c, "onPingStatus", "(Ljava/lang/String;Ljava/lang/String;II)V");
    return JNI_VERSION_1_6;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_app_garrevex_sdk_BiuBiuJni_##name

JNI(void, init)(JNIEnv *env, jobject self, jstring logPath, jstring provider) {
    char *l = jstr(env, logPath), *p = jstr(env, provider);
    vlogf(1, "init %s %s", l, p);
    free(l);
    free(p);
}

JNI(void, uninit)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&sessionLock);
    stopSession();
    pthread_mutex_unlock(&sessionLock);
    pthread_mutex_lock(&pingLock);
    stopPings();
    pthread_mutex_unlock(&pingLock);
    vlogf(1, "uninit");
    pthread_mutex_lock(&logLock);
    if (logFile) fclose(logFile);
    logFile = NULL;
    pthread_mutex_unlock(&logLock);
}

JNI(void, newLogFile)(JNIEnv *env, jobject self, jstring path) {
    char *p = jstr(env, path);
    FILE *f = fopen(p, "a");
    pthread_mutex_lock(&logLock);
    if (logFile) fclose(logFile);
    logFile = f;
    pthread_mutex_unlock(&logLock);
    if (!f) vlogf(2, "log file %s: %s", p, strerror(errno));
    free(p);
}

JNI(void, enableLogConsole)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&logLock);
    logConsole = 1;
    pthread_mutex_unlock(&logLock);
}

JNI(void, vlog)(JNIEnv *env, jobject self, jint level, jstring data) {
    char *d = jstr(env, data);
    vlogf(level, "%s", d);
    free(d);
}

JNI(void, start)(JNIEnv *env, jobject self, jobject context, jobject config) {
    static const char *logged[] = {"dnsServers", "skipIps", "skipDomains", "forceSkipIps", "forceSkipDomains"};
    pthread_mutex_lock(&sessionLock);
    stopSession();
    char *server = getStringField(env, config, "ssServer");
    char *sid = getStringField(env, config, "sessionId");
    char *tun = getStringField(env, config, "tunSpec");
    snprintf(sessionId, sizeof sessionId, "%s", sid);
    int mtu = 0;
    tunFd = -1;
    sscanf(tun, "%d:%d", &tunFd, &mtu);
    vlogf(1, "start session %s server %s tun fd %d mtu %d vpnMode %d connectMode %d", sid, server, tunFd, mtu,
          getIntField(env, config, "vpnMode"), getIntField(env, config, "connectMode"));
    for (size_t i = 0; i < sizeof logged / sizeof logged[0]; i++) {
        char *v = getStringField(env, config, logged[i]);
        vlogf(1, "%s: %s", logged[i], v);
        free(v);
    }
    pthread_mutex_lock(&stateLock);
    stopping = 0;
    bytesUp = bytesDown = 0;
    remoteIp[0] = 0;
    pthread_mutex_unlock(&stateLock);
    report(env, 1, 0, "");
    if (splitHostPort(server, serverHost, sizeof serverHost, &serverPort) != 0) {
        report(env, 3, VPNCLI_ERR_CNT_SERVER, "bad server address");
    } else if (pipe(sessionWake) == 0 && pthread_create(&sessionThread, NULL, sessionMain, NULL) == 0) {
        sessionRunning = 1;
    } else {
        report(env, 3, VPNCLI_ERR_CNT_SERVER, strerror(errno));
    }
    free(server);
    free(sid);
    free(tun);
    pthread_mutex_unlock(&sessionLock);
}

JNI(void, stop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&sessionLock);
    stopSession();
    pthread_mutex_unlock(&sessionLock);
    vlogf(1, "stopped");
}

JNI(jlong, getSpeed)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&stateLock);
    uint64_t down = bytesDown & 0xFFFFFFFFu, up = bytesUp & 0x7FFFFFFFu;
    uint64_t active = (bytesDown | bytesUp) ? 1 : 0;
    bytesUp = bytesDown = 0;
    pthread_mutex_unlock(&stateLock);
    return (jlong) ((((up << 1) | active) << 32) | down);
}

JNI(jstring, getRemoteIp)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&stateLock);
    jstring ret = (*env)->NewStringUTF(env, remoteIp);
    pthread_mutex_unlock(&stateLock);
    return ret;
}

JNI(void, changeVpnMode)(JNIEnv *env, jobject self, jint mode) {
    vlogf(1, "vpnMode %d", mode);
}

JNI(void, changeConnectMode)(JNIEnv *env, jobject self, jint mode) {
    vlogf(1, "connectMode %d", mode);
}

JNI(void, updateDnsServer)(JNIEnv *env, jobject self, jstring servers) {
    char *s = jstr(env, servers);
    vlogf(1, "dnsServers: %s", s);
    free(s);
}

JNI(void, pingInit)(JNIEnv *env, jobject self) {
    vlogf(1, "ping init");
}

JNI(void, pingStart)(JNIEnv *env, jobject self, jobject hosts) {
    pthread_mutex_lock(&pingLock);
    stopPings();
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    int n = hosts ? (*env)->CallIntMethod(env, hosts, size) : 0;
    pingHosts = calloc((size_t) n + 1, sizeof(PingHost));
    for (int i = 0; i < n; i++) {
        jobject h = (*env)->CallObjectMethod(env, hosts, get, i);
        char *name = getStringField(env, h, "host");
        snprintf(pingHosts[i].host, sizeof pingHosts[i].host, "%s", name);
        pingHosts[i].port = getIntField(env, h, "port");
        free(name);
        (*env)->DeleteLocalRef(env, h);
    }
    pingCount = n;
    vlogf(1, "ping start: %d hosts", n);
    startPings();
    pthread_mutex_unlock(&pingLock);
}

JNI(void, pingGroups)(JNIEnv *env, jobject self, jstring servers, jstring cdns, jboolean isBiubiu) {
    char *s = jstr(env, servers), *c = jstr(env, cdns);
    pthread_mutex_lock(&pingLock);
    stopPings();
    addPingList(s);
    addPingList(c);
    vlogf(1, "ping groups: %d hosts, flag %d", pingCount, isBiubiu);
    startPings();
    pthread_mutex_unlock(&pingLock);
    free(s);
    free(c);
}

JNI(void, pingStop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&pingLock);
    stopPings();
    pthread_mutex_unlock(&pingLock);
    vlogf(1, "ping stop");
}

JNI(void, pingUninit)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&pingLock);
    stopPings();
    pthread_mutex_unlock(&pingLock);
    vlogf(1, "ping uninit");
}
