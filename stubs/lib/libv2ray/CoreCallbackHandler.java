/*
 * Stand-in for the libv2ray core's callback interface (see CoreController.java).
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();
    long shutdown();
    long onEmitStatus(long code, String message);
}
