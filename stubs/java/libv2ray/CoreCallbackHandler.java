// Stand-in for the V2Ray core's callback interface (libv2ray).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
