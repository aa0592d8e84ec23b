/*
 * Static helpers that send a message to the native logger, with one method each for debug, info,
 * warn and error levels.
 */
package app.garrevex.sdk;

public class VLog {
    public static void d(String msg) { BiuBiuJni.getInstance().vlog(BiuBiuJni.DEBUG, msg); }
    public static void i(String msg) { BiuBiuJni.getInstance().vlog(BiuBiuJni.INFO, msg); }
    public static void w(String msg) { BiuBiuJni.getInstance().vlog(BiuBiuJni.WARN, msg); }
    public static void e(String msg) { BiuBiuJni.getInstance().vlog(BiuBiuJni.ERROR, msg); }
}
