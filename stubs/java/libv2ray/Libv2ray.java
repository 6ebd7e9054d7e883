// Stand-in for the V2Ray core's Go binding (libv2ray): hands out a CoreController.
package libv2ray;

public class Libv2ray {
    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
