/*
 * Connects the app to OpenVPNService and drives VPN sessions through it. The constructor registers
 * a result launcher for the system VPN consent screen. bindService then delivers the service, bug
 * server and UDP tunnel through mConnection. connect asks for consent if needed, and the external
 * key alias is resolved if the selected profile needs one. do_connect then sends a CONNECT intent
 * that carries credentials from the LoginProvider, so setLoginProvider must be called before
 * connecting. disconnect stops the UDP tunnel and bug server and sends a DISCONNECT intent. Most
 * query methods forward to the bound service and return null or zero while unbound.
 */
package com.pelrovik.boltnetvpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import net.openvpn.openvpn.ClientAPI_LLVector;
import net.openvpn.openvpn.FileUtil;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.PrefUtil;
import net.openvpn.openvpn.ProxyList;

public class OpenVPNHelper implements OpenVPNService.EventReceiver {
    private static final String TAG = "OpenVPNHelper";
    /**
     * bindState holds this value after bindService and is reset to 0 by unbindService. This lets
     * unbindService act only when a bind call was actually made.
     */
    private static final int S_BIND_CALLED = 1;
    private final ActivityResultLauncher<Intent> intentLauncher;
    /**
     * Both references come from the service's LocalBinder in onServiceConnected.
     */
    BugServer bugServer;
    UDPTunnel udpTunnel;

    private OpenVPNService mBoundService = null;

    private final Context mContext;
    private LoginProvider loginProvider;
    /**
     * Tells the consent result callback what to resume: connect sets it false and connectUdp sets
     * it true.
     */
    private boolean udpRequested;
    private int bindState;

