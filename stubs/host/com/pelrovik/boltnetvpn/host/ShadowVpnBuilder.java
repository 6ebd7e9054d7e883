// The host's part under Robolectric, standing in for the VPN device: a shadow of VpnService.Builder
// that records what the app asks of the interface and whose establish() hands out one end of a
// pipe, so that Tun2Socks gets a file descriptor; and, as Robolectric's ParcelFileDescriptor lacks
// detachFd, a shadow that hands the raw descriptor over the way Android does.
package com.pelrovik.boltnetvpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static final List<String> disallowedApps = new CopyOnWriteArrayList<>();
    /** The raw descriptor of the last interface handed over with detachFd, and what it named. */
    private static volatile int detachedFd = -1;
    private static volatile Path detachedFile;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.createPipe()[0];
    }

    /** Whether the last detached interface descriptor is still open, held by whoever took it. */
    public static boolean interfaceHeld() {
        try {
            return detachedFile != null && detachedFile.equals(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + detachedFd)));
        } catch (IOException closed) {
            return false;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Detachable extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() throws ReflectiveOperationException, IOException {
            FileDescriptor descriptor = getFileDescriptor();
            Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            unregisterCleanup.setAccessible(true);
            unregisterCleanup.invoke(descriptor);
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            detachedFd = fd.getInt(descriptor);
            fd.setInt(descriptor, -1);
            detachedFile = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + detachedFd));
            return detachedFd;
        }
    }

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowedApps.clear();
        detachedFile = null;
    }
}
