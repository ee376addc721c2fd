// Stand-in for the Go core object behind Core's native methods, as a Robolectric shadow named in
// src/test/resources/robolectric.properties; ShadowMobile.newCore gives it the node and the Platform.
// It knows no peers, since there is no control server here.
package dev.drarenia.mobile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers Core's calls from the node JSON and Platform that attach stores, which must run before
 * any call that reads them. start, setPowerSaver and linkChanged each push a fresh status to the
 * platform, whose running field is true only while start's descriptor is non-negative and not
 * cleared by stop or close.
 */
@Implements(Core.class)
public class ShadowCore {
    private JSONObject node;
    private Platform platform;
    private long tunnelFd = -1;
    private boolean closed;
    private boolean powerSaver;
    private String localAddresses = "";
    private String dnsServers = "";

    void attach(JSONObject node, Platform platform) {
        this.node = node;
        this.platform = platform;
    }

    @Implementation
    protected String tunnelConfig() throws Exception {
        JSONObject dns = new JSONObject()
                .put("servers", new JSONArray().put(ShadowMobile.MESH_RESOLVER))
                .put("search_domains", new JSONArray().put(node.getString("network_id") + ".mesh"));
        return new JSONObject()
                .put("mtu", Mobile.MTU)
                .put("addresses", new JSONArray().put(node.getString("address") + "/32"))
                .put("routes", new JSONArray().put(ShadowMobile.MESH_RANGE))
                .put("dns", dns)
                .toString();
    }

    @Implementation
    protected void start(long fd) throws Exception {
        if (closed) throw new Exception("the core is closed");
        tunnelFd = fd;
        readLink();
        platform.log("tunnel up on descriptor " + tunnelFd);
        platform.onStatus(status());
    }

    @Implementation
    protected void stop() {
        tunnelFd = -1;
    }

    @Implementation
    protected void close() {
        stop();
        closed = true;
    }

    @Implementation
    protected String status() {
        try {
            return new JSONObject()
                    .put("network_id", node.getString("network_id"))
                    .put("name", node.getString("name"))
                    .put("address", node.getString("address"))
                    .put("running", tunnelFd >= 0)
                    .put("power_saver", powerSaver)
                    .put("local_addresses", localAddresses)
                    .put("dns_servers", dnsServers)
                    .put("peers", new JSONArray())
                    .toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void setPowerSaver(boolean enabled) {
        powerSaver = enabled;
        platform.onStatus(status());
    }

    @Implementation
    protected void linkChanged() {
        readLink();
        platform.onStatus(status());
    }

    private void readLink() {
        localAddresses = platform.localAddresses();
        dnsServers = platform.dnsServers();
    }
}