    public OpenVPNHelper(Context context) {
        mContext = context;
        // registerForActivityResult must be called before the activity is started, so build this
        // helper while the activity is being created. RESULT_OK means the user granted VPN
        // permission.
        intentLauncher = ((AppCompatActivity) context).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Any result other than RESULT_OK does nothing, so a declined consent ends the
                // attempt.
                if (udpRequested) udpTunnel.start();
                else resolve_epki_alias_then_connect();
            }
        });
    }

    public void connect() {
        udpRequested = false;
        // VpnService.prepare returns null when consent was already given, and then the method
        // skips straight to connecting.
        Intent prepare = VpnService.prepare(mContext);
        if (prepare != null) {
            try {
                intentLauncher.launch(prepare);
                return;
            } catch (Exception exception) {
                // When the consent screen cannot be launched, the toast is shown and execution
                // falls through to connect anyway.
                Toast.makeText(mContext, "Your device does not support the VpnService API, sorry :(" + exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        resolve_epki_alias_then_connect();
    }

    /**
     * If consent is needed, the UDP tunnel starts in the result callback. udpTunnel is null until
     * onServiceConnected.
     */
    public void connectUdp() {
        udpRequested = true;
        Intent prepare = VpnService.prepare(mContext);
        if (prepare != null) {
            try {
                intentLauncher.launch(prepare);
                return;
            } catch (Exception exception) {
                Toast.makeText(mContext, "Your device does not support the VpnService API, sorry :(" + exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        udpTunnel.start();
    }

    public void disconnect() {
        // The UDP tunnel and bug server are stopped before the service is asked to disconnect. The
        // true flag also asks the service to stop.
        udpTunnel.abort();
        bugServer.stop();
        submitDisconnectIntent(true);
    }

    public OpenVPNService get_bound_service() {
        return this.mBoundService;
    }

    public void bindService() {
        // Binding is asynchronous, so mBoundService stays null until onServiceConnected runs.
        mContext.bindService(new Intent(mContext, OpenVPNService.class).setAction("net.openvpn.openvpn.BIND"), this.mConnection, Context.BIND_AUTO_CREATE);
        bindState = S_BIND_CALLED;
    }

    public void unbindService() {
        // Without a prior bindService call this does nothing, so calling it twice or without
        // binding is harmless. The helper detaches itself as a client before unbinding.
        if (bindState == S_BIND_CALLED) {
            if (this.mBoundService != null) this.mBoundService.client_detach(this);
            mContext.unbindService(this.mConnection);
            this.mBoundService = null;
            bindState = 0;
        }
    }

    @Override
    public void event(OpenVPNService.EventMsg eventMsg) {
    }

    @Override
    public void log(OpenVPNService.LogMsg logMsg) {
    }

    @Override
    public PendingIntent get_configure_intent(int disconnectRequestCode) {
        // No configure intent is supplied to the service.
        return null;
    }

    /**
     * A hook run at the end of onServiceConnected, once mBoundService, bugServer and udpTunnel are
     * set.
     */
    protected void post_bind() {
    }

    protected boolean is_active() {
        // Reports false while unbound, without asking the service.
        return this.mBoundService != null && this.mBoundService.is_active();
    }

    protected OpenVPNService.Profile current_profile() {
        if (this.mBoundService != null) {
            try {
                return this.mBoundService.get_current_profile();
            } catch (IOException unused) {
                // A failed profile read is turned into null, the same result as being unbound.
                return null;
            }
        }
        return null;
    }

    protected OpenVPNService.ProfileList profile_list() {
        if (this.mBoundService != null) {
            try {
                return this.mBoundService.get_profile_list();
            } catch (IOException unused) {
                return null;
            }
        }
        return null;
    }

    protected long max_profile_size() {
        return OpenVPNService.max_profile_size();
    }

    protected OpenVPNService.MergedProfile merge_parse_profile(String base, String profile) {
        return this.mBoundService != null ? this.mBoundService.merge_parse_profile(base, profile) : null;
    }

    protected ClientAPI_LLVector get_stat_values_full() {
        return this.mBoundService != null ? this.mBoundService.stat_values_full() : null;
    }

    protected OpenVPNService.ConnectionStats get_connection_stats() {
        return this.mBoundService != null ? this.mBoundService.get_connection_stats() : null;
    }

    protected long get_tunnel_bytes_per_cpu_second() {
        if (this.mBoundService != null) {
            return this.mBoundService.get_tunnel_bytes_per_cpu_second();
        }
        // Zero stands for "unbound" here.
        return 0;
    }

    protected OpenVPNService.EventMsg get_last_event() {
        return this.mBoundService != null ? this.mBoundService.get_last_event() : null;
    }

    protected OpenVPNService.EventMsg get_last_event_prof_manage() {
        return this.mBoundService != null ? this.mBoundService.get_last_event_prof_manage() : null;
    }

    public ArrayDeque<OpenVPNService.LogMsg> log_history() {
        return this.mBoundService != null ? this.mBoundService.log_history() : null;
    }

    protected void jellyBeanHackPurge() {
        if (this.mBoundService != null) {
            this.mBoundService.jellyBeanHackPurge();
        }
    }

    protected ProxyList get_proxy_list() {
        return this.mBoundService != null ? this.mBoundService.proxy_list : null;
    }

    public void gen_proxy_context_expired_event() {
        if (this.mBoundService != null) {
            this.mBoundService.gen_proxy_context_expired_event();
        }
    }

    protected void gen_ui_reset_event(boolean enableSignout) {
        if (this.mBoundService != null) {
            this.mBoundService.gen_ui_reset_event(enableSignout, this);
        }
    }

    protected String get_gui_version(String app_name) {
        // If the package info cannot be read, the defaults give a result like "App 0.0-0".
        // Otherwise it looks like "App 2.3-17".
        String version_name = "0.0";
        int version_code = 0;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version_name = packageInfo.versionName;
            version_code = packageInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "cannot obtain version info", e);
        }
        return String.format(Locale.ENGLISH, "%s %s-%d", app_name, version_name, version_code);
    }

    /**
     * The binder is cast to OpenVPNService.LocalBinder, so this only works with the service
     * running in the same process. The helper registers itself as the service's client so it can
     * receive events.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((OpenVPNService.LocalBinder) service).getService();
            mBoundService.client_attach(OpenVPNHelper.this);
            bugServer = ((OpenVPNService.LocalBinder) service).bugServer();

            udpTunnel = ((OpenVPNService.LocalBinder) service).udpTunnel();
            post_bind();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mBoundService = null;
        }
    };

    /**
     * Packs every session setting into a CONNECT intent for OpenVPNService. Null arguments are
     * sent as null extras.
     */
    protected void submitConnectIntent(String profileName,
                                       String server,
                                       String vpn_proto,
                                       String vpn_ipv6,
                                       String conn_timeout,
                                       String username,
                                       String password,
                                       boolean password_save,
                                       String dynamicChallengeCookie,
                                       String dynamicChallengeResponse,
                                       String epki_alias,
                                       String compressionMode,
                                       String proxyName,
                                       String proxyUsername,
                                       String proxyPassword,
                                       boolean proxyAllowCredsDialog,
                                       String app_name) {

        Intent intent = new Intent(mContext, OpenVPNService.class)
                .setAction("net.openvpn.openvpn.CONNECT")
                .putExtra("net.openvpn.openvpn.PROFILE", profileName)
                .putExtra("net.openvpn.openvpn.GUI_VERSION", app_name)

                .putExtra("net.openvpn.openvpn.PROXY_NAME", proxyName)
                .putExtra("net.openvpn.openvpn.PROXY_USERNAME", proxyUsername)
                .putExtra("net.openvpn.openvpn.PROXY_PASSWORD", proxyPassword)
                .putExtra("net.openvpn.openvpn.PROXY_ALLOW_CREDS_DIALOG", proxyAllowCredsDialog)

                .putExtra("net.openvpn.openvpn.SERVER", server)
                .putExtra("net.openvpn.openvpn.PROTO", vpn_proto)
                .putExtra("net.openvpn.openvpn.IPv6", vpn_ipv6)
                .putExtra("net.openvpn.openvpn.CONN_TIMEOUT", conn_timeout)

                .putExtra("net.openvpn.openvpn.USERNAME", username)
                .putExtra("net.openvpn.openvpn.PASSWORD", password)
                .putExtra("net.openvpn.openvpn.CACHE_PASSWORD", password_save)

                .putExtra("net.openvpn.openvpn.PK_PASSWORD", dynamicChallengeCookie)
                .putExtra("net.openvpn.openvpn.RESPONSE", dynamicChallengeResponse)

                .putExtra("net.openvpn.openvpn.EPKI_ALIAS", epki_alias)
                .putExtra("net.openvpn.openvpn.COMPRESSION_MODE", compressionMode);


        // Re-attaches this helper as a client before the start command, in case it was detached.
        if (this.mBoundService != null) {
            this.mBoundService.client_attach(this);
        }

        mContext.startService(intent);
        Log.d(TAG, "CLI: submitConnectIntent: " + profileName);
    }

    protected Intent buildDisconnectIntent(boolean stopService) {
        return new Intent(mContext, OpenVPNService.class)
                .setAction("net.openvpn.openvpn.DISCONNECT")
                .putExtra("net.openvpn.openvpn.STOP", stopService);
    }

    /**
     * Sends the DISCONNECT action through startService, like the connect path.
     */
    protected void submitDisconnectIntent(boolean stopService) {
        Log.d(TAG, "CLIBASE: submitDisconnectIntent");
        mContext.startService(buildDisconnectIntent(stopService));
    }

    /**
     * Reads at most 256 * 1024 = 262144 bytes of the file. An IOException is shown in a toast.
     */
    protected void import_pkcs12(String filepath) {
        // Jelly Bean hacks on keychain
        jellyBeanHackPurge();
        try {
            Intent importIntent = KeyChain.createInstallIntent();
            importIntent.putExtra(KeyChain.EXTRA_PKCS12,
                    FileUtil.readFileByteArray(filepath, 256 * 1024));
            // The system installer activity is started with the file bytes as the PKCS12 extra. A
            // file read that fails with IOException never reaches this call.
            mContext.startActivity(importIntent);
        } catch (IOException e) {
            Toast.makeText(mContext, "Cannot import the PKCS12 file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hours are not wrapped, so 3725 gives "1:02:05" and 90000 gives "25:00:00".
     */
    protected static String render_duration(int seconds) {
        int secs = seconds % 60;
        int mins = (seconds / 60) % 60;
        int hrs = seconds / 3600;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", hrs, mins, secs);
    }

    protected static String get_app_expire_string() {
        Date d = OpenVPNService.get_app_expire();
        // Returns null when the service reports no expiry date. Otherwise the date is formatted
        // with the default locale's date-time style.
        return d != null ? DateFormat.getDateTimeInstance().format(d) : null;
    }

    protected static String get_openvpn_core_platform() {
        return OpenVPNService.get_openvpn_core_platform();
    }

    /**
     * Each default is written only when its key is missing, so values the user already saved are
     * kept.
     */
    protected void init_default_preferences(PrefUtil prefs) {
        if (!prefs.contains_key("vpn_proto"))
            prefs.set_string("vpn_proto", "adaptive");
        if (!prefs.contains_key("ipv6"))
            prefs.set_string("ipv6", "default");
        if (!prefs.contains_key("conn_timeout"))
            prefs.set_string("conn_timeout", "60");
        if (!prefs.contains_key("compression_mode"))
            prefs.set_string("compression_mode", "yes");
        if (!prefs.contains_key("tls_version_min_override"))
            prefs.set_string("tls_version_min_override", "default");
        if (!prefs.contains_key("auto_keyboard"))
            prefs.set_boolean("auto_keyboard", true);
        if (!prefs.contains_key("google_dns_fallback"))
            prefs.set_boolean("google_dns_fallback", true);
        if (!prefs.contains_key("autostart_finish_on_connect"))
            prefs.set_boolean("autostart_finish_on_connect", true);
    }

    protected String resString(int resid) {
        return mContext.getResources().getString(resid);
    }

    /**
     * Logs every registered security provider and each algorithm it offers. Any failure is logged
     * rather than thrown.
     */
    protected void dumpCryptoAlgs() {
        try {
            for (Provider provider : Security.getProviders()) {
                Log.d(TAG, "CRYPTO provider: " + provider.getName() + " ****************");
                for (Provider.Service service : provider.getServices()) {
                    Log.d(TAG, "CRYPTO algorithm: " + service.getAlgorithm());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "dumpCryptoAlgs", e);
        }
    }

    /**
     * One profile gives its own name, several give "UNBOUND_PROFILE", and none or an unbound
     * service gives "UNDEFINED_PROFILE".
     */
    private String selected_profile_name() {
        String profileName = null;
        OpenVPNService.ProfileList prof_list = this.profile_list();
        if (prof_list != null && prof_list.size() > 0) {
            if (prof_list.size() == 1) {
                profileName = prof_list.get(0).get_name();
            } else
                profileName = "UNBOUND_PROFILE";
        }
        if (profileName == null)
            profileName = "UNDEFINED_PROFILE";
        return profileName;
    }

    private OpenVPNService.Profile selected_profile() {
        OpenVPNService.ProfileList profileList = this.profile_list();
        // Returns null while unbound. Otherwise the profile is looked up by the name chosen in
        // selected_profile_name.
        return profileList != null ? profileList.get_profile_by_name(this.selected_profile_name()) : null;
    }

    private void resolve_epki_alias_then_connect() {
        // do_connect runs only once an alias has been settled, either right away or after the user
        // answers the prompt.
        resolveExternalPkiAlias(this.selected_profile(), new EpkiPost() {
            public void post_dispatch(String alias) {
                do_connect(alias);
            }
        });
    }

    /**
     * Only the profile name, the credentials and the alias vary. Server, protocol, IPv6, timeout
     * and compression are sent as null, and the proxy name is sent as the string "null".
     * loginProvider is read here, so it must be set before any connect path reaches this point.
     */
    private void do_connect(String alias) {
        String SessionName = selected_profile_name();
        String SessionServer = null;
        String SessionProto = null;
        String SessionIPv6 = null;
        String SessionConnTimeout = null;
        String SessionUsername = loginProvider.username();
        String SessionPassword = loginProvider.password();
        boolean PasswordSave = false;
        String DynamicChallengeCookie = null;
        String DynamicChallengeResponse = null;
        String EPKIAlias = alias;
        String CompressionMode = null;
        String ProxyName = "null";
        String ProxyUsername = null;
        String ProxyPassword = null;
        boolean ProxyAllowCleartextAuth = true;
        String GuiVersion = "1.1.27";
        submitConnectIntent(SessionName, SessionServer, SessionProto, SessionIPv6, SessionConnTimeout,
                SessionUsername, SessionPassword, PasswordSave, DynamicChallengeCookie, DynamicChallengeResponse,
                EPKIAlias, CompressionMode, ProxyName, ProxyUsername, ProxyPassword,
                ProxyAllowCleartextAuth, GuiVersion);
    }

    /**
     * Called once the external PKI alias has been resolved
     */
    protected interface EpkiPost {
        void post_dispatch(String alias);
    }

    /**
     * mContext is cast to Activity for both the key chooser and runOnUiThread, so the helper must
     * be built with an Activity.
     */
    protected void resolveExternalPkiAlias(final OpenVPNService.Profile profile, final EpkiPost next_action) {
        /* Receives the alias picked from the key chain */
        final KeyChainAliasCallback response = new KeyChainAliasCallback() {
            @Override
            public void alias(String chosenAlias) {
                // A null alias, for example from a cancelled chooser, dispatches nothing, so no
                // connect intent is sent.
                if (chosenAlias != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            next_action.post_dispatch(chosenAlias);
                        }
                    });
                }
            }
        };

        /* User prompt dialog box */
        final DialogInterface.OnClickListener prompt = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The chooser is limited to RSA keys, with no issuer, host or port filter.
                        KeyChain.choosePrivateKeyAlias((Activity) mContext,
                                response, /* Callback */new String[] { "RSA" }, /* RSA keys */
                                null, /* Any issuers */
                                null, /* Any host */-1, /* Any port */
                                null);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Choosing the negative button still reaches do_connect, with this fixed
                        // string as the alias.
                        next_action.post_dispatch("DISABLE_CLIENT_CERT"); // dummy
                                                                          // alias
                        break;
                }
            }
        };

        // With no profile, or one that needs no external PKI alias, the connection proceeds at
        // once with a null alias; otherwise the prompt offers the key chain.
        if (profile == null || !profile.need_external_pki_alias()) {
            next_action.post_dispatch(null);
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.epki_title)
                    .setMessage(R.string.epki_message)
                    .setPositiveButton(R.string.epki_select, prompt)
                    .setNegativeButton(R.string.epki_none, prompt)
                    .show();
        }
    }

    public void setLoginProvider(LoginProvider loginProvider) {
        // This must be set before do_connect runs, because do_connect reads username and password
        // from it.
        this.loginProvider = loginProvider;
    }

    /**
     * do_connect asks for both values on each connect attempt.
     */
    public interface LoginProvider {
        String password();

        String username();
    }
}
