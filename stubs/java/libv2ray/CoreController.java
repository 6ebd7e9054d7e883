// Stand-in for the V2Ray core (libv2ray), not a proxy: startLoop checks that the config is JSON
// with outbounds, reports start-up through the handler and counts as running until stopLoop.
package libv2ray;

import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean getIsRunning() {
        return running;
    }

    public void startLoop(String config) throws Exception {
        JSONObject json = new JSONObject(config);
        handler.startup();
        running = true;
        handler.onEmitStatus(0, "started with " + json.getJSONArray("outbounds").length() + " outbound(s)");
    }

    public void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        handler.shutdown();
    }
}
