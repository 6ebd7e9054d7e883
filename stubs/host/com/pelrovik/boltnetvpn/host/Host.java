// The host's part under Robolectric, standing in for what Android does around the app: VPN consent
// granted, nativeLibraryDir at the folder with the stand-in native libraries, OpenVPNService bound
// through its binder, and the intents started for it handed to its onStartCommand.
package com.pelrovik.boltnetvpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import net.openvpn.openvpn.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

public final class Host {
    private Host() {
    }

    public static OpenVPNService install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(null));
        return service;
    }

    /** Runs what is due on the main thread and hands the started intents to the service. */
    public static void deliver(OpenVPNService service) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
