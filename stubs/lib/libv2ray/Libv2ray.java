/*
 * Stand-in for the libv2ray (Xray core) gomobile entry class; the real library is not served by
 * any registry here. See CoreController.java for what the stand-in core does.
 */
package libv2ray;

public abstract class Libv2ray {
    static volatile String envPath;

    /** Records the directory the core reads its assets from. */
    public static void initCoreEnv(String envPath, String key) {
        Libv2ray.envPath = envPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
