package app.garrevex.sdk;

/**
 * Levels are passed to native code as 0 to 3, in the order d, i, w, e.
 */
public class VLog {
    public static void d(String msg) { BiuBiuJni.getInstance().vlog(0, msg); }
    public static void i(String msg) { BiuBiuJni.getInstance().vlog(1, msg); }
    public static void w(String msg) { BiuBiuJni.getInstance().vlog(2, msg); }
    public static void e(String msg) { BiuBiuJni.getInstance().vlog(3, msg); }
}
