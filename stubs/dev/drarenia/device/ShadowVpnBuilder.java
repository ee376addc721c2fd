// Stand-in for the device behind VpnService.Builder, the VPN interface, as a Robolectric shadow named
// in src/test/resources/robolectric.properties. It takes every setting, keeps the last interface
// built so a run can read it, and hands out a pipe's descriptor in place of the tunnel device.
package dev.drarenia.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** One interface as the service built it. */
    public static final class Interface {
        public String session;
        public int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> searchDomains = new ArrayList<>();
        public final List<String> disallowedApplications = new ArrayList<>();
        public int fd = -1;
        private ParcelFileDescriptor[] pipe;
    }

    private static volatile Interface last;

    @RealObject private VpnService.Builder builder;
    private final Interface settings = new Interface();

    /** The interface that establish last gave, or null. */
    public static Interface last() {
        return last;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        settings.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        settings.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        settings.addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        settings.routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        settings.dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        settings.searchDomains.add(domain);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        settings.disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // As on a device, a new interface replaces the one before it, whose descriptor closes.
        if (last != null) {
            last.pipe[0].close();
            last.pipe[1].close();
        }
        settings.pipe = ParcelFileDescriptor.createPipe();
        Tun tun = new Tun(settings.pipe[0]);
        settings.fd = tun.getFd();
        last = settings;
        return tun;
    }

    /** A descriptor whose detachFd hands over its number, which Android's own needs a device for. */
    private static final class Tun extends ParcelFileDescriptor {
        Tun(ParcelFileDescriptor end) {
            super(end);
        }

        @Override
        public int detachFd() {
            return getFd();
        }
    }
}
