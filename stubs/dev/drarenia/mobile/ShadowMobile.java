// Stand-in for the Go core behind Mobile's native methods (the mesh VPN engine and its control
// client), as a Robolectric shadow named in src/test/resources/robolectric.properties. There is no
// control server here: a join is approved at once, unless a test has made its network wait for an
// admin, and the membership is kept in <stateDir>/node.json.
package dev.drarenia.mobile;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(Mobile.class)
public class ShadowMobile {
    static final String VERSION = "0.1.0-stub";
    /** The mesh's address range; the core's own resolver takes its first address. */
    static final String MESH_RANGE = "100.64.0.0/10";
    static final String MESH_RESOLVER = "100.64.0.1";

    /** Networks whose joins wait for an admin, with the device names approved so far; tests play the admin. */
    public static final Map<String, Set<String>> approvedNames = new HashMap<>();

    private static int nextRefnum = 1;

    @Resetter
    public static void reset() {
        approvedNames.clear();
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static String getVersion() {
        return VERSION;
    }

    /** Reads "gmesh join URL --network ID --token gjk_..." or "drarenia://join?control=&network=&token=". */
    @Implementation
    protected static String parseJoin(String link) throws Exception {
        String text = link.trim();
        String control = null, network = null, token = null;
        if (text.startsWith("drarenia://")) {
            Uri uri = Uri.parse(text);
            if (!"join".equals(uri.getHost())) throw new Exception("not a join link: " + text);
            control = uri.getQueryParameter("control");
            network = uri.getQueryParameter("network");
            token = uri.getQueryParameter("token");
        } else {
            String[] words = text.split("\\s+");
            if (words.length < 2 || !words[0].equals("gmesh") || !words[1].equals("join")) {
                throw new Exception("not a join command: it starts with \"gmesh join\"");
            }
            for (int i = 2; i < words.length; i++) {
                String value = i + 1 < words.length ? words[i + 1] : null;
                if (words[i].equals("--network")) {
                    network = value;
                    i++;
                } else if (words[i].equals("--token")) {
                    token = value;
                    i++;
                } else if (!words[i].startsWith("--")) {
                    control = words[i];
                }
            }
        }
        if (control == null || !control.matches("https?://\\S+")) throw new Exception("no control URL");
        if (network == null || network.isEmpty()) throw new Exception("no network");
        if (token == null || token.isEmpty()) throw new Exception("no token");
        if (!token.startsWith("gjk_")) throw new Exception("the token does not start with gjk_");
        return new JSONObject().put("network_id", network).put("control", control).toString();
    }

    @Implementation
    protected static String joinPasted(String stateDir, String command, String deviceName, long waitSeconds)
            throws Exception {
        JSONObject join = new JSONObject(parseJoin(command));
        String name = deviceName.trim();
        if (name.isEmpty()) throw new Exception("the device needs a name");
        String network = join.getString("network_id");
        Set<String> approved = approvedNames.get(network);
        if (approved != null && !approved.contains(name)) {
            // No admin acts during the wait here, so the join is still pending at once.
            return new JSONObject().put("status", "pending").put("network_id", network).put("name", name).toString();
        }
        JSONObject node = new JSONObject()
                .put("network_id", network)
                .put("control", join.getString("control"))
                .put("name", name)
                .put("address", address(network, name));
        Files.writeString(nodeFile(stateDir), node.toString());
        return new JSONObject()
                .put("status", "joined")
                .put("network_id", network)
                .put("name", name)
                .put("address", node.getString("address"))
                .toString();
    }

    @Implementation
    protected static void leave(String stateDir, String networkId) throws Exception {
        Path file = nodeFile(stateDir);
        if (!Files.exists(file) || !readNode(stateDir).getString("network_id").equals(networkId)) {
            throw new Exception("not a member of " + networkId);
        }
        Files.delete(file);
    }

    @Implementation
    protected static Core newCore(String stateDir, Platform p) throws Exception {
        Core core = new Core(nextRefnum++);
        ShadowCore shadow = Shadow.extract(core);
        shadow.attach(readNode(stateDir), p);
        return core;
    }

    static JSONObject readNode(String stateDir) throws Exception {
        try {
            return new JSONObject(Files.readString(nodeFile(stateDir)));
        } catch (NoSuchFileException e) {
            throw new Exception("no node state in " + stateDir);
        }
    }

    private static Path nodeFile(String stateDir) {
        return Path.of(stateDir, "node.json");
    }

    /**
     * The same network and name always give the same address in 100.64.0.0/10, past the resolver's.
     */
    static String address(String network, String name) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((network + "/" + name).getBytes(StandardCharsets.UTF_8));
        int host = 2 + (int) (((hash[0] & 0xffL) << 24 | (hash[1] & 0xff) << 16 | (hash[2] & 0xff) << 8
                | (hash[3] & 0xff)) % ((1 << 22) - 3));
        int address = (100 << 24) | (64 << 16) | host;
        return (address >>> 24) + "." + (address >> 16 & 0xff) + "." + (address >> 8 & 0xff) + "." + (address & 0xff);
    }
}
