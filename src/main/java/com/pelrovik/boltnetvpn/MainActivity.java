/*
 * Builds the main screen from two JSON lists kept in default shared preferences, one of servers
 * and one of tweaks, each shown in a RecyclerView whose row taps store the chosen item and echo
 * its title in the status line. onCreate binds the OpenVPN helper, registers with both status
 * sources, shows the stored lists, then runs an update check behind a progress dialog and reloads
 * the lists once it reports back. The connect button either starts the selected server by its
 * config "type" or stops whatever was started. OpenVPN events and both status sources all end up
 * in the status text on the UI thread.
 */
package com.pelrovik.boltnetvpn;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: the stored server and tweak lists, updated at start, and one button that
 * connects the selected server the way its "type" says, or disconnects what runs.
 */
public class MainActivity extends AppCompatActivity implements UpdateChecker.UpdateListener,
        UDPTunnelStatus.TunnelStateListener, VpnStatusManager.StatusListener {
    /**
     * Both lists are owned here and handed by reference to their adapters, so load refills them in
     * place and only has to notify the adapter.
     */
    private final List<ServerListAdapter.ServerItem> servers = new ArrayList<>();
    private final List<ServerListAdapter.ServerItem> tweaks = new ArrayList<>();
    /**
     * Null until a row is tapped; toggle does nothing without a server, and an OpenVPN start reads
     * tweak.config, so its exception ends in toggle's catch.
     */
    private ServerListAdapter.ServerItem server;
    private ServerListAdapter.ServerItem tweak;
    private OpenVPNHelper helper;
    /**
     * Set only while a v2ray start is in effect; toggle checks it to choose between stopping this
     * tunnel and calling helper.disconnect.
     */
    private V2RayTunnel v2RayTunnel;
    private ProgressDialogHelper progress;
    private TextView status;
    private Button connect;
    /**
     * Flips only after a start or stop call returns without an exception, so it follows the button
     * label rather than a confirmed connection state.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        connect = findViewById(R.id.connect);
        connect.setOnClickListener(v -> toggle());
        // Each OpenVPN event is reduced to its name for the status line.
        helper = new OpenVPNHelper(this) {
            @Override
            public void event(OpenVPNService.EventMsg eventMsg) {
                showState(eventMsg.name);
            }
        };
        // Credentials are read at the moment the helper asks, from whichever server is selected
        // then; a missing key gives an empty string through optString.
        helper.setLoginProvider(new OpenVPNHelper.LoginProvider() {
            public String password() {
                return server.config.optString("password");
            }

            public String username() {
                return server.config.optString("username");
            }
        });
        // Bound before any button press can reach helper.udpTunnel, helper.bugServer or the bound
        // service.
        helper.bindService();
        // The adapters must exist before loadLists, because load calls getAdapter on these views.
        list(R.id.servers, servers, (item, position) -> server = select(item));
        list(R.id.tweaks, tweaks, (item, position) -> tweak = select(item));
        UDPTunnelStatus.addTunnelStateListener(this);
        VpnStatusManager.addListener(this);
        // Stored lists go on screen first, so the user sees cached entries while the update check
        // runs.
        loadLists();
        progress = new ProgressDialogHelper(this);
        progress.setMessage(getString(R.string.updating));
        progress.show();
        // This activity is the listener, so onUpdateChecked or onUpdateFailed dismisses the
        // progress dialog.
        new UpdateChecker(this, null, this).checkForUpdates();
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate, so no status callback reaches this activity
        // after it is destroyed.
        UDPTunnelStatus.rmvTunnelStateListener(this);
        VpnStatusManager.removeListener(this);
        helper.unbindService();
        super.onDestroy();
    }

    private void list(int viewId, List<ServerListAdapter.ServerItem> items, ServerListAdapter.OnServerSelectListener listener) {
        RecyclerView view = findViewById(viewId);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(new ServerListAdapter(items, listener));
    }

    private ServerListAdapter.ServerItem select(ServerListAdapter.ServerItem item) {
        status.setText(item.title);
        return item;
    }

    private void loadLists() {
        load(ResourceUpdater.KEY_SERVER_RESOURCE_BLOB, servers, R.id.servers);
        load(ResourceUpdater.KEY_TWEAK_RESOURCE_BLOB, tweaks, R.id.tweaks);
    }

    /**
     * Parses the preference under key as a JSON array, and an absent key gives "[]" and so an
     * empty list. A missing title or subtitle becomes "", but a missing config throws and stops
     * the loop. Items parsed before the failure stay listed, the error shows in the status line,
     * and the adapter is still notified. Example: three entries where the second lacks "config"
     * leave one item.
     */
    private void load(String key, List<ServerListAdapter.ServerItem> items, int viewId) {
        items.clear();
        try {
            JSONArray array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ServerListAdapter.ServerItem item = new ServerListAdapter.ServerItem();
                item.title = json.optString("title");
                item.subtitle = json.optString("subtitle");
                item.config = json.getJSONObject("config");
                items.add(item);
            }
        } catch (Exception e) {
            status.setText(e.getMessage());
        }
        ((RecyclerView) findViewById(viewId)).getAdapter().notifyDataSetChanged();
    }

    /**
     * Stops when running, otherwise starts the selected server. Any JSON or start failure, such as
     * a missing "type", "server" or "link", is shown in the status line and leaves running and the
     * label unchanged.
     */
    private void toggle() {
        try {
            if (running) {
                // Without a v2ray tunnel, helper.disconnect stops both the OpenVPN and the UDP
                // paths.
                if (v2RayTunnel != null) v2RayTunnel.stop();
                else helper.disconnect();
                v2RayTunnel = null;
            } else if (server != null) {
                JSONObject config = server.config;
                switch (config.getString("type")) {
                    case "openvpn":
                        connectOpenVpn(config.getString("ovpn"));
                        break;
                    case "udp":
                        helper.udpTunnel.setServer(config.getString("server"));
                        helper.udpTunnel.setAuthStr(config.getString("auth_str"));
                        helper.connectUdp();
                        break;
                    case "v2ray":
                        // The v2ray config is built from the share link, and start runs on its own
                        // thread to keep the UI thread free.
                        v2RayTunnel = new V2RayTunnel(helper.get_bound_service());
                        v2RayTunnel.setConfig(V2rayConfigs.parseLink(config.getString("link")).toString());
                        new Thread(v2RayTunnel::start).start();
                        break;
                    default:
                        throw new IllegalArgumentException("unknown server type " + config.getString("type"));
                }
            } else {
                return;
            }
            running = !running;
            connect.setText(running ? R.string.disconnect : R.string.connect);
        } catch (Exception e) {
            status.setText(e.getMessage());
        }
    }

    /**
     * The local payload proxy takes the selected tweak, and the profile's remote is pointed at it.
     */
    private void connectOpenVpn(String ovpn) throws Exception {
        // Every public field of TunnelConfig whose name is a key in the tweak JSON gets that value
        // by reflection. For example, "connection_mode":2 sets the int field connection_mode. A
        // value whose type does not fit its field makes Field.set throw.
        TunnelConfig tunnelConfig = new TunnelConfig();
        for (Field field : TunnelConfig.class.getFields()) {
            if (tweak.config.has(field.getName())) field.set(tunnelConfig, tweak.config.get(field.getName()));
        }
        helper.bugServer.configure(tunnelConfig);
        // port() is read only after start, and the rewritten profile depends on it.
        helper.bugServer.start(0);
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "boltnet.ovpn"))) {
            out.write(ovpn.replaceAll("(?m)^remote .*$", "remote 127.0.0.1 " + helper.bugServer.port()).getBytes(StandardCharsets.UTF_8));
        }
        helper.connect();
    }

    private void showState(String state) {
        // Callers include helper events and tunnel listeners, so the text is set through
        // runOnUiThread.
        runOnUiThread(() -> status.setText(state));
    }

    @Override
    public void onUpdateChecked(boolean updated) {
        progress.dismiss();
        // Reloads whether or not anything changed, since the update may have rewritten the stored
        // blobs.
        loadLists();
    }

    @Override
    public void onUpdateFailed() {
        progress.dismiss();
    }

    @Override
    public void onStateChanged(UDPTunnelStatus.TunnelState state) {
        showState(state.name());
    }

    @Override
    public void onStateChanged(VpnStatusManager.ConnectionState state) {
        showState(state.name());
    }

    /**
     * Traffic counts are not shown, so both traffic callbacks do nothing.
     */
    @Override
    public void onByteTransferred(long txBytes, long rxBytes) {
    }

    @Override
    public void onTrafficUpdate(long txSpeed, long rxSpeed) {
    }
}
